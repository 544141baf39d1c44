/*
 * Lets the user create or edit one price entry tied to a recipe, save it and set the seller
 * address and phone shown with it. onCreate decides between a new entry and a stored one from the
 * "id" extra. It then reads the linked recipe's name straight from the recipe table and fills the
 * form. The save button copies the form into the entry, hands it to savePrice and closes the
 * screen. The two choose buttons open selector screens, and onActivityResult writes what they
 * return both to the screen and to the stored default properties. A price that is no number
 * is reported, and nothing is saved.
 */
package com.zalronix.soaphandmade;

import androidx.appcompat.app.AppCompatActivity;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.cache.db.DbObject;
import app.cache.db.RecipeDatabase;

public class PostActivity extends AppCompatActivity implements View.OnClickListener{

    /**
     * The entry being edited; onCreate sets it on both paths, and the save branch of onClick
     * writes into it before passing it to savePrice.
     */
    public DbObject item = null;
    public RecipeDatabase db;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post);

        db = new RecipeDatabase(this, true);

        long priceId = getIntent().getLongExtra("id", 0);
        Log.d("DBX", "IDG: " + priceId);

        // Zero is also the default when no "id" extra is passed, so a caller that sends only
        // "recipeid" gets a new entry.
        if (priceId == 0) {
            item = DbObject.parse(0, 0, "OBJECT,TYPE<#PRICE;END;");
            // Only a new entry takes its recipe link from the caller; a loaded entry keeps the
            // RECIPEID it was saved with.
            item.setLong("RECIPEID", getIntent().getLongExtra("recipeid", 0));
        }
        else {
            item = db.getPrice("PRICE", 0, priceId);

            EditText textName = (EditText) findViewById(R.id.editTextName);
            textName.setText(item.getString("NAME"));

            EditText textPrice = (EditText) findViewById(R.id.editTextPrice);
            textPrice.setText(item.getString("PRICE"));
        }

        // The recipe is read here only to show its name; the query matches one id and is limited
        // to one row.
        long recipeId = item.getLong("RECIPEID");
        SQLiteDatabase rdb = db.dbHelper.getReadableDatabase();
        Cursor cursor = rdb.query("tbl_recipe",
                new String[]{"id", "fld_name", "fld_date", "fld_quality", "fld_content"}, "id = ?",
                new String[]{String.valueOf(recipeId)}, null, null, "fld_name", "1");

        RecipeDatabase.Recipe r = null;
        // If no row matches, for example when recipeId is 0 or the recipe row is gone, r stays
        // null and the placeholder text is shown instead of a name.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                r = new RecipeDatabase.Recipe(db, cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getLong(3));
                r.parseContent(cursor.getString(4), false);
            }
            cursor.close();
        }
        rdb.close();

        TextView tvr = (TextView) findViewById(R.id.textViewForRecipe);
        tvr.setText(r == null ? "* Рецепт был удален *" : r.name);

        TextView buttonSave = (TextView) findViewById(R.id.buttonSaveAndPublic);
        buttonSave.setOnClickListener(this);

        // These properties are the same keys that onActivityResult overwrites, so a chosen address
        // or phone shows here the next time the screen opens.
        TextView textViewAddr = findViewById(R.id.textViewAddrText);
        textViewAddr.setText(db.getTextProperty("PROP_DEFAULT_SELLER_ADDR"));

        TextView textViewMyPhone = findViewById(R.id.textViewMyPhoneText);
        textViewMyPhone.setText(db.getTextProperty("PROP_DEFAULT_SELLER_PHONE"));

        EditText n = (EditText) findViewById(R.id.editTextName);

        n.setText(item.getString("NAME"));
        EditText p = (EditText) findViewById(R.id.editTextPrice);
        p.setText(item.getString("PRICE"));


        TextView buttonAddr = findViewById(R.id.buttonChooseAddr);
        buttonAddr.setOnClickListener(this);

        TextView buttonMyPhone = findViewById(R.id.buttonChooseMyPhone);
        buttonMyPhone.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonSaveAndPublic:
                // The fields below get fixed values on every save, whatever the user typed.
                item.setString("NAME", ((EditText)findViewById(R.id.editTextName)).getText().toString());
                item.setString("DESC", "");
                item.setLong("SUBSTYPE", 6L);
                item.setLong("UNIT", 796L);
                item.setString("PACKING", "1");

                // Example: "12" and "12,5" parse to 12.0 and 12.5; unparsable text saves nothing.
                String priceText = ((EditText)findViewById(R.id.editTextPrice)).getText().toString();
                double price = 0.0;
                try {
                    price = Double.parseDouble(priceText.replace(',', '.'));
                } catch (Exception e) {
                    Toast.makeText(PostActivity.this, R.string.wrongPrice, Toast.LENGTH_SHORT).show();
                    break;
                }
                // The price is written into the property list as text, so "12" is stored as
                // "12.0"; only the first property named PRICE is changed, and nothing is written
                // if none exists.
                for (DbObject.Attribute property : item.attributes) {
                    if (property.column.name.equals("PRICE")) {
                        property.value = String.valueOf(price);
                        break;
                    }
                }

                item.setLong("CURRENCY", 643L);

                db.savePrice(item);
                Toast.makeText(PostActivity.this, R.string.sentToModerate, Toast.LENGTH_SHORT).show();
                // After finishing, a PublishingActivity below this screen reloads its list in
                // onResume, so the saved entry appears there.
                finish();
                break;
            case R.id.buttonChooseAddr:
                // Request codes 4 and 5 must match the cases in onActivityResult.
                Intent intent = new Intent(PostActivity.this, SelectorAddrActivity.class);
                intent.putExtra("addr", "");
                startActivityForResult(intent, 4);
                break;
            case R.id.buttonChooseMyPhone:
                Intent phoneIntent = new Intent(PostActivity.this, SelectorPhoneActivity.class);
                phoneIntent.putExtra("phone", "");
                startActivityForResult(phoneIntent, 5);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 4:
                // A cancelled selector or a missing result leaves both the label and the stored
                // default as they were.
                if (resultCode != RESULT_OK || data == null)
                    break;

                TextView taddr = (TextView) findViewById(R.id.textViewAddrText);
                taddr.setText(data.getStringExtra("addrtext"));
                db.setTextProperty("PROP_DEFAULT_SELLER_ADDR", data.getStringExtra("addrtext"));
                break;

            case 5:
                if (resultCode != RESULT_OK || data == null)
                    break;

                TextView tphone = (TextView) findViewById(R.id.textViewMyPhoneText);
                tphone.setText(data.getStringExtra("phonetext"));
                db.setTextProperty("PROP_DEFAULT_SELLER_PHONE", data.getStringExtra("phonetext"));
                break;
        }
    }
}
