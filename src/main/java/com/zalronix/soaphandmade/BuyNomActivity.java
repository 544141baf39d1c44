/*
 * Shows one billing product, chosen by the "sku" extra, and lets the user buy it. The
 * BillingManager built in onCreate calls back into this activity. onProductsLoaded fills the
 * screen, and the buy button passes the loaded product to billing.buy. The screen closes on a
 * completed or canceled purchase, on a setup failure and on a billing error; the last two also
 * show a toast with the response code.
 */
package com.zalronix.soaphandmade;

import androidx.appcompat.app.AppCompatActivity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.cache.db.BillingManager;
import app.cache.db.RecipeDatabase;

public class BuyNomActivity extends AppCompatActivity implements View.OnClickListener, BillingManager.BillingListener
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_buy_nom);

        TextView tv = findViewById(R.id.buttonBuy);
        tv.setOnClickListener(this);

        store = new RecipeDatabase(this, true);
        billing = new BillingManager(this, this);
    }


    @Override
    public void onProductsLoaded()
    {
        String sku = getIntent().getStringExtra("sku");
        // If the sku is no longer offered, a toast says so and the screen closes before any field
        // is filled.
        product = billing.findProduct(sku);
        if (product == null)
        {
            Toast.makeText(this, "Указанный цифровой товар более недоступен", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        ((TextView)findViewById(R.id.textViewArt)).setText(product.sku);
        ((TextView)findViewById(R.id.textViewName)).setText(product.name);
        ((TextView)findViewById(R.id.textViewDesc)).setText(product.description);
        // The price text is read from the product details and is shown only when details exist.
        if (product.details != null)
            ((TextView)findViewById(R.id.textViewPrice)).setText(product.details.b.optString("price"));
    }

    @Override
    public void onClick(View view)
    {
        if (view.getId() == R.id.buttonBuy)
            billing.buy(product);
    }


    /**
     * Purchase state changes and an already owned item leave the screen open.
     */
    @Override
    public void onBillingEvent(String token, int purchaseState)
    {
    }


    @Override
    public void onProductPurchased(String token)
    {
        finish();
    }

    @Override
    public void onPurchaseCanceled()
    {
        finish();
    }

    @Override
    public void onItemAlreadyOwned()
    {
    }

    @Override
    public void onSetupFailed(int billingResponseCode)
    {
        Toast.makeText(this, getString(R.string.errBillingConnect) + billingResponseCode, Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void onBillingError(String token, int errorCode)
    {
        Toast.makeText(this, getString(R.string.errBillingPurchase) + " (" + token + ") id: " + errorCode, Toast.LENGTH_SHORT).show();
        finish();
    }


    RecipeDatabase store = null;
    public BillingManager billing = null;
    public BillingManager.BillingProduct product = null;
}
