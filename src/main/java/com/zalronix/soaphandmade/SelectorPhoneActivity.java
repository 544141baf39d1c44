/*
 * Lets the user pick a phone number from those saved under PROP_DEFAULT_PHONE, or add one through
 * PhoneActivity. onCreate turns each PHONE entry of the saved text into a row, and when nothing is
 * saved it opens PhoneActivity at once. A tapped row or a successful PhoneActivity result is
 * returned as "phone" and "phonetext" before this screen finishes.
 */
package com.zalronix.soaphandmade;

import androidx.appcompat.app.AppCompatActivity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.cache.db.RecipeDatabase;

import java.util.ArrayList;

public class SelectorPhoneActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

    public RecipeDatabase store = null;
    public ArrayAdapter adapter = null;
    public ListView listView = null;

    /**
     * phoneNumber is the entry text returned to the caller; phoneText is the TEXT field shown in
     * the row.
     */
    public static class PhoneItem {
        public String phoneNumber;
        public String phoneText;

        public PhoneItem(String number, String text) {
            phoneNumber = number;
            phoneText = text;
        }
    }

    /**
     * The adapter is built over this same list, so rows added in onCreate show without a separate
     * adapter call.
     */
    public ArrayList<PhoneItem> items = new ArrayList<>();


    public static class PhoneListAdapter extends ArrayAdapter<PhoneItem> {
        public int layoutResId;
        public PhoneListAdapter(Context context, int resource, ArrayList<PhoneItem> objects) {
            super(context, resource, objects);
            this.layoutResId = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PhoneItem item = getItem(position);


            // Each call inflates a fresh row and does not reuse convertView; if setting the text
            // throws, the exception is ignored and the row keeps its layout text.
            convertView = LayoutInflater.from(getContext()).inflate(layoutResId, null);

            try {
                ((TextView) convertView.findViewById(R.id.name)).setText(item.phoneText);
            }
            catch (Exception e) {}

            return convertView;
        }
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selector_phone);

        store = new RecipeDatabase(this, true);

        listView = (ListView) findViewById(R.id.listViewSelector);
        adapter = new PhoneListAdapter(this, R.layout.listelement_selector_phone, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        ((TextView)findViewById(R.id.buttonAdd)).setOnClickListener(this);

        // Read as a ';'-separated list of entries; only entries whose kind is PHONE become rows.
        String strPhones = store.getTextProperty("PROP_DEFAULT_PHONE");

        // With no saved phone, the add screen opens straight away; if it is cancelled,
        // onActivityResult closes this screen as well, since the list is still empty.
        if(strPhones.length() == 0) {
            Intent intent = new Intent(this, PhoneActivity.class);
            startActivityForResult(intent, 1);
        }
        else {
            for (String keyValueText : strPhones.split("\\;")) {
                ArrayList<RecipeDatabase.KeyValue> keyValues = RecipeDatabase.parseKeyValues(keyValueText);
                String key = RecipeDatabase.getValue(keyValues, "");
                if (key.equals("PHONE")) {
                    String strPhone = RecipeDatabase.getValue(keyValues, "TEXT");

                    // The entry is kept exactly as split left it, without a trailing ';'.
                    PhoneItem item = new PhoneItem(keyValueText, strPhone);
                    items.add(item);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A new number from PhoneActivity is passed through unchanged as this screen's own result.
        if(resultCode == RESULT_OK && data != null) {
            Intent intent = new Intent();
            intent.putExtra("phone", data.getStringExtra("phone"));
            intent.putExtra("phonetext", data.getStringExtra("phonetext"));
            setResult(RESULT_OK, intent);
        }
        // Closes on success, or when there is nothing saved to choose from; a cancelled add with
        // saved phones keeps the list open.
        if (resultCode == RESULT_OK || items.isEmpty()) finish();
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.buttonAdd) {
            Intent intent = new Intent(this, PhoneActivity.class);
            // Uses the same request code as the automatic launch, and onActivityResult does not
            // check it.
            startActivityForResult(intent, 1);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
        // Click positions count any list headers, so they are subtracted to get an index into
        // items; a tap on a header gives a negative index and is ignored.
        pos -= listView.getHeaderViewsCount();
        if (pos < 0) {
            return;
        }

        PhoneItem selectedItem = items.get(pos);
        if(selectedItem == null) {
            return;
        }

        Intent intent = new Intent();
        intent.putExtra("phone", selectedItem.phoneNumber);
        intent.putExtra("phonetext", selectedItem.phoneText);
        setResult(RESULT_OK, intent);

        finish();
    }
}
