/*
 * Activity that only inflates the activity_photo_shot layout on creation, with no behaviour of its
 * own.
 */
package com.zalronix.soaphandmade;

import a.b.c.h;

import android.os.Bundle;

public class PhotoShotActivity extends h {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_shot);
    }
}
