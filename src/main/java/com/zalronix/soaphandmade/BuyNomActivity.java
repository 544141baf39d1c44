package com.zalronix.soaphandmade;

import a.b.c.h;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.cache.db.BillingManager;
import app.cache.db.RecipeDatabase;

public class BuyNomActivity extends h implements View.OnClickListener, BillingManager.BillingListener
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
    public void onProductResolved()
    {
        String sku = getIntent().getStringExtra("sku");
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
        if (product.details != null)
            ((TextView)findViewById(R.id.textViewPrice)).setText(product.details.json.optString("price"));
    }

    @Override
    public void onClick(View view)
    {
        if (view.getId() == R.id.buttonBuy)
            billing.buy(product);
    }


    @Override
    public void onPurchaseStarted(String token, int purchaseState)
    {
    }


    @Override
    public void onPurchaseDone(String token)
    {
        finish();
    }

    @Override
    public void onPurchaseAborted()
    {
        finish();
    }

    @Override
    public void onReady()
    {
    }

    @Override
    public void onConnectError(int billingResponseCode)
    {
        Toast.makeText(this, getString(R.string.errBillingConnect) + billingResponseCode, Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void onPurchaseError(String token, int errorCode)
    {
        Toast.makeText(this, getString(R.string.errBillingPurchase) + " (" + token + ") id: " + errorCode, Toast.LENGTH_SHORT).show();
        finish();
    }


    RecipeDatabase store = null;
    public BillingManager billing = null;
    public BillingManager.BillingProduct product = null;
}
