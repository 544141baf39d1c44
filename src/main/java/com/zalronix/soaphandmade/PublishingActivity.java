/*
 * Lists the user's price entries and opens PostActivity to add a new one for the current recipe or
 * to edit an existing one. The list is rebuilt in onResume, so entries saved in PostActivity show
 * up when the user comes back. Each row is read from the price table, parsed into a DbObject and
 * wrapped in a PublishingItem that holds its name, formatted price and a status text. A click on a
 * row passes the entry's id to PostActivity as "id", while the add button passes only the
 * recipe id.
 */
package com.zalronix.soaphandmade;

import androidx.appcompat.app.AppCompatActivity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.cache.db.DbObject;
import app.cache.db.RecipeDatabase;
import app.cache.db.TableSchema;

import java.util.ArrayList;

public class PublishingActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    public RecipeDatabase db = null;

    /**
     * Zero means the caller passed no recipe; the add button then shows a message instead of
     * opening PostActivity.
     */
    public long recipeId = 0;

    public ArrayAdapter    adapter = null;
    public ListView        listView = null;
    /**
     * Backs the adapter directly: onResume clears and refills this same list and then tells the
     * adapter the data changed.
     */
    public ArrayList<PublishingItem> items = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publishing);

        recipeId = getIntent().getLongExtra("recipeid", 0);
        getIntent().getStringExtra("recipename");

        TextView buttonAdd = (TextView) findViewById(R.id.buttonAdd);
        buttonAdd.setOnClickListener(this);

        db = new RecipeDatabase(this, true);

        listView = (ListView) findViewById(R.id.listView);
        adapter = new PublishingActivity.PublishingAdapter(this, R.layout.listelement_mygoods, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The list is cleared first so that repeated resumes do not add duplicate rows.
        items.clear();

        ArrayList<TableSchema.Column> columns = new ArrayList<>();
        String table = "tbl_" + "PRICEs".toLowerCase();
        columns.add(new TableSchema.Column("SELLERID", "LONG", true));
        columns.add(new TableSchema.Column("SUBSTYPE", "LONG", true));
        columns.add(new TableSchema.Column("SUBSID", "LONG", true));
        columns.add(new TableSchema.Column("NAME", "STRING", false));
        columns.add(new TableSchema.Column("DESC", "STRING", false));
        columns.add(new TableSchema.Column("UNIT", "LONG", false));
        columns.add(new TableSchema.Column("PACKING", "STRING", false));
        columns.add(new TableSchema.Column("PRICE", "DOUBLE", false));
        columns.add(new TableSchema.Column("RECIPEID", "LONG", false));

        ArrayList<DbObject> ps = new ArrayList<>();
        SQLiteDatabase rdb = db.dbHelper.getReadableDatabase();
        // Only rows with sellerid 0 are read, sorted by substype, subsid and sellerid. Each row's
        // dv, id and content become a DbObject, and its fld_status the object's status.
        Cursor cursor = rdb.query(table, new String[]{"dv", "id", "content", "fld_status"}, "sellerid=0", null, null, null,
                "substype, subsid, sellerid", null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    ps.add(DbObject.parse(cursor.getLong(0), cursor.getLong(1), cursor.getString(2)));
                    ps.get(ps.size() - 1).status = cursor.getLong(3);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        rdb.close();

        for(DbObject pr : ps)
        {
            PublishingItem pi = new PublishingItem(pr);

            pi.name = pr.getString("NAME");
            // The price is read as a number and turned into display text by formatPrice.
            pi.price = RecipeDatabase.formatPrice(pr.getDouble("PRICE"));

            Log.d("DBX", "PR: " + pr.getDouble("PRICE") + ">>>" + pr.id);

            // the low 7 bits hold the publishing state
            long state = pi.entity.status & 0x7f;
            // Example: a status of 130 gives 130 & 127 = 2, so postStatus2 is shown. Any state
            // above 2 is shown as "***".
            if (state == 0) {
                pi.status = db.context.getString(R.string.postStatus0);
            } else if (state == 1) {
                pi.status = db.context.getString(R.string.postStatus1);
            } else if (state == 2) {
                pi.status = db.context.getString(R.string.postStatus2);
            } else {
                pi.status = "***";
            }

            items.add(pi);
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonAdd:

                if(recipeId == 0)
                    Toast.makeText(PublishingActivity.this, R.string.saveMessage1, Toast.LENGTH_LONG).show();
                else {
                    // PostActivity gets no "id" here, so it creates a new entry linked to
                    // recipeId.
                    Intent intent = new Intent(PublishingActivity.this, PostActivity.class);
                    intent.putExtra("recipeid", recipeId);
                    startActivity(intent);
                }

                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        if(parent.getId() == R.id.listView)
        {
            // Header rows are counted in the adapter position, so they are subtracted before
            // indexing items; a click on a header gives a negative index and is ignored.
            position -= listView.getHeaderViewsCount();
            if(position < 0) return;

            PublishingActivity.PublishingItem selectedItem = items.get(position);

            Intent intent = new Intent(PublishingActivity.this, PostActivity.class);

            Log.d("DBX", "TR_ID: " + selectedItem.entity.id);
            // PostActivity treats this value as the id to load with getPrice; a value of 0 would
            // make it create a new entry instead.
            intent.putExtra("id", selectedItem.entity.id);

            startActivity(intent);

        }
    }

    /**
     * One list row: display text computed in onResume plus the parsed entry it came from.
     */
    public static class PublishingItem {
        public String status = "";
        public String name = "";
        public String price = "";

        public DbObject entity;

        public PublishingItem(DbObject entity) {
            this.entity = entity;
        }
    }

    public static class PublishingAdapter extends ArrayAdapter<PublishingActivity.PublishingItem> {
        public int layoutId;

        public PublishingAdapter(Context context, int resource, ArrayList<PublishingActivity.PublishingItem> items) {
            super(context, resource, items);
            this.layoutId = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            PublishingActivity.PublishingItem item = getItem(position);

            LayoutInflater li = LayoutInflater.from(getContext());
            // A new row view is inflated on every call and convertView is not used. Errors while
            // filling the view are ignored, so the row is returned partly filled.
            View listItemView = li.inflate(layoutId, null);

            try {
                TextView name = (TextView) listItemView.findViewById(R.id.name);
                name.setText(item.name);

                TextView price = (TextView) listItemView.findViewById(R.id.price);
                price.setText(String.valueOf(item.price));

                TextView status = (TextView) listItemView.findViewById(R.id.status);
                status.setText(item.status);

            }
            catch(Exception e)
            {
            }

            // Return the completed view to render on screen
            return listItemView;
        }
    }


}
