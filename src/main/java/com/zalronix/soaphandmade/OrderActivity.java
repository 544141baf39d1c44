/*
 * Shows one order document as an editable screen and moves it through its statuses. onCreate loads
 * the document, builds OrderItem rows from its "goods" table part, and shows or hides buttons
 * according to the document status. Clicks and results from selector screens write back into that
 * same document. updateTotals recomputes goods, insurance and delivery sums into document.summa.
 * The Google Pay flow also runs through this class: an availability check sets the button, the
 * payment sheet returns to onActivityResult, the token is posted to a payment gateway, and
 * onResponse marks the order paid.
 */
package com.zalronix.soaphandmade;

import androidx.appcompat.app.AppCompatActivity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.cache.db.DbObject;
import app.cache.db.HttpRequestSender;
import app.cache.db.NamedItem;
import app.cache.db.PaymentRequestFactory;
import app.cache.db.RecipeDatabase;
import app.cache.db.RecipeDatabase.DocumentQuery;
import app.cache.db.RecipeDatabase.DocumentQuery.Document;
import app.cache.db.RecipeDatabase.DocumentQuery.Document.TablePart;
import app.cache.db.RecipeDatabase.DocumentQuery.Document.TablePart.TableRow;
import app.cache.db.RecipeDatabase.Seller;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.IsReadyToPayRequest;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click, long-click and checkbox listener for its own views, and as the response
 * listener for the payment HTTP request. It also holds all order state in public fields that are
 * shared by these callbacks.
 */
public class OrderActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, View.OnClickListener, AdapterView.OnItemLongClickListener, CompoundButton.OnCheckedChangeListener, HttpRequestSender.ResponseListener {

    public static final int DEFAULT_INDEX = 0;

    /**
     * The database opened in onCreate; the order document, seller lookups and properties are all
     * read through it.
     */
    public RecipeDatabase recipeDatabase = null;
    /**
     * Bound to the "document.order" kind and used only to load the document shown here.
     */
    public DocumentQuery documentQuery = null;

    public Document document = null;

    public ArrayAdapter adapter = null;

    public ListView listView = null;

    // Google Pay
    public PaymentsClient paymentsClient;

    /**
     * This is the same list instance passed to ItemAdapter, so adding or removing here changes the
     * ListView once notifyDataSetChanged is called.
     */
    public ArrayList<OrderItem> items = new ArrayList<OrderItem>();

    /**
     * Replaced in onCreate by the document's "countryid" attribute; a value of 0 blocks adding
     * goods in onClick.
     */
    public long countryId = 643;
    public AlertDialog.Builder dialogBuilder = null;
    public AlertDialog dialog = null;
    public View dialogView = null;

    /**
     * Index into items of the row picked for deletion; -1 makes the shared yes/no dialog delete
     * the whole order instead.
     */
    public int selectedIndex = -1;

    /**
     * Sum of item summa values only; insurance and delivery are added separately into
     * document.summa.
     */
    public double total = 0;

    /**
     * Its visibility is driven only by updateGooglePay, and it is made clickable again on every
     * onActivityResult.
     */
    public View googlePayButton;

