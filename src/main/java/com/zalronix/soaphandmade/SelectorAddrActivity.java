/*
 * Lets the user pick a delivery address from those saved under PROP_DEFAULT_ADDR, or add one
 * through AddrActivity. onCreate parses the saved text into AddrItem rows, and with nothing saved
 * it opens AddrActivity at once. Either a tapped row or a successful AddrActivity result is
 * returned to the caller as "addr" (raw entry) and "addrtext" (display text) before finishing.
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

public class SelectorAddrActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

    public RecipeDatabase store = null;
    public ArrayAdapter adapter = null;
    public ListView listView = null;

    /**
     * address is the raw stored entry handed back to the caller; addressText is what the row
     * shows.
     */
    public static class AddrItem {
        public String address;
        public String addressText;

        public AddrItem(String address, String addressText) {
            this.address = address;
            this.addressText = addressText;
        }
    }

    /**
     * The adapter is built over this same list, so rows added in onCreate show without a separate
     * adapter call.
     */
    public ArrayList<AddrItem> items = new ArrayList<>();


    public static class AddrListAdapter extends ArrayAdapter<AddrItem> {
        public int layoutResId;
        public AddrListAdapter(Context context, int resource, ArrayList<AddrItem> objects) {
            super(context, resource, objects);
            this.layoutResId = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AddrItem item = getItem(position);


            // Each call inflates a fresh row and does not reuse convertView; if setting the text
            // throws, the exception is ignored and the row keeps its layout text.
            convertView = LayoutInflater.from(getContext()).inflate(layoutResId, null);

            try {
                ((TextView) convertView.findViewById(R.id.name)).setText(item.addressText);
            }
            catch (Exception e) {}

            return convertView;
        }
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selector_addr);

        store = new RecipeDatabase(this, true);

        listView = (ListView) findViewById(R.id.listViewSelector);
        adapter = new AddrListAdapter(this, R.layout.listelement_selector_addr, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        ((TextView)findViewById(R.id.buttonAdd)).setOnClickListener(this);

        // Read as a ';'-separated list of entries; only entries whose kind is ADDR become rows.
        String strAddrs = store.getTextProperty("PROP_DEFAULT_ADDR");

        // With no saved address, the add screen opens straight away; if it is cancelled,
        // onActivityResult closes this screen as well, since the list is still empty.
        if(strAddrs.length() == 0) {
            Intent intent = new Intent(this, AddrActivity.class);
            startActivityForResult(intent, 1);
        }
        else {
            for (String keyValueText : strAddrs.split("\\;")) {
                ArrayList<RecipeDatabase.KeyValue> keyValues = RecipeDatabase.parseKeyValues(keyValueText);
                String key = RecipeDatabase.getValue(keyValues, "");
                if (key.equals("ADDR")) {
                    String strIndex = RecipeDatabase.getValue(keyValues, "INDEX");
                    String strCity = RecipeDatabase.getValue(keyValues, "TEXT");

                    // The ';' removed by split is put back so the returned address is a complete
                    // entry. The row text joins INDEX and TEXT; for example, INDEX "12345" and
                    // TEXT "Springfield" give "12345, Springfield".
                    AddrItem item = new AddrItem(keyValueText + ";", strIndex + ", " + strCity);
                    items.add(item);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A new address from AddrActivity is passed through unchanged as this screen's own result.
        if(resultCode == RESULT_OK && data != null) {
            Intent intent = new Intent();
            intent.putExtra("addr", data.getStringExtra("addr"));
            intent.putExtra("addrtext", data.getStringExtra("addrtext"));
            setResult(RESULT_OK, intent);
        }
        // Closes on success, or when there is nothing saved to choose from; a cancelled add with
        // saved addresses keeps the list open.
        if (resultCode == RESULT_OK || items.isEmpty()) finish();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
        // Click positions count any list headers, so they are subtracted to get an index into
        // items; a tap on a header gives a negative index and is ignored.
        pos -= listView.getHeaderViewsCount();
        if (pos < 0) {
            return;
        }

        AddrItem selectedItem = items.get(pos);
        if(selectedItem == null) {
            return;
        }

        Intent intent = new Intent();
        intent.putExtra("addr", selectedItem.address);
        intent.putExtra("addrtext", selectedItem.addressText);
        setResult(RESULT_OK, intent);

        finish();
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.buttonAdd) {
            Intent intent = new Intent(this, AddrActivity.class);
            // Uses the same request code as the automatic launch, and onActivityResult does not
            // check it.
            startActivityForResult(intent, 1);
        }
    }
}
