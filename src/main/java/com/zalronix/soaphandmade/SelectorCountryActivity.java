/*
 * Lists the countries returned by RecipeDatabase.getCountries and returns the id of the tapped one
 * as the "countryid" extra. An optional "comment" extra is shown in the comment text view. A tap
 * is the only path that sets a result, so leaving by any other route gives the caller a canceled
 * result.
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

public class SelectorCountryActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    public RecipeDatabase store = null;
    public ArrayAdapter adapter = null;
    public ListView listView = null;

    /**
     * Wraps one country: the row shows its name and the result carries its id.
     */
    public static class CountryItem {
        public RecipeDatabase.Country country = null;

        public CountryItem(RecipeDatabase.Country c) {
            country = c;
        }
    }

    public ArrayList<CountryItem> items = new ArrayList<>();


    public static class CountryListAdapter extends ArrayAdapter<CountryItem> {
        public int layoutResId;
        public CountryListAdapter(Context context, int resource, ArrayList<CountryItem> objects) {
            super(context, resource, objects);
            this.layoutResId = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CountryItem item = getItem(position);


            // Each call inflates a fresh row; if the name view or the country is missing, the
            // exception is dropped and the row keeps its layout text.
            convertView = LayoutInflater.from(getContext()).inflate(layoutResId, null);

            try {
                ((TextView) convertView.findViewById(R.id.name)).setText(item.country.name);
            }
            catch (Exception e) {}

            return convertView;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selector_country);

        store = new RecipeDatabase(this, true);

        listView = (ListView) findViewById(R.id.listViewSelector);
        adapter = new CountryListAdapter(this, R.layout.listelement_selector_countries, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // Filled after setAdapter; the adapter is built over this same list, so the rows appear
        // without a notify call.
        ArrayList<RecipeDatabase.Country> countries = store.getCountries();
        for (RecipeDatabase.Country country : countries) {
            CountryItem item = new CountryItem(country);
            items.add(item);
        }

        String comment = getIntent().getStringExtra("comment");
        // Without the extra, the comment view keeps its layout text.
        if(comment != null) {
            ((TextView)findViewById(R.id.textViewComment)).setText(comment);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
        // Only clicks from the selector list are handled.
        if(parent.getId() == R.id.listViewSelector) {
            // Header rows shift click positions, so subtracting them maps a tap onto items; taps
            // on headers give a negative index and are ignored.
            i -= listView.getHeaderViewsCount();
            if (i < 0) {
                return;
            }

            CountryItem selectedItem = items.get(i);
            if(selectedItem == null) {
                return;
            }

            Intent intent = new Intent();
            intent.putExtra("countryid", selectedItem.country.id);
            setResult(RESULT_OK, intent);

            finish();
        }
    }
}