    /**
     * Loads the order, fills the list, configures which controls are visible for the current
     * status, restores address, phone and insurance, and starts the Google Pay availability check.
     * The order matters: items must be filled before updateTotals, and the checkbox state must be
     * set before its listener is attached.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);

        recipeDatabase = new RecipeDatabase(this, true);
        documentQuery = new DocumentQuery(recipeDatabase, "document.order");

        // With no "link" extra, loadDocument(0, 0) is used; otherwise the extra carries two
        // numbers.
        String link = this.getIntent().getStringExtra("link");

        if (link == null) {

            document = documentQuery.loadDocument(0, 0);

        } else {

            // The link must look like "12:34", which loads document (12, 34); if there is no colon
            // or a part is not a number, split or parseLong throws and the screen fails to start.
            String[] arr = link.split("\\:");

            document = documentQuery.loadDocument(Long.parseLong(arr[0]), Long.parseLong(arr[1]));

        }

        listView = (ListView) findViewById(R.id.listViewObject);

        // Fill the list box
        View header = getLayoutInflater().inflate(R.layout.activity_order_header, null);
        // Header and footer are added before setAdapter, and the header shifts adapter positions,
        // which onItemLongClick compensates for.
        listView.addHeaderView(header);

        View footer = getLayoutInflater().inflate(R.layout.activity_order_footer, null);
        listView.addFooterView(footer);

        // Title and null layouts are passed too, but every item built in this class is of kind
        // "SUBS".
        adapter = new ItemAdapter(OrderActivity.this, R.layout.listelement_object_title, R.layout.listelement_object, R.layout.listelement_object_null, items);
        listView.setAdapter(adapter);

        ((TextView) findViewById(R.id.textView1)).setText(getString(R.string.order) + " " + document.describe(recipeDatabase.getLongProperty("PROP_CURRENT_CLOUD_ID")));
        ((TextView) findViewById(R.id.textViewSeller)).setPaintFlags(((TextView) findViewById(R.id.textViewSeller)).getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        ((TextView) findViewById(R.id.buttonAddMainComponent)).setOnClickListener(this);
        ((TextView) findViewById(R.id.buttonSend)).setOnClickListener(this);
        ((TextView) findViewById(R.id.buttonAccept)).setOnClickListener(this);
        ((TextView) findViewById(R.id.buttonNoAccept)).setOnClickListener(this);
        ((TextView) findViewById(R.id.buttonReceived)).setOnClickListener(this);
        ((TextView) findViewById(R.id.buttonDelete)).setOnClickListener(this);
        ((TextView) findViewById(R.id.buttonLost)).setOnClickListener(this);
        ((TextView) findViewById(R.id.textViewSeller)).setOnClickListener(this);

        // Each goods row becomes one OrderItem that keeps the row's rowNumber, so a later delete
        // can find the matching table row.
        ArrayList<TableRow> goodsRows = document.getOrCreateTablePart("goods").rows;

        for (TableRow row : goodsRows) {

            Seller seller = recipeDatabase.getSeller(row.getLongValue("sellerid"));
            long type = row.getLongValue("substype");
            long id = row.getLongValue("subsid");

            NamedItem subs = null;

            // substype 1, 2 and 3 pick the lookup table for the substance id; a row with any other
            // type is skipped, so items can hold fewer entries than the table part.
            if (type == 1)
                subs = recipeDatabase.findMainSubstance((int)id);
            else if (type == 2)
                subs = recipeDatabase.findReactionSubstance((int)id);
            else if (type == 3)
                subs = recipeDatabase.findAdditiveSubstance((int)id);
            else
                continue;

            OrderItem item = new OrderItem(row.rowNumber, subs, seller, row.getLongValue("unitid"), recipeDatabase.getUnitName(row.getLongValue("unitid")), row.getDoubleValue("packing"), row.getLongValue("quantity"), row.getDoubleValue("price"), row.getDoubleValue("summa"));
            items.add(item);
        }

        adapter.notifyDataSetChanged();

        // Setting up the UI
        Seller seller = recipeDatabase.getSeller(document.sellerId);

        // Valid delivery types depend on the seller's list and the order country; with no seller
        // an empty string is parsed.
        ArrayList<RecipeDatabase.DeliveryType> validTypes = recipeDatabase.parseDeliveryTypes(seller == null ? "" : seller.deliveryTypes, document.getLongAttribute("countryid"));
        boolean multiple = false;
        if (validTypes.size() > 1)
            multiple = true;

        // Status 0 is the only editable state: the chooser buttons and list listeners are wired
        // only here. For every other status the choosers are hidden and insurance is locked.
        if (document.status == 0) {
            ((LinearLayout) findViewById(R.id.ll1)).setVisibility(View.GONE);   // Block of buttons - not shown
            (findViewById(R.id.buttonChooseAddr)).setOnClickListener(this);
            (findViewById(R.id.buttonChooseMyPhone)).setOnClickListener(this);
            listView.setOnItemClickListener(this);
            listView.setOnItemLongClickListener(this);
            if (multiple) {
                (findViewById(R.id.buttonChooseDelivery)).setOnClickListener(this);
            }
        } else {
            ((LinearLayout) findViewById(R.id.ll1)).setVisibility(View.VISIBLE);   // Block of buttons shown
            (findViewById(R.id.buttonChooseDelivery)).setVisibility(View.GONE);
            (findViewById(R.id.buttonChooseAddr)).setVisibility(View.GONE);
            (findViewById(R.id.buttonChooseMyPhone)).setVisibility(View.GONE);
            (findViewById(R.id.checkBoxInsurance)).setEnabled(false);
        }

        boolean buttonsBlock = false;
        // Except for the status 0 test, only the low seven bits of the status are compared, so for
        // example 130 & 127 = 2 takes the same branch as 2. Any status not listed hides the whole
        // button area.
        if (document.status == 0) {
            ((TextView) findViewById(R.id.buttonAccept)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.buttonNoAccept)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.buttonSend)).setVisibility(View.VISIBLE);
            buttonsBlock = true;
        } else if ((document.status & 127) == 2) {
            ((TextView) findViewById(R.id.buttonAccept)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.buttonNoAccept)).setVisibility(View.GONE);

            buttonsBlock = true;
            ((TextView) findViewById(R.id.buttonSend)).setVisibility(View.GONE);
        } else if ((document.status & 127) == 7) {
            ((TextView) findViewById(R.id.buttonAccept)).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.buttonNoAccept)).setVisibility(View.GONE);

            buttonsBlock = true;
            ((TextView) findViewById(R.id.buttonSend)).setVisibility(View.GONE);
        } else if ((document.status & 127) == 9) {
            ((TextView) findViewById(R.id.buttonAccept)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.buttonNoAccept)).setVisibility(View.VISIBLE);

            buttonsBlock = true;
            ((TextView) findViewById(R.id.buttonSend)).setVisibility(View.GONE);
        } else if ((document.status & 127) == 4) {

            (findViewById(R.id.buttonAccept)).setVisibility(View.GONE);
            (findViewById(R.id.buttonNoAccept)).setVisibility(View.GONE);

            ((TextView) findViewById(R.id.buttonSend)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.buttonReceived)).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.buttonLost)).setVisibility(View.VISIBLE);

            ((TextView) findViewById(R.id.buttonDelete)).setVisibility(View.GONE);
        } else {
            ((ConstraintLayout) findViewById(R.id.clButtons)).setVisibility(View.GONE);
        }

        // Statuses 0, 2, 7 and 9 share this tail: Received and Lost are hidden and Delete is
        // shown. Status 4 skips it and keeps its own set.
        if (buttonsBlock) {
            (findViewById(R.id.buttonReceived)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.buttonLost)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.buttonDelete)).setVisibility(View.VISIBLE);
        }

        // With at most one valid delivery type there is nothing to choose. An empty deliverytype
        // is then preset to that single type; if the list is empty, get(0) throws and the
        // attribute stays empty.
        if (!multiple) {
            // Delivery type section should not be visible
            (findViewById(R.id.clDelivery)).setVisibility(View.GONE);

            if (document.getStringAttribute("deliverytype").length() == 0) {
                try {
                    document.setStringAttribute("deliverytype", validTypes.get(0).content);
                } catch (Exception e) {
                }
            }
        }

        // "addr" holds ';'-separated key/value records; only a record whose unnamed key equals
        // "ADDR" is shown as "INDEX, TEXT". With no break, the last such record wins.
        String addrStr = document.getStringAttribute("addr");
        if (addrStr.length() > 0) {
            String[] relations = addrStr.split("\\;");

            for (String relation : relations) {
                ArrayList<RecipeDatabase.KeyValue> fields = RecipeDatabase.parseKeyValues(relation);

                if (RecipeDatabase.getValue(fields, "").equals("ADDR")) {
                    ((TextView) findViewById(R.id.textViewAddrText)).setText(RecipeDatabase.getValue(fields, "INDEX") + ", " + RecipeDatabase.getValue(fields, "TEXT"));
                }
            }
        }

        // "phone" uses the same record format, but here the loop stops at the first record marked
        // "PHONE".
        String phone = document.getStringAttribute("phone");
        if (phone.length() > 0) {
            String[] relations = phone.split("\\;");

            for (String relation : relations) {
                ArrayList<RecipeDatabase.KeyValue> fields = RecipeDatabase.parseKeyValues(relation);

                if (RecipeDatabase.getValue(fields, "").equals("PHONE")) {
                    ((TextView) findViewById(R.id.textViewMyPhoneText)).setText(RecipeDatabase.getValue(fields, "TEXT"));
                    break;
                }
            }
        }

        // The checkbox label shows the seller's percentage. It is checked from the saved
        // "insurance" attribute so that a reopened order keeps its choice.
        if (seller == null || seller.insurance == 0) {
            (findViewById(R.id.checkBoxInsurance)).setVisibility(View.GONE);
        } else {
            (findViewById(R.id.checkBoxInsurance)).setVisibility(View.VISIBLE);
            ((CheckBox) findViewById(R.id.checkBoxInsurance)).setText(String.valueOf(seller.insurance) + " % " + getString(R.string.insurance));
            // This setChecked runs before the checkbox listener is attached further down, so it
            // does not fire updateTotals; totals are computed explicitly right after.
            if (document.getLongAttribute("insurance") > 0) {
                ((CheckBox) findViewById(R.id.checkBoxInsurance)).setChecked(true);
             }
        }

        // Must follow both the item loop and the checkbox restore, because it reads both to
        // compute document.summa.
        updateTotals();

        // countryId is taken from the document only after the delivery-type check above, which
        // reads the attribute directly.
        countryId = document.getLongAttribute("countryid");
        ((TextView) findViewById(R.id.textViewCountry)).setText(recipeDatabase.getCountryName(countryId));

        updateDeliveryViews();

        seller = recipeDatabase.getSeller(document.sellerId);

        // Fill in information about the seller
        if (seller == null) {
            ((TextView) findViewById(R.id.textViewSeller)).setText("");
            ((TextView) findViewById(R.id.textViewPhone)).setText("-");
        } else {
            ((TextView) findViewById(R.id.textViewSeller)).setText(seller.name);
            ((TextView) findViewById(R.id.textViewPhone)).setText(seller.phone);
        }

        // Delete confirmation dialog
        dialogBuilder = new AlertDialog.Builder(this);
        // One dialog view and one dialog are shared by single-row delete and whole-order delete;
        // only the title text and selectedIndex differ.
        dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_yesno, null);
        dialogBuilder.setView(dialogView);

        dialogBuilder.setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        // The Yes button does not delete directly; it posts a message with sender
                        // 4, and the handler reads selectedIndex to decide what to delete.
                        Bundle bundle = new Bundle();
                        bundle.putInt("sender", 4);
                        Message message = handler.obtainMessage();
                        message.setData(bundle);
                        handler.sendMessage(message);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        // The dialog is built once, here, and reused by every later show().
        dialog = dialogBuilder.create();

        ((CheckBox) findViewById(R.id.checkBoxInsurance)).setOnCheckedChangeListener(this);

        // Track number and delivery info are shown only when non-empty; otherwise the views are
        // cleared.
        String trackNumber = document.getStringAttribute("tracknumber");
        Log.d("DBX","TN: " + trackNumber);
        if (trackNumber.length() > 0)
            ((TextView) findViewById(R.id.textViewTrackNumber)).setText(getString(R.string.trackNumber) + " " + trackNumber);
        else ((TextView) findViewById(R.id.textViewTrackNumber)).setText("");

        String info = document.getStringAttribute("deliveryinfo");
        if (info.length() > 0)
            ((TextView) findViewById(R.id.textViewDeliveryInfo)).setText(info);
        else ((TextView) findViewById(R.id.textViewDeliveryInfo)).setText("");

        // GOOGLE PAY
        // Setup Google Pay API support
        googlePayButton = findViewById(R.id.googlePayButton);
        // The button's listener is set here, but updateGooglePay decides whether it is visible.
        googlePayButton.setOnClickListener(this);

        // Uses the production Wallet environment, so payments made through this client are live.
        Wallet.WalletOptions walletOptions =
                new Wallet.WalletOptions.Builder()
                        .setEnvironment(WalletConstants.ENVIRONMENT_PRODUCTION)
                        .build();
        paymentsClient =
                Wallet.getPaymentsClient(this, walletOptions);

        // Check whether Google Pay is available
        JSONObject isReadyToPayJson = null;
        // The availability request is the factory's base request plus the card method. If JSON
        // building fails, the check is skipped and updateGooglePay is not called from here.
        try {
            isReadyToPayJson = PaymentRequestFactory.baseRequest();
            isReadyToPayJson.put(
                    "allowedPaymentMethods", new JSONArray().put(PaymentRequestFactory.cardPaymentMethod()));
        } catch (JSONException e) {
            isReadyToPayJson = null;
        }

        if (isReadyToPayJson != null) {
            IsReadyToPayRequest request = IsReadyToPayRequest.fromJson(isReadyToPayJson.toString());

            Task<Boolean> task = paymentsClient.isReadyToPay(request);
            // The listener is bound to this activity, so it is dropped if the activity stops. A
            // failed task is treated as not ready to pay.
            task.addOnCompleteListener(this,
                    new OnCompleteListener<Boolean>() {
                        @Override
                        public void onComplete(Task<Boolean> task) {
                            if (task.isSuccessful()) {
                                updateGooglePay(task.getResult());
                            } else {
                                updateGooglePay(false);
                            }
                        }
                    });
        }
    }

    /**
     * Sums the item totals, adds insurance only when the seller offers it and the box is checked,
     * then adds the stored delivery sum. It writes the insurance attributes and document.summa
     * back into the document. Example: goods 200, insurance 5 % gives 10, delivery 15, so summa is
     * 225.
     */
    public void updateTotals() {

        total = 0;

        for (OrderItem item : items)
            total += item.summa;

        ((TextView) findViewById(R.id.textViewTotal)).setText(RecipeDatabase.formatPrice(total));

        // Calculate the insurance and update the order total
        double insuranceSumma = 0;
        // The checkbox state is the source of truth: unchecking it resets the stored insurance to
        // 0 on the next call.
        Seller seller = recipeDatabase.getSeller(document.sellerId);
        if (seller != null && seller.insurance > 0 && ((CheckBox) findViewById(R.id.checkBoxInsurance)).isChecked()) {
            insuranceSumma = total * seller.insurance / 100;

            document.setLongAttribute("insurance", seller.insurance);
            document.setDoubleAttribute("insurancesumma", insuranceSumma);
        } else {
            document.setLongAttribute("insurance", 0);
            document.setLongAttribute("insurancesumma", 0);
        }
        ((TextView) findViewById(R.id.textViewInsurance)).setText(insuranceSumma == 0 ? "-" : RecipeDatabase.formatPrice(insuranceSumma));

        // The delivery sum is only read here, never computed. A value of 0 is shown as not defined
        // but still adds nothing to the total.
        double deliverySumma = document.getDoubleAttribute("deliverysumma");
        ((TextView) findViewById(R.id.textViewDeliverySumma)).setText(deliverySumma == 0 ? getString(R.string.notDefined) : RecipeDatabase.formatPrice(deliverySumma));

        // This is the amount later sent to Google Pay and to the payment gateway, so it must be
        // recomputed after any change to items or insurance.
        document.summa = total + insuranceSumma + deliverySumma;
        ((TextView) findViewById(R.id.textViewAll)).setText(RecipeDatabase.formatPrice(document.summa));
    }

