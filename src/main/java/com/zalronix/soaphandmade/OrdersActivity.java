/*
 * Lists the user's open orders and adds picked goods to one draft order per seller. Order headers
 * come from orderStore; each one is loaded for its total and seller, and orders whose masked
 * status is 5, 6 or 10 are dropped before OrderAdapter shows them. While the screen is resumed, an
 * OrderPoller thread posts a message every two seconds. The handler was created on the UI thread,
 * so it updates the list there: it copies changed statuses, closes the wait dialog once the trade
 * data check succeeds, and asks for a country when none is set. Picked goods come back through
 * onActivityResult under request code 1, and country choices come back under request code 2.
 */
package com.zalronix.soaphandmade;

import androidx.appcompat.app.AppCompatActivity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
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

import app.cache.db.NamedItem;

import java.util.ArrayList;

public class OrdersActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, View.OnClickListener, DialogInterface.OnCancelListener {

	/**
	 * Row model: the header from orderStore, plus the seller and the formatted total that are
	 * filled in each time the list is rebuilt.
	 */
	public static class OrderItem {
		public app.cache.db.RecipeDatabase.DocumentQuery.DocumentHeader order=null;
		public app.cache.db.RecipeDatabase.Seller seller=null;
		public String summaText="";
		
		public OrderItem(app.cache.db.RecipeDatabase.DocumentQuery.DocumentHeader order) {
			this.order=order;
		}
	};
	
    @SuppressWarnings("unchecked")
	public static class OrderAdapter extends ArrayAdapter<OrderItem>
    {
    	/**
    	 * Passed to describe() to build each row's document text; onCreate sets it from
    	 * PROP_CURRENT_CLOUD_ID.
    	 */
    	public long cloudId=0;
    	public int layoutRes=0;
    	
		public OrderAdapter(Context context, int resource, ArrayList<OrderItem> objects) {
			super(context, resource, objects);
			layoutRes=resource;
		}
    	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		    OrderItem item = getItem(position);
		    // A recycled row view is reused when one is given; layoutRes is inflated only for new
		    // rows.
		    if (convertView == null) {
		       convertView = LayoutInflater.from(getContext()).inflate(layoutRes, null);
		    }
		    ((TextView) convertView.findViewById(R.id.doc)).setText(item.order.describe(cloudId));
		    ((TextView) convertView.findViewById(R.id.seller)).setText(item.seller.name);
		    ((TextView) convertView.findViewById(R.id.summa)).setText(item.summaText);
		    
		    // Only the low 7 bits of status pick the label, so a status of 0x85 shows as 5; values
		    // above 11 set no label here.
		    switch ((int)(0x7f&item.order.status)) {
		    case 0:
		    	((TextView) convertView.findViewById(R.id.status)).setText(R.string.orderStatusPrep); break;
		    case 1:
			    ((TextView) convertView.findViewById(R.id.status)).setText(R.string.orderStatusExp); break;
		    case 2:
			    ((TextView) convertView.findViewById(R.id.status)).setText(R.string.orderStatusAcc); break;
		    case 3:
			    ((TextView) convertView.findViewById(R.id.status)).setText(R.string.orderStatusRej); break;
		    case 4:
			    ((TextView) convertView.findViewById(R.id.status)).setText(R.string.orderStatusSub); break;
		    case 5:
			    ((TextView) convertView.findViewById(R.id.status)).setText(R.string.orderStatusRec); break;
		    case 6:
			    ((TextView) convertView.findViewById(R.id.status)).setText(R.string.orderStatusCanc); break;
		    case 7:
			    ((TextView) convertView.findViewById(R.id.status)).setText(R.string.orderStatusDeliveryCoord); break;
		    case 8:
			    ((TextView) convertView.findViewById(R.id.status)).setText(R.string.orderStatusWaitingPay); break;
		    case 9:
			    ((TextView) convertView.findViewById(R.id.status)).setText(R.string.orderStatusDeliveryPreparing); break;
		    case 10:
			    ((TextView) convertView.findViewById(R.id.status)).setText(R.string.closed); break;
		    case 11:
			    ((TextView) convertView.findViewById(R.id.status)).setText(R.string.orderStatusLost); break;
			}
		    
