/*
 * Shows a list of substances, each followed by the sellers that price it, and lets the user pick
 * one seller offer with a packing size and quantity, which is returned to the calling activity.
 * onCreate builds the items list from the PRICE records. SelectorAdapter draws a header row for
 * each SUBS item and a detailed row for each SELLS item. A tap on a SELLS row stores it in
 * selectedItem and opens the shared packing dialog. The handler's branch for sender 1 reads that
 * dialog's radio buttons and quantity, puts the offer into the result Intent and finishes; a long
 * tap on a SELLS row opens SellerInfoActivity for its price record.
 */
package com.zalronix.soaphandmade;

import androidx.appcompat.app.AppCompatActivity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.cache.db.CancelClickListener;
import app.cache.db.DbObject;
import app.cache.db.NamedItem;
import app.cache.db.OkClickListener;
import app.cache.db.RecipeDatabase;
import app.cache.db.RecipeDatabase.Option;
import app.cache.db.RecipeDatabase.Seller;

import app.text.StringUtil;

import java.util.ArrayList;

public class SelectorSubsActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    public RecipeDatabase dbHelper=null;
    //Список для модального режима отбора субстанций
    public String currentObjectName="";
    /**
     * Wraps the same items list object, so the rows appended later in onCreate are the ones it
     * draws.
     */
    public ArrayAdapter adapter=null;
    public ListView listView=null;
    /**
     * Flat list of SUBS header items and SELLS offer items in display order; a list position minus
     * the header view count gives the index into it.
     */
    public ArrayList<SelectorItem> items= new ArrayList<>();

    /**
     * Handles confirmation of the packing dialog: only sender 1 is acted on, and only when the
     * selected item is a SELLS offer; any other sender or a null selection does nothing.
     */
    public Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg){
            Bundle data = msg.getData();
            int sender = data.getInt("sender");

            if(sender == 1){
                String quantityText=packingDialog.quantityInput.getText().toString();
                // An empty quantity field counts as 1, so the user can confirm without typing.
                if(quantityText.length()==0) quantityText="1";
                if(selectedItem==null) return;
                if(selectedItem.kind.equals("SELLS")){
                    // The checked radio button becomes 1, 2 or 3; 0 means none is checked, and
                    // that case is rejected below.
                    int packingOption=0;
                    if(packingDialog.option1.isChecked()) packingOption=1;
                    else if(packingDialog.option2.isChecked()) packingOption=2;
                    else if(packingDialog.option3.isChecked()) packingOption=3;
                    // With no option checked, a toast is shown and the activity stays open so the
                    // user can choose again.
                    if(packingOption==0){
                        Toast.makeText(SelectorSubsActivity.this, "Необходимо выбрать фасовку и количество", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    ArrayList<Double> packing=dbHelper.parseDoubleList(selectedItem.priceRecord.getString("PACKING"));
                    Intent result = new Intent();
                    result.putExtra("substype", (long) selectedItem.product.type);
                    result.putExtra("subsid", (int) selectedItem.product.id);
                    result.putExtra("sellerid", selectedItem.seller.id);
                    result.putExtra("unit", selectedItem.unit.id);
                    result.putExtra("price", selectedItem.priceRecord.getDouble("PRICE"));
                    // The option number is 1-based and the PACKING list is 0-based: with option 2
                    // checked and PACKING parsed to 0.5, 1, 5, the packing sent back is 1.0.
                    result.putExtra("packing", packing.get(packingOption-1));
                    result.putExtra("quantity", Long.parseLong(quantityText));
                    // RESULT_OK plus finish hands the offer's substance type and id, seller, unit,
                    // price, packing and quantity back to the activity that started this one.
                    setResult(RESULT_OK, result);
                    finish();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_selector_subs);

        listView = (ListView) findViewById(R.id.listViewSelector);

        //Создаем и присоединяем заголовок списка
        View headerView = getLayoutInflater().inflate(R.layout.activity_selector_subs_header, null);
        // The header takes list position 0, so both click handlers subtract getHeaderViewsCount()
        // before indexing items.
        listView.addHeaderView(headerView);

        //Заранее создаем адаптер для списка
        adapter = new SelectorAdapter(this, R.layout.listelement_selector_subs_seller, R.layout.listelement_selector_subs, R.layout.listelement_selector_subs_null, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        dbHelper = new RecipeDatabase(this, true);

        // Selects which list to build: only "maincomponents" fills items, and any other value
        // leaves the list empty. A missing extra makes the equals call below throw inside the try,
        // so the error is logged and the list also stays empty.
        currentObjectName=getIntent().getStringExtra("currentobjectname");
        long currentCountryId=getIntent().getLongExtra("currentcountryid", 0);

        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.dialog_packing, null);
        // The packing dialog is built once here and reused for every tap; onItemClick resets its
        // radio group and quantity before each show.
        packingDialog.dialogBuilder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        packingDialog.dialogBuilder.setView(dialogView);
        packingDialog.sizeGroup = dialogView.findViewById(R.id.radioGroup);
        packingDialog.option1 = dialogView.findViewById(R.id.radioButton1);
        packingDialog.option2 = dialogView.findViewById(R.id.radioButton2);
        packingDialog.option3 = dialogView.findViewById(R.id.radioButton3);
        packingDialog.quantityInput = dialogView.findViewById(R.id.editTextDialogQuantityInput);
        packingDialog.quantityInput.setFilters(new InputFilter[]{ new RecipeActivity.DecimalInputFilter(5) });
        // Not cancelable, so the dialog closes only through its OK or Cancel button, whose
        // listeners are bound to this activity.
        packingDialog.dialogBuilder.setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.OK), new OkClickListener(this))
                .setNegativeButton(getResources().getString(R.string.cancel), new CancelClickListener(this));
        packingDialog.dialog = packingDialog.dialogBuilder.create();

        try {
            //items должен быть пустым
            if(currentObjectName.equals("maincomponents")){
                // Holds the substance id of the previous PRICE record, and a SUBS header is
                // inserted only when that id changes. Each substance therefore gets a single
                // header only if its records come one after another. Because the value starts at
                // 0, a first substance whose id is 0 gets no header.
                long oldSubsId=0;
                for(DbObject priceRecord : dbHelper.loadObjects("PRICE")){
                    Seller seller=dbHelper.getSeller(priceRecord.getLong("SELLERID"));
                    NamedItem subs=dbHelper.findComponent(priceRecord.getLong("SUBSTYPE"), priceRecord.getLong("SUBSID"));
                    // Example: records (A, seller 1), (A, seller 2), (B, seller 1) give SUBS A,
                    // SELLS A/1, SELLS A/2, SUBS B, SELLS B/1.
                    if(oldSubsId!=subs.id){
                        //Первое и каждое последующее изменение ключа субстанции
                        SelectorItem subsItem=new SelectorItem("SUBS", priceRecord);
                        subsItem.seller=seller;
                        subsItem.product=subs;
                        subsItem.unit=new Option(priceRecord.getLong("UNIT"), dbHelper.getUnitName(priceRecord.getLong("UNIT")));
                        subsItem.priceText=RecipeDatabase.formatPrice(priceRecord.getDouble("PRICE"));

                        oldSubsId=subs.id;
                        items.add(subsItem);
                    }
                    // Every PRICE record yields one SELLS row, with its PACKING text formatted in
                    // the record's unit for display.
                    SelectorItem sellerItem=new SelectorItem("SELLS", priceRecord, dbHelper.formatQuantities(priceRecord.getString("PACKING"), priceRecord.getLong("UNIT")));
                    sellerItem.seller=seller;
                    sellerItem.product=subs;
                    sellerItem.unit=new Option(priceRecord.getLong("UNIT"), dbHelper.getUnitName(priceRecord.getLong("UNIT")));
                    sellerItem.priceText=RecipeDatabase.formatPrice(priceRecord.getDouble("PRICE"));
                    items.add(sellerItem);
                }
            }
        } catch (Exception e) {
            // A failure stops the build at that record and is logged; rows already added stay in
            // the list.
            StringUtil.logError(e, StringUtil.newBuilder("SxERR: "), "DBX");
        }

        ConstraintLayout cl=findViewById(R.id.constraintLayout);
        cl.setVisibility(View.GONE);
        TextView buttonSelect = (TextView) findViewById(R.id.buttonSelect);
        buttonSelect.setOnClickListener(this);

    }
    /**
     * Receives clicks on buttonSelect and does nothing with them; a choice is made only through
     * list taps and the packing dialog.
     */
    @Override
    public void onClick(View v) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
            case (R.id.listViewSelector):
                // Example: with one header, a tap at position 3 selects items[2], while a tap on
                // the header gives -1 and is ignored.
                position-=listView.getHeaderViewsCount();
                if(position<0) return;

                //Вызываем диалоговое окно для выбора фасовки продукта
                selectedItem=items.get(position);
                // Only SELLS offers open the dialog; a tapped SUBS header still becomes
                // selectedItem, but nothing else happens.
                if(!selectedItem.kind.equals("SELLS")) return;

                // Clearing the check and setting the quantity to 1 drops whatever the previous
                // offer left in the shared dialog.
                packingDialog.sizeGroup.clearCheck();
                packingDialog.quantityInput.setText("1");

                ArrayList<Double> amountsList=dbHelper.parseDoubleList(selectedItem.priceRecord.getString("PACKING"));

                // The group is made visible first because the single-packing case below hides it,
                // and the dialog is shared across taps.
                packingDialog.sizeGroup.setVisibility(View.VISIBLE);

                // An empty list, or one with more than three amounts, leaves the option labels and
                // visibility as the previous tap set them.
                if(amountsList.size()==0){
                }else{
                    if(amountsList.size()==1){
                        //Выбор единственной фасовки. Скрываем radiybuttons
                        packingDialog.sizeGroup.setVisibility(View.GONE);
                        // With one amount, that option is checked in advance and the group is
                        // hidden, so OK maps straight to packing index 0.
                        packingDialog.option1.setChecked(true);
                        // Whole amounts lose their decimal part and fractional ones keep it: 5.0
                        // shows as "5" and 2.5 stays "2.5", followed by the unit name.
                        String k0=(amountsList.get(0).doubleValue()==(long)amountsList.get(0).doubleValue())
                                ?String.valueOf((long)amountsList.get(0).doubleValue()):String.valueOf(amountsList.get(0));
                        packingDialog.option1.setText(k0+" "+selectedItem.unit.name);
                        packingDialog.option2.setText("");
                        packingDialog.option3.setText("");
                        packingDialog.option3.setVisibility(View.GONE);
                    }else if(amountsList.size()==2){
                        //Выбор фасовки между двумя вариантами
                        String k0=(amountsList.get(0).doubleValue()==(long)amountsList.get(0).doubleValue())
                                ?String.valueOf((long)amountsList.get(0).doubleValue()):String.valueOf(amountsList.get(0));
                        String k1=(amountsList.get(1).doubleValue()==(long)amountsList.get(1).doubleValue())
                                ?String.valueOf((long)amountsList.get(1).doubleValue()):String.valueOf(amountsList.get(1));
                        packingDialog.option1.setText(k0+" "+selectedItem.unit.name);
                        packingDialog.option2.setText(k1+" "+selectedItem.unit.name);
                        packingDialog.option3.setText("");
                        packingDialog.option3.setVisibility(View.GONE);

                    }else if(amountsList.size()==3){
                        //Выбор фасовки между тремя вариантами
                        String k0=(amountsList.get(0).doubleValue()==(long)amountsList.get(0).doubleValue())
                                ?String.valueOf((long)amountsList.get(0).doubleValue()):String.valueOf(amountsList.get(0));
                        String k1=(amountsList.get(1).doubleValue()==(long)amountsList.get(1).doubleValue())
                                ?String.valueOf((long)amountsList.get(1).doubleValue()):String.valueOf(amountsList.get(1));
                        String k2=(amountsList.get(2).doubleValue()==(long)amountsList.get(2).doubleValue())
                                ?String.valueOf((long)amountsList.get(2).doubleValue()):String.valueOf(amountsList.get(2));
                        packingDialog.option1.setText(k0+" "+selectedItem.unit.name);
                        packingDialog.option2.setText(k1+" "+selectedItem.unit.name);
                        packingDialog.option3.setText(k2+" "+selectedItem.unit.name);
                        // option3 is hidden for one or two amounts and shown again only when there
                        // are three.
                        packingDialog.option3.setVisibility(View.VISIBLE);
                    }
                }

                // show() only displays the dialog; the chosen offer is sent back later, when the
                // handler gets sender 1.
                packingDialog.dialog.show();
                break;
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View v, int index, long id) {
        // Any long tap on the selector list, including one on the header, returns true, which
        // consumes the long tap so it is not also delivered as an ordinary item click.
        boolean bResult=false;
        switch (parent.getId()) {
            case(R.id.listViewSelector):
                bResult=true;
                index-=listView.getHeaderViewsCount();
                if(index<0) break;
                SelectorItem tmpItem=items.get(index);
                if(tmpItem.kind.equals("SELLS")){
                    Intent i = new Intent(this, SellerInfoActivity.class);
                    i.putExtra("priceid", tmpItem.priceRecord.id);
                    // Started with request code 1 and the price record id as "priceid";
                    // SellerInfoActivity looks the record up from that id.
                    startActivityForResult(i, 1);
                }else if(tmpItem.kind.equals("SUBS")){
                    //Карточка субстанции не запускается
                    Intent i = new Intent(this, SubsInfoActivity.class);
                    i.putExtra("substype", tmpItem.product.type);
                    i.putExtra("subsid", tmpItem.product.id);
                }
                break;
        }
        return bResult;

    }

    /**
     * Pairs a dialog builder with the dialog it created, so both stay reachable after onCreate.
     */
    public static class DialogHolder{
        public AlertDialog.Builder dialogBuilder=null;
        public AlertDialog dialog=null;
    }

    /**
     * Adds the dialog_packing views that onItemClick fills and the handler reads: three packing
     * radio buttons in one group and the quantity field.
     */
    public static class PackingDialogHolder extends DialogHolder{
        public RadioGroup sizeGroup;
        public RadioButton option1, option2, option3;
        public EditText quantityInput=null;
    }
    /**
     * One holder per activity, filled in onCreate; its view fields are unset until then.
     */
    public PackingDialogHolder packingDialog=new PackingDialogHolder();

    /**
     * Picks one of three row layouts by item kind: SELLS uses the seller layout, NULL the empty
     * layout, and any other kind the substance layout.
     */
    public static class SelectorAdapter extends ArrayAdapter<SelectorItem>{

        public int subsLayout;
        public int nullLayout;
        public int sellerLayout;

        public SelectorAdapter(Context context, int sellerLayout, int subsLayout, int nullLayout, ArrayList<SelectorItem> items){
            // The layout passed to the superclass is not used for drawing, because getView
            // inflates the layout for each kind itself.
            super(context, subsLayout, items);

            this.sellerLayout = sellerLayout;
            this.subsLayout = subsLayout;
            this.nullLayout = nullLayout;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SelectorItem item = getItem(position);
            LayoutInflater inflater=null;
            int layoutId=R.layout.listelement_selector_subs;
            if(item.kind.equals("SELLS")) {
                inflater=LayoutInflater.from(getContext());
                layoutId=this.sellerLayout;
            }else if(item.kind.equals("NULL")) {
                inflater=LayoutInflater.from(getContext());
                layoutId=this.nullLayout;
            }else{
                inflater=LayoutInflater.from(getContext());
                layoutId=this.subsLayout;
            }
            // convertView is not used; each call inflates a new row with no parent.
            View contentview = inflater.inflate(layoutId, null);

            // A missing view or null field stops filling at that point; the exception is dropped
            // and the partly filled row is still returned.
            try{
                if(item.kind.equals("SELLS")){
                    ImageView imageViewSecurity = (ImageView) contentview.findViewById(R.id.imageViewSecurity);
                    // The security icon shows only for sellers whose trustLevel is 0.
                    imageViewSecurity.setVisibility((item.seller.trustLevel==0)?View.VISIBLE:View.GONE);
                    TextView textViewName = (TextView) contentview.findViewById(R.id.name);
                    textViewName.setText(item.seller.name);
                    TextView textViewCity = (TextView) contentview.findViewById(R.id.city);
                    textViewCity.setText(item.seller.city);
                    TextView textViewInn = (TextView) contentview.findViewById(R.id.inn);
                    textViewInn.setText(item.seller.inn);
                    TextView textViewPacking = (TextView) contentview.findViewById(R.id.packing);
                    textViewPacking.setText(item.packing);
                    TextView textViewUnit = (TextView) contentview.findViewById(R.id.unit);
                    textViewUnit.setText(item.unit.name);
                    TextView textViewPrice = (TextView) contentview.findViewById(R.id.price);
                    textViewPrice.setText(item.priceText);
                }else if(item.kind.equals("SUBS")) {
                    TextView textViewImName = (TextView) contentview.findViewById(R.id.name);
                    textViewImName.setText(item.product.name);
                }

            }catch(Exception e) {
            }
            return contentview;
        }
    }


    /**
     * One list row. SUBS rows need product, and SELLS rows also need seller, unit, priceRecord,
     * packing and priceText. NULL is the default kind and draws the empty layout.
     */
    public static class SelectorItem {
        public String kind="NULL";
        public DbObject priceRecord=null;
        public String packing="";
        public Seller seller=null;
        public Option unit=null;
        public NamedItem product=null;
        public String priceText="";

        public SelectorItem(String kind, DbObject priceRecord){
            this.kind=kind;
            this.priceRecord=priceRecord;
        }
        public SelectorItem(String kind, DbObject priceRecord, String packing){
            this.kind=kind;
            this.priceRecord=priceRecord;
            this.packing=packing;
        }

        public SelectorItem(){

        }
    }

    /**
     * The last tapped list item, set in onItemClick and read by the handler when the dialog is
     * confirmed; it stays null until the first tap.
     */
    public SelectorItem selectedItem=null;
}