    /**
     * Shows the chosen delivery text. It hides the address block for types 0 and 1, and hides
     * insurance for type 1 or when the seller has no insurance.
     */
    public final void updateDeliveryViews() {

        RecipeDatabase.DeliveryType deliveryType = recipeDatabase.parseDeliveryType(document);

        ((TextView) findViewById(R.id.textViewDeliveryText)).setText(deliveryType.text);

        // Show part of the document that describes the Delivery address
        if (deliveryType.type == 0 || deliveryType.type == 1)
            (findViewById(R.id.clAddr)).setVisibility(View.GONE);
        else
            (findViewById(R.id.clAddr)).setVisibility(View.VISIBLE);

        Seller seller = recipeDatabase.getSeller(document.sellerId);
        double insurance = 0;
        if (seller != null) {
            insurance = seller.insurance;
        }

        // This can hide the insurance checkbox after onCreate made it visible, so it must run
        // after the insurance setup.
        if (deliveryType.type == 1 || insurance == 0)
            (findViewById(R.id.checkBoxInsurance)).setVisibility(View.GONE);
        else (findViewById(R.id.checkBoxInsurance)).setVisibility(View.VISIBLE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    /**
     * Saves with status -1, which keeps the current status, so edits made on this screen are
     * passed to saveWithStatus before leaving.
     */
    @Override
    public void onBackPressed() {

        saveStatus(-1);

        super.onBackPressed();
    }

    /**
     * Long-press on a goods row prepares a single-row delete. Header and footer positions fall
     * outside items and return true without showing the dialog.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        // Adapter positions include the header, so with one header, position 3 maps to items index
        // 2.
        int index = position - listView.getHeaderViewsCount();
        if (index < 0 || index >= items.size())
            return true;

        OrderItem item = items.get(index);

        if (item == null)
            return false;

        // Stored for the handler, which reads it after the user confirms.
        selectedIndex = position - listView.getHeaderViewsCount();

        ((TextView) dialogView.findViewById(R.id.textViewTitle)).setText(R.string.sDelThisPosition);

        dialog.show();

        return false;
    }

    /**
     * Each branch compares the clicked view's id with one of the wired views. Several branches
     * change the status and then finish the screen, while the chooser branches open selector
     * screens whose results come back in onActivityResult.
     */
    @Override
    public void onClick(View view) {

        if (view.getId() == findViewById(R.id.buttonAddMainComponent).getId()) {

            // Adding goods needs a country because the selector is given countryId to filter what
            // it offers.
            if (countryId == 0) {
                Toast.makeText(this, R.string.needCounty, Toast.LENGTH_SHORT).show();
                return;
            }

            Intent intent = new Intent(OrderActivity.this, SelectorSubsActivity.class);
            intent.putExtra("currentobjectname", "maincomponents");
            intent.putExtra("currentcountryid", countryId);
            // Request code 1 is handled in onActivityResult by appending a new goods row.
            startActivityForResult(intent, 1);

        } else if (view.getId() == findViewById(R.id.buttonSend).getId()) {

            // Send checks, in order: the seller has delivery types, one is chosen, a phone is set,
            // and an address is set unless the delivery type is 1. Only the first failing check
            // shows its message.
            Seller seller = recipeDatabase.getSeller(document.sellerId);

            ArrayList<RecipeDatabase.DeliveryType> validTypes = recipeDatabase.parseDeliveryTypes(seller == null ? "" : seller.deliveryTypes, document.getLongAttribute("countryid"));
            RecipeDatabase.DeliveryType deliveryType = recipeDatabase.parseDeliveryType(document);

            if (validTypes.size() == 0)
                Toast.makeText(this, R.string.noDeliveryType, Toast.LENGTH_LONG).show();
            else if (deliveryType.id == 0)
                Toast.makeText(this, R.string.needDeliveryType, Toast.LENGTH_LONG).show();
            else if (document.getStringAttribute("phone").trim().length() == 0)
                Toast.makeText(this, R.string.needMyPhone, Toast.LENGTH_LONG).show();
            else if (deliveryType.type != 1 && document.getStringAttribute("addr").trim().length() == 0)
                Toast.makeText(this, R.string.noChooseAddr, Toast.LENGTH_LONG).show();
            else {

                // An order with no goods rows is not sent; otherwise it is saved with status 2 and
                // the screen closes.
                TablePart tablePart = document.getOrCreateTablePart("goods");
                if (tablePart.rows.size() == 0) {

                    Toast.makeText(this, R.string.sendNo, Toast.LENGTH_SHORT).show();

                } else {

                    saveStatus(2);

                    Toast.makeText(this, R.string.sendOK, Toast.LENGTH_SHORT).show();

                    finish();
                }
            }

        } else if (view.getId() == findViewById(R.id.buttonAccept).getId()) {

            // The Accept, Not accept, Received and Lost buttons each save a fixed status (8, 7, 5
            // and 11) and close the screen.
            saveStatus(8);

            finish();

        } else if (view.getId() == findViewById(R.id.buttonNoAccept).getId()) {

            saveStatus(7);

            finish();

        } else if (view.getId() == findViewById(R.id.buttonReceived).getId()) {

            saveStatus(5);

            finish();

        } else if (view.getId() == findViewById(R.id.buttonLost).getId()) {

            saveStatus(11);

            finish();

        } else if (view.getId() == findViewById(R.id.buttonDelete).getId()) {

            // -1 tells the handler to delete the whole order rather than a row.
            selectedIndex = -1;

            ((TextView) (dialogView).findViewById(R.id.textViewTitle)).setText(R.string.sureDelOrder);

            dialog.show();

        } else if (view.getId() == findViewById(R.id.buttonChooseAddr).getId()) {

            Intent intent = new Intent(OrderActivity.this, SelectorAddrActivity.class);
            intent.putExtra("addr", document.getStringAttribute("addr"));
            // Request code 4 returns both the raw "addr" records and a display text.
            startActivityForResult(intent, 4);

        } else if (view.getId() == findViewById(R.id.buttonChooseDelivery).getId()) {

            // The delivery chooser opens only when a seller exists, and gets the seller's raw
            // delivery type list.
            Seller seller = recipeDatabase.getSeller(document.sellerId);

            if (seller != null) {
                Intent intent = new Intent(OrderActivity.this, SelectorDeliveryTypeActivity.class);
                intent.putExtra("validtypes", seller.deliveryTypes);
                startActivityForResult(intent, 3);
            }

        } else if (view.getId() == findViewById(R.id.buttonChooseMyPhone).getId()) {

            Intent intent = new Intent(OrderActivity.this, SelectorPhoneActivity.class);
            intent.putExtra("phone", document.getStringAttribute("phone"));
            startActivityForResult(intent, 5);

        } else if (view.getId() == findViewById(R.id.textViewSeller).getId()) {

            Intent intent = new Intent(OrderActivity.this, SellerInfoActivity.class);
            intent.putExtra("sellerid", document.sellerId);
            // Every PRICE object matching the seller and any item's substance overwrites the
            // "priceid" extra, so the last match in iteration order is the one passed on.
            for (DbObject price : recipeDatabase.loadObjects("PRICE"))
                for (OrderItem item : items)
                    if (price.getLong("SELLERID") == document.sellerId && price.getLong("SUBSTYPE") == item.subs.type && price.getLong("SUBSID") == item.subs.id)
                        intent.putExtra("priceid", price.id);
            startActivity(intent);

        } else if(view.getId() == googlePayButton.getId()) {

            Log.d("DBX","Click on google pay");

            try {
                // The order total is scaled by PaymentRequestFactory.HUNDRED and rounded to a
                // whole number for the payment request. If the factory returns null, the click
                // does nothing.
                JSONObject paymentDataRequestJson = PaymentRequestFactory.paymentDataRequest(Math.round(document.summa * PaymentRequestFactory.HUNDRED.longValue()));
                if (paymentDataRequestJson == null) {
                    return;
                }
                PaymentDataRequest request =
                        PaymentDataRequest.fromJson(paymentDataRequestJson.toString());

                // The request is logged before the payment sheet opens. Its result arrives in
                // onActivityResult with request code 991.
                recipeDatabase.writeLog("GPAY","REQUEST: " + paymentDataRequestJson.toString());

                // Since loadPaymentData may show the UI asking the user to select a payment method, we use
                // AutoResolveHelper to wait for the user interacting with it. Once completed,
                // onActivityResult will be called with the result.
                AutoResolveHelper.resolveTask(
                        paymentsClient.loadPaymentData(request), OrderActivity.this, 991);
            } catch (Exception e) {
                // Any exception while building or launching the payment request is rethrown as an
                // unchecked RuntimeException.
                throw new RuntimeException("The price cannot be deserialized from the JSON object.");
            }
        }
    }

    /**
     * Toggling insurance only recomputes totals; updateTotals reads the checkbox itself.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean checked) {

        updateTotals();


    }

    /**
     * Handles returns from the selector screens and from Google Pay. Each branch ignores a result
     * that is not RESULT_OK or that carries no intent, except the Google Pay branch, which
     * switches on the result code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

        // Runs for every request code before any branch.
        googlePayButton.setClickable(true);

        // The selector returns substance type and id, seller, unit, packing, price and quantity
        // for one new goods line.
        if (requestCode == 1) {   // Returning from choose Main Component
            if (resultCode != RESULT_OK || intent == null) {
                return;
            }

            long type = intent.getLongExtra("substype", 0);
            int id = intent.getIntExtra("subsid", 0);
            long sellerId = intent.getLongExtra("sellerid", 0);

            NamedItem subs = null;
            if (type == 1)
                subs = recipeDatabase.findMainSubstance(id);
            else if (type == 2)
                subs = recipeDatabase.findReactionSubstance(id);
            else if (type == 3)
                subs = recipeDatabase.findAdditiveSubstance(id);

            long unitId = intent.getLongExtra("unit", 0);
            double packing = intent.getDoubleExtra("packing", 0);
            double price = intent.getDoubleExtra("price", 0);
            String unitName = recipeDatabase.getUnitName(unitId);

            long quantity = intent.getLongExtra("quantity", 0);
            // A missing or zero quantity becomes 1, so each added line counts at least one pack.
            if (quantity < 1)
                quantity = 1;

            // Example: quantity 3, packing 0.5, price 120 gives summa 180.
            double summa = quantity * packing * price;

            TablePart goodsTablePart = document.getOrCreateTablePart("goods");

            // The new table row and the new OrderItem share rowNumber, which is how the delete
            // handler later finds the row to remove.
            TableRow row = goodsTablePart.addRow();
            row.setLongValue("substype", subs.type);
            row.setLongValue("subsid", subs.id);
            row.setLongValue("sellerid", sellerId);
            row.setLongValue("unitid", unitId);
            row.setDoubleValue("packing", packing);
            row.setLongValue("quantity", quantity);
            row.setDoubleValue("price", price);
            row.setDoubleValue("summa", summa);

            // The item list is refreshed here, but updateTotals is not called from this branch.
            items.add(new OrderItem(row.rowNumber, subs, recipeDatabase.getSeller(sellerId), unitId, unitName, packing, quantity, price, summa));

            adapter.notifyDataSetChanged();

        } else if (requestCode == 3) {   // Returning from choose type of delivery

            if (resultCode != RESULT_OK || intent == null) {
                return;
            }

            // Only the stored deliverytype changes here; updateDeliveryViews then recomputes which
            // sections are shown.
            document.setStringAttribute("deliverytype", intent.getStringExtra("deliverytype"));

            updateDeliveryViews();

        } else if (requestCode == 4) {  // Return from Address Selection

            if (resultCode != RESULT_OK || intent == null) {
                return;
            }

            // The raw records go into the document and the display text into the view, mirroring
            // how onCreate rebuilds the same text.
            document.setStringAttribute("addr", intent.getStringExtra("addr"));
            ((TextView) findViewById(R.id.textViewAddrText)).setText(intent.getStringExtra("addrtext"));

        } else if (requestCode == 5) {  // Return from Phone number selection

            if (resultCode != RESULT_OK || intent == null) {
                return;
            }

            document.setStringAttribute("phone", intent.getStringExtra("phone"));
            ((TextView) findViewById(R.id.textViewMyPhoneText)).setText(intent.getStringExtra("phonetext"));

        } else if (requestCode == 991) {   // Google Pay return code

            // RESULT_OK carries payment data, RESULT_CANCELED needs nothing, and RESULT_ERROR only
            // logs the status code.
            switch (resultCode) {

                case Activity.RESULT_OK:
                    PaymentData paymentData = PaymentData.getFromIntent(intent);

                    String paymentInfo = paymentData.toJson();
                    if (paymentInfo != null) {
                        try {
                            JSONObject paymentMethodData;

                            // Reads paymentMethodData.tokenizationData; its type and token decide
                            // whether a gateway call is made.
                            paymentMethodData = new JSONObject(paymentInfo).getJSONObject("paymentMethodData");

                            JSONObject tokenizationData = paymentMethodData.getJSONObject("tokenizationData");
                            String tokenizationType = tokenizationData.getString("type");
                            String token = tokenizationData.getString("token");

                            // If the gateway is set to "example", no tokenization was performed.
                            if ("PAYMENT_GATEWAY".equals(tokenizationType) && "examplePaymentMethodToken".equals(token)) {

                                // Shown only for the exact pair of a gateway type and the example
                                // token; processing then continues with the checks below.
                                new AlertDialog.Builder(this)
                                        .setTitle("Warning")
                                        .setMessage("Это тестовый платежный шлюз. Необходимо заменить его на действующий.")
                                        .setPositiveButton("OK", null)
                                        .create()
                                        .show();
                            }

                            JSONObject info = paymentMethodData.getJSONObject("info");

                            // Only a PAYMENT_GATEWAY result with a non-empty token is sent on; any
                            // other type or an empty token only shows a message.
                            if (tokenizationType.equals("PAYMENT_GATEWAY")) {

                                if (token.length() != 0) {

                                    // The token is kept on the document before the gateway call,
                                    // so it stays there even if the gateway later rejects it.
                                    document.setStringAttribute("token", token);

                                    // Register the payment at the bank gateway
                                    JSONObject jsAut = new JSONObject();
                                    try {
                                        jsAut.put("merchant", "MERCHANT_ID");

                                        // The order number joins the current cloud id and document
                                        // id with a colon, for example cloud id 5 and document 42
                                        // give "5:42".
                                        jsAut.put("orderNumber", recipeDatabase.getLongProperty("PROP_CURRENT_CLOUD_ID") + ":" + document.id);

                                        jsAut.put("preAuth", false);

                                        // Uses the same rounding as the Google Pay request, so
                                        // both carry the same amount.
                                        long tranSumma = Math.round(document.summa * PaymentRequestFactory.HUNDRED.longValue());
                                        // The gateway receives the token Base64-encoded on a
                                        // single line, because NO_WRAP adds no line breaks.
                                        String payToken = Base64.encodeToString(token.getBytes(), Base64.NO_WRAP);

                                        jsAut.put("paymentToken", payToken);
                                        jsAut.put("amount", tranSumma);

                                        // An email attribute takes priority; otherwise the phone
                                        // text currently shown on screen is sent.
                                        if (document.getStringAttribute("EMAIL").length() > 0)
                                                jsAut.put("email", document.getStringAttribute("EMAIL"));
                                        else jsAut.put("phone", ((TextView) findViewById(R.id.textViewMyPhoneText)).getText().toString());

                                        jsAut.put("returnUrl", "https://shop.example/site");

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    recipeDatabase.writeLog("GPAY","PAY SBER-x request: " + jsAut.optString("orderNumber"));
                                    // The request is sent with code 1; the reply comes to
                                    // onResponse, which is the only place the order is marked
                                    // paid.
                                    new HttpRequestSender(this).send("https://securepayments.sberbank.ru/payment/google/payment.do", jsAut.toString(),1);

                                } else {
                                    Toast.makeText(this, "Недействительный или тестовый токен", Toast.LENGTH_SHORT).show();
                                }

                            } else {
                                Toast.makeText(this, "Недействительный платежный шлюз или тестирование", Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            throw new RuntimeException("The selected garment cannot be parsed from the list of elements");
                        }
                    }

                    // Reached even when no gateway call was made. With paid still 0 it shows the
                    // button again.
                    updateGooglePay(true);
                    break;

                case Activity.RESULT_CANCELED:
                    // Nothing to here normally - the user simply cancelled without selecting a
                    // payment method.
                    break;

                case AutoResolveHelper.RESULT_ERROR:
                    Status status = AutoResolveHelper.getStatusFromIntent(intent);
                    Log.d("DBX", "STP: " + status.getStatusCode());
                    break;
            }
        }
    }

    /**
     * -1 is a sentinel meaning "save without changing the status"; any other value becomes the new
     * status.
     */
    public void saveStatus(final long status) {

        if (status == -1)
            document.saveWithStatus(document.status);
        else document.saveWithStatus(status);
    }

    // Handles messages from the delete confirmation dialog
    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler() {
        // Runs the delete that the dialog's Yes button posted. With selectedIndex -1 the order is
        // saved with status 6 and the screen closes; otherwise one item and its matching goods row
        // are removed and totals recomputed.
        @Override
        public void handleMessage(Message message) {
            Bundle bundle = message.getData();

            int msgSender = bundle.getInt("sender");

            if (msgSender == 4) {   // Deleting an order

                // -1 is set only by the Delete button; a long-press always sets a real index.
                if (selectedIndex == -1) {

                    document.saveWithStatus(6);
                    finish();

                } else {

                    try {
                        OrderItem item = items.get(selectedIndex);

                        if (item == null)
                            return;

                        TablePart goodsTablePart = document.getOrCreateTablePart("goods");

                        // Rows are matched by rowNumber, not by position, because items can skip
                        // rows of unknown type. The loop breaks right after removing so the
                        // iteration does not continue over the changed list.
                        long rowNumber = item.rowNumber;

                        for (TableRow row : goodsTablePart.rows) {
                            if (row.rowNumber == rowNumber) {
                                goodsTablePart.rows.remove(row);
                                break;
                            }
                        }
                        // Any exception in the row removal is swallowed, but totals are still
                        // recomputed below.
                        items.remove(item);
                        adapter.notifyDataSetChanged();

                    } catch (Exception e) {
                    }

                    // This call also rewrites the insurance attributes and document.summa for the
                    // smaller order.
                    updateTotals();
                }
            }
        }
    };

    /**
     * Chooses one of three layouts per item by its kind string. Each call inflates a new view and
     * does not reuse convertView.
     */
    public static class ItemAdapter extends ArrayAdapter<OrderItem> {

        public int titleLayout = 0;
        public int itemLayout = 0;
        public int nullLayout = 0;

        public ItemAdapter(Context context, int titleLayout, int itemLayout, int nullLayout, ArrayList<OrderItem> listItem) {
            super(context, itemLayout, listItem);

            this.titleLayout = titleLayout;
            this.itemLayout = itemLayout;
            this.nullLayout = nullLayout;
        }

        /**
         * TITLE items get a blank text, SUBS items get name, seller, packing with unit, quantity,
         * price and sum, and NULL items are inflated with no data. A missing view inside a layout
         * throws, which is swallowed, leaving the view partly filled.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            OrderItem product = getItem(position);

            View view;

            if (product.kind.equals("TITLE"))
                view = LayoutInflater.from(getContext()).inflate(titleLayout, null);
            else if (product.kind.equals("NULL"))
                view = LayoutInflater.from(getContext()).inflate(nullLayout, null);
            else
                view = LayoutInflater.from(getContext()).inflate(itemLayout, null);

            try {

                if (product.kind.equals("TITLE")) {

                    ((TextView) view.findViewById(R.id.text)).setText("");

                } else if (product.kind.equals("SUBS")) {

                    // Whole packings print without decimals: 2.0 shows as "2", while 0.5 stays
                    // "0.5".
                    String str = product.packing == (long) product.packing ?
                            String.valueOf((long) product.packing) :
                            String.valueOf(product.packing);

                    ((TextView) view.findViewById(R.id.name)).setText(product.subs.name);
                    // The seller line is left as the layout default when the item has no seller.
                    if (product.seller!=null)
                        ((TextView) view.findViewById(R.id.seller)).setText(product.seller.name);
                    ((TextView) view.findViewById(R.id.unit)).setText(str + " " + product.unitName);
                    ((TextView) view.findViewById(R.id.quantity)).setText(String.valueOf(product.quantity));
                    ((TextView) view.findViewById(R.id.price)).setText(RecipeDatabase.formatPrice(product.price));
                    ((TextView) view.findViewById(R.id.summa)).setText(RecipeDatabase.formatPrice(product.summa));
                }
            } catch (Exception e) {
            }

            return view;
        }
    }

    /**
     * One display line of the order, copied from a goods table row. rowNumber links it back to
     * that row.
     */
    public static class OrderItem {

        public long rowNumber = 0;
        public Seller seller = null;
        public NamedItem subs = null;
        public String unitName = "";
        public double packing = 0;
        public long quantity = 0;
        public double price = 0;
        public double summa = 0;

        /**
         * "NULL" from the no-argument constructor and "SUBS" from the full one; ItemAdapter picks
         * its layout from this value.
         */
        public String kind = "NULL";

        public OrderItem() {
            this.kind = "NULL";
        }

        public OrderItem(long rowNumber, NamedItem subs, Seller seller, long unitId, String unitName, double packing, long quantity, double price, double summa) {
            this.kind = "SUBS";

            this.rowNumber = rowNumber;
            this.subs = subs;
            this.seller = seller;
            this.unitName = unitName;
            this.packing = packing;
            this.quantity = quantity;
            this.price = price;
            this.summa = summa;
        }
    }

    @Override
    public void onFinish() {
    }

    public void onCancelled() {
    }

    /**
     * Parses the gateway reply. Only "success" equal to true records the paid amount, saves with
     * status 12 and refreshes the payment views. A reply without that key, or that is not JSON, is
     * only logged.
     */
    @Override
    public void onResponse(String resultData) {

        try {

            recipeDatabase.writeLog("GPAY","PAY SBER* resultData: " + resultData);

            JSONObject jsonObject = new JSONObject(resultData);

            if (jsonObject.getBoolean("success") == true) {

                recipeDatabase.writeLog("GPAY","PAY SBER setting...");

                // The paid amount is the current document.summa; updateGooglePay then sees a
                // non-zero paid value and hides the button.
                document.setDoubleAttribute("paid", document.summa);
                saveStatus(12);
                updateGooglePay(true);

                recipeDatabase.writeLog("GPAY","PAY SBER setting-OK");
            }
        } catch (JSONException e) {
            recipeDatabase.writeLog("GPAY", "PAY SBER ERR: *: " + e.getMessage());
        }
    }

    /**
     * With the PROP_ENABLE_GOOGLE_PAY property at 0 the button is always hidden. Otherwise a paid
     * order shows the paid label instead of the button, and an unpaid one shows the button only
     * when Google Pay is ready.
     */
    public final void updateGooglePay(boolean isReadyToPay) {

        Log.d("DBX","GP: " + recipeDatabase.getLongProperty("PROP_ENABLE_GOOGLE_PAY"));

        if (recipeDatabase.getLongProperty("PROP_ENABLE_GOOGLE_PAY") != 0) {
            // The early return is what keeps the paid label visible; every other path hides it at
            // the end.
            if (document.getDoubleAttribute("paid") != 0) {
                googlePayButton.setVisibility(View.GONE);
                ((TextView) findViewById(R.id.textViewPaidOK)).setVisibility(View.VISIBLE);
                return;
            }
            // The isReadyToPay flag only matters for an unpaid order with Google Pay enabled.
            if (isReadyToPay) {
                googlePayButton.setVisibility(View.VISIBLE);
            } else {
                googlePayButton.setVisibility(View.GONE);
            }
        }
        else
            googlePayButton.setVisibility(View.GONE);   // It's not allowed

        ((TextView) findViewById(R.id.textViewPaidOK)).setVisibility(View.GONE);
    }
}
