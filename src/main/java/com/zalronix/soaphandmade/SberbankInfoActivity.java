/*
 * Shows payment information before the orders screen and lets the user turn it off for later.
 * Pressing OK with the checkbox ticked sets PROP_DO_NOT_SHOW_PAYMENT_INFO to 1. In either case,
 * the "content" extra received at creation is forwarded to OrdersActivity and this screen closes.
 */
package com.zalronix.soaphandmade;

import androidx.appcompat.app.AppCompatActivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import app.cache.db.RecipeDatabase;

public class SberbankInfoActivity extends AppCompatActivity implements View.OnClickListener {

    public String orderContent = "";

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.buttonSberbankOk) {
            // An unticked box leaves the stored property as it was.
            if(((CheckBox)findViewById(R.id.checkBoxOk)).isChecked()) {
                RecipeDatabase db = new RecipeDatabase(this, true);
                db.setIntProperty("PROP_DO_NOT_SHOW_PAYMENT_INFO", 1);
            }

            Intent intent = new Intent(this, OrdersActivity.class);
            intent.putExtra("content", orderContent);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sberbank_info);

        // Kept only so it can be handed on to OrdersActivity.
        orderContent = getIntent().getStringExtra("content");

        ((TextView)findViewById(R.id.buttonSberbankOk)).setOnClickListener(this);
    }
}
