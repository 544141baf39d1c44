/*
 * Collects a phone number, appends it to the stored PROP_DEFAULT_PHONE list and returns it to the
 * caller.
 */
package com.zalronix.soaphandmade;

import androidx.appcompat.app.AppCompatActivity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

public class PhoneActivity extends AppCompatActivity implements View.OnClickListener {

	public app.cache.db.RecipeDatabase cache = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phone);
		
		cache = new app.cache.db.RecipeDatabase(this, true);
		
		((TextView) findViewById(R.id.buttonSave)).setOnClickListener(this);
		((TextView) findViewById(R.id.buttonCancel)).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonSave:
			{
				String saved = cache.getTextProperty("PROP_DEFAULT_PHONE");
				
				// Each entry has the form "PHONE,TEXT<" + Base64 of the typed text + ";". NO_WRAP
				// keeps the entry on one line, and concatTwo joins it to the existing list.
				String newPhone = app.text.StringUtil.newBuilder(
		        			"PHONE,TEXT<").append(Base64.encodeToString( ((TextView) findViewById(R.id.editTextPhone)).getText().toString().getBytes(), Base64.NO_WRAP)).append(";").toString();
				saved = app.text.StringUtil.concatTwo(saved, newPhone);
				
				cache.setTextProperty("PROP_DEFAULT_PHONE", saved);
				
	            Intent intent = new Intent();
	            // The caller receives both the encoded entry and the plain typed text.
	            intent.putExtra("phone", newPhone);
                intent.putExtra("phonetext", ((TextView) findViewById(R.id.editTextPhone)).getText().toString());
	            setResult(RESULT_OK, intent);
	            finish();
			}
			break;
			
		case R.id.buttonCancel:
			// Closes without calling setResult, so the caller sees RESULT_CANCELED.
			finish();
			break;
		}
	}
}
