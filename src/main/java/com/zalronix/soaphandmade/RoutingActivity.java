/*
 * Shows a fixed layout and constructs a RecipeDatabase without keeping it; its click handler reads
 * the view id and takes no action.
 */
package com.zalronix.soaphandmade;

import androidx.appcompat.app.AppCompatActivity;

import android.os.Bundle;
import android.view.View;

import app.cache.db.RecipeDatabase;

public class RoutingActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mode_rtk);

        new RecipeDatabase(this, true);
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }
}