		    return convertView;
		}
    };

	public Handler handler=new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only messages tagged sender 3 are handled, which is the tag OrderPoller uses.
			if (msg.getData().getInt("sender") == 3) {
				boolean doUpdate=false;
				// Lists the stored orders again and copies a changed status onto the listed item
				// with the same dv and id; stored orders that are not in the list are skipped.
				for (app.cache.db.RecipeDatabase.DocumentQuery.DocumentHeader order : orderStore.listDocuments(false)) {
					for (OrderItem item : items) {
						if (order.dv==item.order.dv && order.id==item.order.id) {
							if (order.status!=item.order.status) {
								item.order.status=order.status;
								doUpdate=true;
							}
							break;
						}
					}
				}
				
				// The dialog shown in onCreate stays up until PROP_PING_OK reaches 1. It is then
				// cleared so this block runs only once, followed by the country prompt if no
				// default country is stored.
				if (progressDialog!=null && cache.getLongProperty("PROP_PING_OK")==1) {
		            progressDialog.dismiss();
		            progressDialog=null;
		            
		            if (cache.getLongProperty("PROP_DEFAULT_COUNTRY")==0) {
				        Intent intent = new Intent(OrdersActivity.this, SelectorCountryActivity.class);
				        intent.putExtra("comment", getString(R.string.countryComment));
				        startActivityForResult(intent, 2);
		            }
				}
				
				// The list is redrawn only when at least one status actually changed.
				if (doUpdate) adapter.notifyDataSetChanged();
			}
		}
	};
	
	/**
	 * run() only posts messages to the handler; all list and database reads for the refresh happen
	 * on the handler's thread.
	 */
	public class OrderPoller implements Runnable {
		public Context cnt=null;
		/**
		 * Volatile so that a false written by the UI thread in onResume or onDestroy is seen by
		 * the loop, which then ends after at most one more 2-second sleep.
		 */
		public volatile boolean running=true;
		
		public OrderPoller(Context cnt) {
			this.cnt=cnt;
			new app.cache.db.RecipeDatabase(cnt, true);
		}
		
		@Override
		public void run() {
			while (running) {
   				Bundle bundle = app.text.StringUtil.bundleWithInt("sender", 3);
				Message msg = handler.obtainMessage();
				msg.setData(bundle);
				handler.sendMessage(msg);
			    
			    try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};
	
	/**
	 * Non-null only while the trade data wait dialog is showing; the handler checks it to close
	 * the dialog once.
	 */
	public ProgressDialog progressDialog=null;
	public app.cache.db.RecipeDatabase cache=null;
	public app.cache.db.RecipeDatabase.DocumentQuery orderStore=null;
	
	public ArrayAdapter adapter=null;
	public ListView listView = null;
	public ArrayList<OrderItem> items = new ArrayList<OrderItem>();
	
	/**
	 * Used until onCreate reads PROP_DEFAULT_COUNTRY; it is sent to the goods selector and stored
	 * on new orders.
	 */
	public long countryId=643;
	
	public OrderPoller poller=null;
	public Thread pollThread=null;
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		boolean reload=false;
		
		// Request 1 comes back from both the goods selector and OrderActivity. Any RESULT_OK
		// carrying data is treated as a picked item, and the list is reloaded either way.
		switch (requestCode) {
		case 1:
			if (resultCode == RESULT_OK && intent != null) {
				long subsType = intent.getLongExtra("substype", 0);
				int subsId = intent.getIntExtra("subsid", 0);
				long sellerId = intent.getLongExtra("sellerid", 0);
				
				NamedItem item=null;
				// substype chooses which substance table subsid is looked up in; the found item's
				// type and id are what the order rows store.
				if (subsType==1)
					item = cache.findMainSubstance(subsId);
				else if (subsType==2)
					item = cache.findReactionSubstance(subsId);
				else if (subsType==3)
					item = cache.findAdditiveSubstance(subsId);
				
				long unitId = intent.getLongExtra("unit", 0);
				double packing = intent.getDoubleExtra("packing", 0);
				double price = intent.getDoubleExtra("price", 0);
				
				String unit = unitId==2 ? getString(R.string.piece) : getString(R.string.kgramm);
				
				long quantity = intent.getLongExtra("quantity", 0);
				// A missing or non-positive quantity counts as one.
				if (quantity<1) quantity=1;
				
				// For example, quantity 3, packing 0.5 and price 100 give 150.
				double summa = quantity*packing*price;
				
				app.cache.db.RecipeDatabase.DocumentQuery.Document order=null;
				app.cache.db.RecipeDatabase.DocumentQuery orderQuery = new app.cache.db.RecipeDatabase.DocumentQuery(cache, "document.order");
				
				SQLiteDatabase db=null;
				Cursor cursor=null;
				
				// reuse the seller's open draft order if there is one
				db = orderQuery.database.dbHelper.getReadableDatabase();
				// Looks for this seller's draft, meaning dv 0 and status 0, limited to one row;
				// when none exists, a new order is built below.
				cursor = db.query(orderQuery.tableName, new String[] { "dv", "id" }, "dv=0 AND fld_status=0 AND sellerid=?",
						new String[] { String.valueOf(sellerId) }, null, null, null, "1");
				
				if (cursor != null) {
					if (cursor.moveToFirst())
						order = orderQuery.loadDocument(cursor.getLong(0), cursor.getLong(1));
					
					cursor.close();
				}
				db.close();
				
				
				if (order==null) {
					order = new app.cache.db.RecipeDatabase.DocumentQuery.Document(orderQuery);
					order.setLongAttribute("countryid", countryId);
					order.sellerId = sellerId;
					
					// New orders take the first ';'-separated entry of the stored default address
					// and phone lists; an empty property leaves the attribute unset.
					String def = cache.getTextProperty("PROP_DEFAULT_ADDR");
					if (def.length()>0) {
						String arr[] = def.split("\\;");
						if (arr.length>0) order.setStringAttribute("addr", arr[0]);
					}
					
					def = cache.getTextProperty("PROP_DEFAULT_PHONE");
					if (def.length()>0) {
						String arr[] = def.split("\\;");
						if (arr.length>0) order.setStringAttribute("phone", arr[0]);
					}
				}
				
				app.cache.db.RecipeDatabase.DocumentQuery.Document.TablePart goods = order.getOrCreateTablePart("goods");
				
				boolean found=false;
				// A row with the same substance type, id, unit, packing and price is merged rather
				// than duplicated: the quantities add up and its summa is recomputed. For example,
				// 2 + 3 at packing 0.5 and price 100 gives 5 and 250.
				for (app.cache.db.RecipeDatabase.DocumentQuery.Document.TablePart.TableRow row : goods.rows) {
					if (row.getLongValue("substype")==item.type && row.getLongValue("subsid")==item.id &&
						row.getLongValue("unitid")==unitId && row.getDoubleValue("packing")==packing && row.getDoubleValue("price")==price)
					{
						long rowQuantity = row.getLongValue("quantity") + quantity;
						row.setLongValue("quantity", rowQuantity);
						row.setDoubleValue("summa", rowQuantity * packing * price);
						found = true;
						break;
					}
				}
				
				if (!found) {
					app.cache.db.RecipeDatabase.DocumentQuery.Document.TablePart.TableRow row = goods.addRow();
					
					row.setLongValue("substype", item.type);
					row.setLongValue("subsid", item.id);
					row.setLongValue("unitid", unitId);
					row.setDoubleValue("packing", packing);
					row.setLongValue("quantity", quantity);
					row.setDoubleValue("price", price);
					row.setDoubleValue("summa", summa);
				}
				
				// The order total is recomputed from every row's summa, so merged rows and new
				// rows both count.
				double orderSumma=0;
				for (app.cache.db.RecipeDatabase.DocumentQuery.Document.TablePart.TableRow row : order.getOrCreateTablePart("goods").rows)
					orderSumma += row.getDoubleValue("summa");
				order.summa = orderSumma;
				
				// Saving with the order's own status keeps a draft a draft.
				order.saveWithStatus(order.status);
			}
			
			reload=true;
			break;
			
		case 2:
			if (resultCode == RESULT_OK && intent!=null) {
				countryId = intent.getLongExtra("countryid", 0);
				// A zero country id closes the screen.
				if (countryId==0) finish();
				
                cache.setIntProperty("PROP_DEFAULT_COUNTRY", countryId);
			}
			break;
			
		}
		
		// Same rebuild as in onResume, so the change just saved, or one made in OrderActivity,
		// appears at once.
		if (reload) {
			items.clear();
			for (app.cache.db.RecipeDatabase.DocumentQuery.DocumentHeader order : orderStore.listDocuments(false)) {
				OrderItem item = new OrderItem(order);
				app.cache.db.RecipeDatabase.DocumentQuery.DocumentHeader h = item.order.load();
				item.summaText = app.cache.db.RecipeDatabase.formatPrice(h.summa);
				
				item.seller = cache.getSeller(h.sellerId);
				
				// received, closed and cancelled orders are not listed
				long status=0x7f&h.status;
				if (status!=5 &&
					status!=10 &&
					status!=6) items.add(item);
			}
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Wires up the list and the goods button, then takes one of two paths. When PROP_PING_OK is 0
	 * or -1, it shows the wait dialog, with a different message for each value, and the handler
	 * dismisses it later. Otherwise the check has already succeeded, and it asks for a country if
	 * none is stored.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_orders);
		
		listView = (ListView) findViewById(R.id.listViewOrders);
		adapter = new OrderAdapter(this, R.layout.listelement_orders, items);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		
		cache = new app.cache.db.RecipeDatabase(this, true);
		
		countryId = cache.getLongProperty("PROP_DEFAULT_COUNTRY");
		((OrderAdapter)adapter).cloudId = cache.getLongProperty("PROP_CURRENT_CLOUD_ID");
		orderStore = new app.cache.db.RecipeDatabase.DocumentQuery(cache, "document.order");
		
		((TextView) findViewById(R.id.buttonGoods)).setOnClickListener(this);
		
		if (cache.getLongProperty("PROP_PING_OK")==0) {
	        progressDialog = new ProgressDialog(this);
	        progressDialog.setMessage(getString(R.string.downloadTradeData));
	        progressDialog.setIndeterminate(true);
	        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	        progressDialog.setCancelable(true);
	        progressDialog.setOnCancelListener(this);
	        progressDialog.show();
		} else if (cache.getLongProperty("PROP_PING_OK")==-1) {
	        progressDialog = new ProgressDialog(this);
	        progressDialog.setMessage(getString(R.string.downloadTradeData2));
	        progressDialog.setIndeterminate(true);
	        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	        progressDialog.setCancelable(true);
	        progressDialog.setOnCancelListener(this);
	        progressDialog.show();
		} else {
            if (cache.getLongProperty("PROP_DEFAULT_COUNTRY")==0) {
		        Intent intent = new Intent(this, SelectorCountryActivity.class);
		        intent.putExtra("comment", getString(R.string.countryComment));
		        startActivityForResult(intent, 2);
            }
		}
	}
    
    @Override
    public void onDestroy() {
    	// Stops the poll loop started in onResume; the thread ends on its own after its current
    	// sleep.
    	poller.running=false;
    	super.onDestroy();
    }

	@SuppressWarnings("unchecked")
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		if (parent.getId()==R.id.listViewOrders)
		{
		    // List positions include header views, so they are subtracted to index items; a tap on
		    // a header gives a negative value and is ignored.
		    int position = pos - listView.getHeaderViewsCount();
		    if (position<0) return;
		    
		    final OrderItem item = items.get(position);
			Intent intent = new Intent(OrdersActivity.this, OrderActivity.class);
			// OrderActivity receives the order as "dv:id", for example "0:15".
			intent.putExtra("link", Long.toString(item.order.dv)+":"+Long.toString(item.order.id));
			startActivityForResult(intent, 1);
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling the wait dialog leaves the screen instead of showing a list with no trade
		// data.
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonGoods: {
	    	Intent intent = new Intent(this, SelectorSubsActivity.class);
	        // Opens the goods selector for the current country; its pick comes back as request 1.
	        intent.putExtra("currentobjectname", "maincomponents");
	        intent.putExtra("currentcountryid", countryId);
	        startActivityForResult(intent, 1);
			}
	        break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Rebuilds the list every time the screen comes back to the foreground.
		items.clear();
		for (app.cache.db.RecipeDatabase.DocumentQuery.DocumentHeader order : orderStore.listDocuments(false)) {
			OrderItem item = new OrderItem(order);
			app.cache.db.RecipeDatabase.DocumentQuery.DocumentHeader h = item.order.load();
			item.summaText = app.cache.db.RecipeDatabase.formatPrice(h.summa);
			
			item.seller = cache.getSeller(h.sellerId);
			
			// received, closed and cancelled orders are not listed
			long status=0x7f&h.status;
			if (status!=5 &&
				status!=10 &&
				status!=6) items.add(item);
		}
		adapter.notifyDataSetChanged();
		
		// Any earlier poller is stopped before a fresh thread starts, so only the newest loop
		// keeps posting.
		if (poller!=null) poller.running=false;
		poller = new OrderPoller(this);
		pollThread = new Thread(poller);
		pollThread.start();
	}
}
