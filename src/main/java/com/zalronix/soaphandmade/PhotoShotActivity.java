/*
 * Activity that only inflates the activity_photo_shot layout on creation, with no behaviour of its
 * own.
 */
package com.zalronix.soaphandmade;

import androidx.appcompat.app.AppCompatActivity;

import android.os.Bundle;

public class PhotoShotActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_shot);
    }
}
