/*
 * Offers the delivery types passed in by the caller and returns the one that is tapped. The
 * "validtypes" extra is a ';'-separated entry list, and each DELIVERYTYPE entry becomes a
 * RecipeDatabase.DeliveryType whose content is the entry's own text. A tap returns that text as
 * the "deliverytype" extra. The listed types come only from the Intent, not from a database query.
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

public class SelectorDeliveryTypeActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    public ArrayAdapter adapter = null;
    public ListView listView = null;

    /**
     * Holds one parsed type: the row shows its text and the result returns its content.
     */
    public static class DeliveryTypeItem {
        public RecipeDatabase.DeliveryType deliveryType;

        public DeliveryTypeItem(RecipeDatabase.DeliveryType t) {
            deliveryType = t;
        }
    }

    public ArrayList<SelectorDeliveryTypeActivity.DeliveryTypeItem> items = new ArrayList<>();


    public static class DeliveryTypeListAdapter extends ArrayAdapter<SelectorDeliveryTypeActivity.DeliveryTypeItem> {
        public int layoutResId;
        public DeliveryTypeListAdapter(Context context, int resource, ArrayList<SelectorDeliveryTypeActivity.DeliveryTypeItem> objects) {
            super(context, resource, objects);
            this.layoutResId = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SelectorDeliveryTypeActivity.DeliveryTypeItem item = getItem(position);


            convertView = LayoutInflater.from(getContext()).inflate(layoutResId, null);

            try {
                TextView textView = ((TextView) convertView.findViewById(R.id.name));
                // A null type shows an empty row.
                textView.setText(item.deliveryType == null ? "" : item.deliveryType.text);
            }
            catch (Exception e) {}

            return convertView;
        }
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selector_delivery_type);

        new RecipeDatabase(this, true);

        listView = (ListView) findViewById(R.id.listViewSelector);
        adapter = new DeliveryTypeListAdapter(this, R.layout.listelement_selector_deltypes, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // This extra must be present, because a null value makes the split below throw.
        String strDeliveryTypes = getIntent().getStringExtra("validtypes");

        for (String keyValueText : strDeliveryTypes.split("\\;")) {
            ArrayList<RecipeDatabase.KeyValue> keyValues = RecipeDatabase.parseKeyValues(keyValueText);
            String key = RecipeDatabase.getValue(keyValues, "");
            // Entries of any other kind are skipped.
            if(key.equals("DELIVERYTYPE")) {
                // ID, COUNTRYFROM and TYPE are read as numbers, and TEXT becomes the row label.
                long id = RecipeDatabase.getLong(keyValues, "ID");
                long countryFrom = RecipeDatabase.getLong(keyValues, "COUNTRYFROM");
                long type = RecipeDatabase.getLong(keyValues, "TYPE");
                String text = RecipeDatabase.getValue(keyValues, "TEXT");
                // The ';' removed by split is restored, so the returned content is a complete
                // entry.
                String source = keyValueText + ";";

                RecipeDatabase.DeliveryType deliveryType = new RecipeDatabase.DeliveryType(id, countryFrom, type, text, source);

                DeliveryTypeItem item = new DeliveryTypeItem(deliveryType);
                items.add(item);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
        if(parent.getId() == R.id.listViewSelector) {
            // Header rows shift click positions, so subtracting them maps a tap onto items; taps
            // on headers give a negative index and are ignored.
            i -= listView.getHeaderViewsCount();
            if (i < 0) {
                return;
            }

            SelectorDeliveryTypeActivity.DeliveryTypeItem selectedItem = items.get(i);
            if(selectedItem == null) {
                return;
            }

            Intent intent = new Intent();
            // The caller receives the raw entry text, not the parsed fields.
            intent.putExtra("deliverytype", selectedItem.deliveryType.content);
            setResult(RESULT_OK, intent);

            finish();
        }
    }
}
