/*
 * Shows and edits the shopping basket, held as an order document loaded through a document query
 * on "document.order". onCreate turns each row of the order's "goods" table part into a BasketItem
 * for the list, and skips rows whose substance type is not 1, 2 or 3. The country button starts a
 * selector with request code 2, and the add button starts one with request code 1.
 * onActivityResult either writes the chosen country into the order or appends a goods row and its
 * list item together, so the document and the list stay in step. Send saves the order with status
 * 1 when it has goods. Back saves it with its current status.
 */
package com.zalronix.soaphandmade;

import androidx.appcompat.app.AppCompatActivity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.cache.db.NamedItem;
import app.cache.db.RecipeDatabase;

import java.util.ArrayList;

public class BasketActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_basket);

        store = new RecipeDatabase(this, true);
        orderQuery = new RecipeDatabase.DocumentQuery(store, "document.order");
        order = orderQuery.loadDocument(0, 0);
        listView = findViewById(R.id.listViewObject);

        // The header takes list position 0, so list positions are one higher than indexes into
        // items.
        View header = getLayoutInflater().inflate(R.layout.activity_order_header, null);
        listView.addHeaderView(header);
        // Title and null layouts are passed too, but every item this activity adds is built with
        // the full constructor and so has kind SUBS.
        adapter = new BasketAdapter(this, R.layout.listelement_object_title, R.layout.listelement_object, R.layout.listelement_object_null, items);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        TextView tv = null;
        tv = findViewById(R.id.buttonChooseCountry); tv.setOnClickListener(this);
        tv = findViewById(R.id.buttonAddMainComponent); tv.setOnClickListener(this);
        tv = findViewById(R.id.buttonSend); tv.setOnClickListener(this);

        // Rebuilds the list from the stored goods rows. substype selects the catalogue subsid is
        // looked up in: 1 for main, 2 for reaction and 3 for additive substances.
        RecipeDatabase.DocumentQuery.Document.TablePart tp = order.getOrCreateTablePart("goods");
        for (RecipeDatabase.DocumentQuery.Document.TablePart.TableRow row : tp.rows)
        {
            RecipeDatabase.Seller seller = store.getSeller(row.getLongValue("sellerid"));
            long substype = row.getLongValue("substype");
            long subsid = row.getLongValue("subsid");

            NamedItem subsItem = null;
            if (substype == 1)
            {
                subsItem = store.findMainSubstance((int) subsid);
            }
            else if (substype == 2)
            {
                subsItem = store.findReactionSubstance((int) subsid);
            }
            else if (substype == 3)
            {
                subsItem = store.findAdditiveSubstance((int) subsid);
            }
            else
            {
                // Rows with any other substance type stay in the document but are not shown.
                continue;
            }

            BasketItem item = new BasketItem(
                subsItem,
                seller,
                row.getLongValue("unitid"),
                store.getUnitName(row.getLongValue("unitid")),
                row.getLongValue("packing"),
                row.getLongValue("quantity"),
                row.getDoubleValue("price"),
                row.getDoubleValue("summa")
            );
            items.add(item);
        }
        adapter.notifyDataSetChanged();

        // Replaces the field's initial country id with the one stored on the order.
        refreshCountry();
    }

    /**
     * Reads the order's country id into countryId, which gates adding goods, and shows that
     * country's name on the button.
     */
    public final void refreshCountry()
    {
        countryId = order.getLongAttribute("countryid");
        TextView tv = findViewById(R.id.buttonChooseCountry);
        tv.setText(store.getCountryName(countryId));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the substance selector started by the add button. Request code 2 is
        // the country selector.
        if (requestCode == 1)
        {
            if (resultCode == RESULT_OK)
            {
                if (data != null)
                {
                    long subsType = data.getLongExtra("substype", 0);
                    int subsId = data.getIntExtra("subsid", 0);
                    long sellerid = data.getLongExtra("sellerid", 0);
                    NamedItem selectedItem = null;

                    if (subsType == 1)
                    {
                        selectedItem = store.findMainSubstance(subsId);
                    }
                    else if (subsType == 2)
                        selectedItem = store.findReactionSubstance(subsId);
                    else if (subsType == 3)
                    {
                        selectedItem = store.findAdditiveSubstance(subsId);
                    }

                    // Packing arrives as a double extra and is truncated to a whole number, so 2.7
                    // becomes 2. A missing or zero quantity counts as 1.
                    long unitId = data.getLongExtra("unit", 0);
                    long packing = (long) data.getDoubleExtra("packing", 0);
                    double price = data.getDoubleExtra("price", 0.0);
                    long quantity = data.getLongExtra("quantity", 0);
                    String unitName = store.getUnitName(unitId);
                    if (quantity < 1)
                        quantity = 1;

                    // The line total is quantity × packing × price. For example, 3 × 500 × 0.02
                    // gives 30.0.
                    double summa = quantity * packing * price;

                    // The new row gets the same fields onCreate reads back, and a matching item is
                    // added to the list. substype and subsid are taken from the looked-up item
                    // rather than directly from the extras.
                    RecipeDatabase.DocumentQuery.Document.TablePart tp = order.getOrCreateTablePart("goods");
                    RecipeDatabase.DocumentQuery.Document.TablePart.TableRow row = tp.addRow();

                    row.setLongValue("substype", selectedItem.type);
                    row.setLongValue("subsid", selectedItem.id);
                    row.setLongValue("sellerid", sellerid);
                    row.setLongValue("unitid", unitId);
                    row.setLongValue("packing", packing);
                    row.setLongValue("quantity", quantity);
                    row.setDoubleValue("price", price);
                    row.setDoubleValue("summa", summa);

                    // The seller is looked up again from its id so the list item carries the
                    // seller object that the row view shows.
                    BasketItem item = new BasketItem(selectedItem, store.getSeller(sellerid), unitId, unitName, packing, quantity, price, summa);
                    items.add(item);
                    adapter.notifyDataSetChanged();
                }
            }
        }
        else if (requestCode == 2)
        {
            if (resultCode == RESULT_OK)
            {
                if (data != null)
                {
                    // The chosen country is stored on the order so it is saved with it. The button
                    // text is then refreshed.
                    countryId = data.getLongExtra("countryid", 0);
                    order.setLongAttribute("countryid", countryId);
                    refreshCountry();
                }
            }
        }
    }


    @Override
    public void onClick(View view)
    {
        int id = view.getId();
        switch (id)
        {
            case R.id.buttonChooseCountry:
            {
                Intent countryChooser = new Intent(this, SelectorCountryActivity.class);
                startActivityForResult(countryChooser, 2);
                break;
            }

            case R.id.buttonAddMainComponent:
            {
                // The substance selector needs a country and receives it with the "maincomponents"
                // object name. With countryId 0 a toast is shown instead.
                if (countryId != 0)
                {
                    Intent selectSubs = new Intent(this, SelectorSubsActivity.class);
                    selectSubs.putExtra("currentobjectname", "maincomponents");
                    selectSubs.putExtra("currentcountryid", countryId);
                    startActivityForResult(selectSubs, 1);
                }
                else
                    Toast.makeText(this, R.string.needCounty, Toast.LENGTH_SHORT).show();
                break;
            }

            case R.id.buttonSend:
            {
                RecipeDatabase.DocumentQuery.Document.TablePart tp = order.getOrCreateTablePart("goods");
                // Only a basket with at least one goods row is sent. It is saved with status 1, a
                // toast confirms it, and the screen closes.
                if (tp.rows.size() != 0)
                {
                    order.saveWithStatus(1);
                    Toast.makeText(this, R.string.sendOK, Toast.LENGTH_SHORT).show();
                    finish();
                }
                else
                    Toast.makeText(this, R.string.sendNo, Toast.LENGTH_SHORT).show();
                break;
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // Leaving by back still saves the order with its existing status, so added goods and the
        // chosen country persist.
        order.saveWithStatus(order.status);
        super.onBackPressed();
    }


    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {

    }



    private Handler resultHandler = new Handler()
    {
        public void handleMessage(Message m)
        {
            Bundle b = m.getData();
            int snd = b.getInt("sender");
        }
    };

    public RecipeDatabase store = null;
    public RecipeDatabase.DocumentQuery orderQuery = null;
    public RecipeDatabase.DocumentQuery.Document order = null;
    public ArrayAdapter adapter = null;
    public ListView listView = null;
    public ArrayList<BasketItem> items = new ArrayList<>();
    public long countryId = 643;


    /**
     * One list row: a substance with its seller, unit name, packing size, quantity, unit price and
     * line total. kind picks the row layout: "SUBS" from the full constructor, "NULL" from the
     * empty one.
     */
    public static class BasketItem
    {


        public BasketItem()
        {
            kind = "NULL";
        }

        public BasketItem(
            NamedItem s,
            RecipeDatabase.Seller sl,
            long unt,
            String untName,
            long pck,
            long qnt,
            double prc,
            double smm
        )
        {
            kind = "SUBS";
            substance = s;
            seller = sl;
            unitName = untName;
            packing = pck;
            quantity = qnt;
            price = prc;
            summa = smm;
        }

        public String kind = "NULL";
        public RecipeDatabase.Seller seller = null;
        public NamedItem substance = null;
        public String unitName = "";
        public long packing = 0;
        public long quantity = 0;
        public double price = 0;
        public double summa = 0;
    }

    /**
     * Chooses a layout per row by kind: TITLE, NULL, or anything else for substance rows. A fresh
     * view is inflated on every call, and the recycled view is not used.
     */
    public static class BasketAdapter  extends ArrayAdapter<BasketItem>
    {
        public int titleLayout = 0;
        public int subsLayout = 0;
        public int nullLayout = 0;

        public BasketAdapter(Context context, int titleRes, int subsRes, int nullRes, ArrayList<BasketItem> items )
        {
            super(context, subsRes, items);
            this.titleLayout = titleRes;
            this.subsLayout = subsRes;
            this.nullLayout = nullRes;
        }

        public View getView(int pos, View cv, ViewGroup parent)
        {
            BasketItem item = getItem(pos);
            View v = null;
            LayoutInflater i = null;
            int layoutId = 0;

            if (item.kind.equals("TITLE"))
            {
                i = LayoutInflater.from(getContext());
                layoutId = titleLayout;
            }
            else if (item.kind.equals("NULL"))
            {
                i = LayoutInflater.from(getContext());
                layoutId = nullLayout;
            }
            else
            {
                i = LayoutInflater.from(getContext());
                layoutId = subsLayout;
            }

            v = i.inflate(layoutId, null);

            // Any exception while filling the fields is swallowed, so the row still shows its
            // inflated view with whatever fields were set before the failure. When there is no
            // seller, the seller text keeps the layout's default.
            try
            {
                if (item.kind.equals("TITLE"))
                {
                    TextView tv = v.findViewById(R.id.text);
                    tv.setText("");
                }
                else if (item.kind.equals("SUBS"))
                {
                    TextView tv = v.findViewById(R.id.name);
                    tv.setText(item.substance.name);

                    if (item.seller != null)
                    {
                        tv = v.findViewById(R.id.seller);
                        tv.setText(item.seller.name);
                    }

                    tv = v.findViewById(R.id.unit);
                    // Shows the packing size with its unit name: for example, packing 500 and unit
                    // name "ml" give "500 ml".
                    tv.setText(String.valueOf(item.packing) + " " + item.unitName);

                    tv = v.findViewById(R.id.quantity);
                    tv.setText(String.valueOf(item.quantity));

                    tv = v.findViewById(R.id.price);
                    tv.setText(String.valueOf(item.price));

                    tv = v.findViewById(R.id.summa);
                    tv.setText(String.valueOf(item.summa));
                }

            }
            catch (Exception e)
            {

            }


            return v;
        }
    }
}
