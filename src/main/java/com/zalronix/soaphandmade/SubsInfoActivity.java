/*
 * Shows the activity_subs_info layout and nothing more; no extras are read.
 */
package com.zalronix.soaphandmade;

import androidx.appcompat.app.AppCompatActivity;

import android.os.Bundle;

public class SubsInfoActivity extends AppCompatActivity{

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_subs_info);
    }

}
