/*
 * Shows one seller offer: the product name, the price record's description and the seller's
 * details, plus a dialog that explains the seller's trust level. onCreate loads the price record
 * from the "pricedv" and "priceid" extras, then the product and seller it points to. The activity
 * finishes early if any of the three is missing. The alert dialog is built once in onCreate, and
 * onClick reuses it, setting its text before each show.
 */
package com.zalronix.soaphandmade;

import androidx.appcompat.app.AppCompatActivity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.cache.db.DbObject;
import app.cache.db.NamedItem;
import app.cache.db.RecipeDatabase;
import app.cache.db.RecipeDatabase.Seller;

public class SellerInfoActivity extends AppCompatActivity implements View.OnClickListener{

    public RecipeDatabase dbHelper=null;
    public DbObject priceRecord=null;
    public NamedItem product=null;
    public Seller seller=null;
    public AlertDialog.Builder dialogBuilder=null;
    public AlertDialog dialog=null;
    public View dialogView;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        //Разрабатываем форму для просмотра реквизитов поставщика

        // Установка их в Layout элементы и данные
        setContentView(R.layout.activity_seller_info);
        dbHelper = new RecipeDatabase(this, true);
        // Both extras default to 0 when absent. If the lookup yields null, the activity closes at
        // once with no message, whereas the product and seller checks below show a toast.
        priceRecord=dbHelper.getPrice("PRICE", getIntent().getLongExtra("pricedv", 0), getIntent().getLongExtra("priceid", 0));
        if(priceRecord==null){
            finish();
            return;
        }
        // Product and seller are found through ids stored in the price record, so both lookups
        // depend on that record having loaded.
        product=dbHelper.findComponent(priceRecord.getLong("SUBSTYPE"), priceRecord.getLong("SUBSID"));
        if(product==null){
            Toast.makeText(this, R.string.productInfoNotAvailable, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        seller=dbHelper.getSeller(priceRecord.getLong("SELLERID"));
        if(seller==null){
            Toast.makeText(this, R.string.noInfoForSeller, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        TextView textViewProductName=(TextView) findViewById(R.id.textViewProductName);
        textViewProductName.setText(product.name);
        TextView textViewProductDesc=(TextView) findViewById(R.id.textViewProductDesc);
        textViewProductDesc.setText(priceRecord.getString("DESC"));
        TextView textViewName=(TextView) findViewById(R.id.textViewName);
        textViewName.setText(seller.name);
        TextView textViewOfficialName=(TextView) findViewById(R.id.textViewOfficialName);
        textViewOfficialName.setText(seller.officialName);
        TextView textViewCountry=(TextView) findViewById(R.id.textViewCountry);
        textViewCountry.setText(dbHelper.getCountryName(seller.countryId));
        TextView textViewCity=(TextView) findViewById(R.id.textViewCity);
        textViewCity.setText(seller.city);
        TextView textViewAddr=(TextView) findViewById(R.id.textViewAddr);
        // Empty postcode or city parts are skipped together with their comma: postcode P, an empty
        // city and address A give "P, A".
        textViewAddr.setText((seller.postcode.length()==0?"":seller.postcode+", ")
                +(seller.city.length()==0?"":seller.city+", ")
                +seller.addr);
        TextView textViewInn=(TextView) findViewById(R.id.textViewInn);
        textViewInn.setText(seller.inn);
        TextView textViewDeliveryText=(TextView) findViewById(R.id.textViewDeliveryText);
        textViewDeliveryText.setText(seller.deliveryText);
        TextView textViewPaymentText=(TextView) findViewById(R.id.textViewPaymentText);
        textViewPaymentText.setText(seller.paymentText);
        TextView textViewTrustLevel=(TextView) findViewById(R.id.textViewTrustLevel);
        // A trustLevel of 0 picks the first label; any other value picks the second.
        textViewTrustLevel.setText((seller.trustLevel==0)?dbHelper.context.getString(R.string.trustLevel0):dbHelper.context.getString(R.string.trustLevel10));
        textViewTrustLevel.setOnClickListener(this);
        TextView textViewTrustLevelAsk=(TextView) findViewById(R.id.textViewTrustLevelAsk);
        textViewTrustLevelAsk.setOnClickListener(this);

        LayoutInflater inflater = LayoutInflater.from(this);
        dialogView = inflater.inflate(R.layout.dialog_alert, null);
        dialogBuilder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        dialogBuilder.setView(dialogView);
        // Cancelable, so the explanation can be dismissed with the back key.
        dialogBuilder.setCancelable(true);
        dialog = dialogBuilder.create();
    }


    @Override
    public void onClick(View v) {
        // Both trust views open the same dialog. Its text is set on each click from seller, which
        // onCreate has already checked to be non-null.
        switch (v.getId()){
            case(R.id.textViewTrustLevel):
            case(R.id.textViewTrustLevelAsk):
                TextView textView1=dialogView.findViewById(R.id.textView1);
                textView1.setText((seller.trustLevel==0)?R.string.trustLevelComment0:R.string.trustLevelComment10);

                dialog.show();
                break;
        }
    }

}
