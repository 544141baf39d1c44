/*
 * Collects a postal index and address text and, on Save, appends them as one encoded record to the
 * stored default-address property before returning them to the caller; Cancel closes without a
 * result.
 */
package com.zalronix.soaphandmade;

import androidx.appcompat.app.AppCompatActivity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import app.cache.db.RecipeDatabase;

public class AddrActivity extends AppCompatActivity implements View.OnClickListener {


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addr);

        store = new RecipeDatabase(this, true);

        TextView textView = null;

        textView = (TextView) this.findViewById(R.id.buttonSave);
        textView.setOnClickListener(this);

        textView = (TextView) this.findViewById(R.id.buttonCancel);
        textView.setOnClickListener(this);
    }


    public void onClick(View view)
    {
        int id = view.getId();
        switch (id)
        {
            case R.id.buttonCancel:
            {
                finish();
                break;
            }

            case R.id.buttonSave:
            {
                String defAddr = store.getTextProperty("PROP_DEFAULT_ADDR");

                TextView tv = findViewById(R.id.editTextIndex);
                // A record has the form ADDR,INDEX<base64,TEXT<base64; with both fields
                // Base64-encoded without line breaks. Base64 output never contains ',', '<' or
                // ';', so user text cannot break the separators. Records accumulate by plain
                // concatenation after the existing property value.
                String newAddr = ("ADDR" + ",INDEX<" + Base64.encodeToString(tv.getText().toString().getBytes(), Base64.NO_WRAP) + ",TEXT<");
                tv = findViewById(R.id.editTextAddr);
                newAddr = newAddr + Base64.encodeToString(tv.getText().toString().getBytes(), Base64.NO_WRAP) + ";";
                String allAddr = defAddr + newAddr;

                store.setTextProperty("PROP_DEFAULT_ADDR", allAddr);

                Intent outerIntent = new Intent();

                // The caller gets the encoded record under "addr" and a readable "index, address"
                // string under "addrtext".
                outerIntent.putExtra("addr", newAddr);

                tv = findViewById(R.id.editTextIndex);
                String addrText = tv.getText().toString();
                tv = findViewById(R.id.editTextAddr);
                addrText = addrText + ", " + tv.getText().toString();
                outerIntent.putExtra("addrtext", addrText);

                setResult(RESULT_OK, outerIntent);

                finish();
            }
            default:
                break;
        }
    }

    public RecipeDatabase store = null;
}
