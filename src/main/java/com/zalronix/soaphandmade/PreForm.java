/*
 * Runs at launch: it records the system language, applies any language the user chose, makes sure
 * ExchangeService is running, and then either shows a one-time intro screen or goes straight on to
 * RecipeActivity. Whether the intro shows depends on two stored properties, the release number and
 * the don't-show flag. The intro's start button can set that flag before moving on. The billing
 * callbacks take no action.
 */
package com.zalronix.soaphandmade;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.os.LocaleListCompat;

import app.cache.db.BillingManager;
import app.cache.db.RecipeDatabase;

import java.util.Iterator;
import java.util.Locale;

public class PreForm extends AppCompatActivity  implements View.OnClickListener, BillingManager.BillingListener {

    public RecipeDatabase db = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        db = new RecipeDatabase(this, true);

        // The manager gets this activity as its listener; all of the listener methods below are
        // empty.
        BillingManager bm = new BillingManager(this, this);

        LocaleListCompat locales;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locales = LocaleListCompat.wrap(LocaleList.getAdjustedDefault());
        } else {
            locales = LocaleListCompat.create(Locale.getDefault());
        }

        // language part of the first system locale tag
        String[] tagParts = locales.toLanguageTags().split("[-,]");

        try {
            // Example: a tag of "en-US" splits into "en" and "US", so "en" is stored. Any failure
            // while storing is ignored.
            String lang = (tagParts.length == 0 ? "en" : tagParts[0]);

            db.setTextProperty("PROP_SYSTEM_LANGUAGE", lang);
        }
        catch(Exception ee)
        {
        }


        String currlocale = db.getTextProperty("PROP_CURRENT_LANGUAGE");

        // An empty value means no language was chosen, and the system default stays. This runs
        // before setContentView, so any locale change is made before the layout is inflated.
        if(currlocale.length() != 0) {
            RecipeDatabase.setLocale(this, currlocale);
        }

        setContentView(R.layout.activity_pre_form);

        long rver = db.getLongProperty("PROP_RELEASE_VERSION");
        long dntshpre = db.getLongProperty("PROP_DONT_SHOW_PRE");

        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        boolean serviceRunning = false;
        // The service is started only if no running service has ExchangeService's class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (ExchangeService.class.getName().equals(service.service.getClassName())) {
                serviceRunning = true;
            }
        }

        if(!serviceRunning)
        {
            Intent intent = new Intent(this, ExchangeService.class);
            startService(intent);
        }

        // The intro is skipped only when the stored release is 229 and the flag is 1. After an
        // update from an older release, the flag is reset to 0, so the intro shows again even if
        // it was turned off before.
        if(rver != 229 || dntshpre != 1) {

            db.setIntProperty("PROP_RELEASE_VERSION", 229);
            db.setIntProperty("PROP_DONT_SHOW_PRE", 0);


            TextView buttonNext = (TextView) findViewById(R.id.buttonStart);
            buttonNext.setOnClickListener(this);
        }
        else
        {
            startActivity(new Intent(PreForm.this, RecipeActivity.class));
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonStart:
                CheckBox cb = (CheckBox) findViewById(R.id.checkBox);

                if(cb.isChecked())
                {
                    // With the flag at 1 and the release already stored as 229, the next launch
                    // goes straight to RecipeActivity.
                    db.setIntProperty("PROP_DONT_SHOW_PRE", 1);
                }

                startActivity(new Intent(PreForm.this, RecipeActivity.class));
                finish();
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    @Override
    public void onSetupFailed(int i) {
    }
    @Override
    public void onProductPurchased(String s) {
    }
    @Override
    public void onBillingError(String s, int i) {
    }
    @Override
    public void onPurchaseCanceled() {
    }
    @Override
    public void onItemAlreadyOwned() {
    }
    @Override
    public void onBillingEvent(String s, int i) {
    }
    @Override
    public void onProductsLoaded() {

    }
}
