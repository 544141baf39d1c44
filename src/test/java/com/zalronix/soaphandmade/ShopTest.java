/*
 * Runs the shop end to end. A DataServer is started with its url and public key published as
 * system properties, and ExchangeService polls are driven one at a time by sync. The tests click
 * through the order, basket, seller and publishing screens, then check the local RecipeDatabase
 * and the server's recorded orders and state. Every opened activity goes into opened so tearDown
 * can destroy it before the service and server stop. sync needs the poller to sleep between polls:
 * it waits for that sleep, interrupts it, and waits for a new server request and the next sleep.
 */
package com.zalronix.soaphandmade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import app.cache.db.CryptoUtil;
import app.cache.db.RecipeDatabase;
import app.cache.db.RecipeDatabase.DocumentQuery;
import app.cache.db.RecipeDatabase.DocumentQuery.Document;
import app.net.http.HttpQuery;

import dataserver.DataServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The shop through the app's screens against the data server stand-in, then its rules. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {
    /**
     * The running server; serve replaces it and stops the previous one.
     */
    DataServer server;
    /**
     * Created by the first sync of a test; tearDown destroys it and waits for its executor.
     */
    ExchangeService service;
    RecipeDatabase db;
    /**
     * Controllers in the order their screens were opened; after each test they are paused, stopped
     * and destroyed in that order.
     */
    List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        serve(new DataServer());
        db = new RecipeDatabase(RuntimeEnvironment.getApplication(), true);
        // Set before any screen is opened, so every screen a test builds reads both as 1.
        db.setIntProperty("PROP_ENABLE_BUY", 1);
        db.setIntProperty("PROP_ENABLE_SELL", 1);
    }

    /**
     * A test can call this again with its own server, as the long-reply and tampering tests do;
     * the old server is stopped first and the new one's address and key replace the properties.
     */
    void serve(DataServer s) throws Exception {
        if (server != null) server.stop();
        server = s.start(0);
        System.setProperty("soaphandmade.server", server.url());
        System.setProperty("soaphandmade.server.key", server.publicKey());
    }

    @After
    public void tearDown() throws Exception {
        // Screens go down first, then the service, whose executor gets up to 10 seconds to finish,
        // then the server; the properties are cleared so no later test sees this server.
        for (ActivityController<?> c : opened) c.pause().stop().destroy();
        if (service != null) {
            service.onDestroy();
            service.executor.awaitTermination(10, TimeUnit.SECONDS);
        }
        server.stop();
        System.clearProperty("soaphandmade.server");
        System.clearProperty("soaphandmade.server.key");
    }

    /** One poll of ExchangeService, created as PreForm starts it, woken from its pause between polls. */
    void sync() throws Exception {
        // Created once per test; later calls reuse its poller.
        if (service == null) service = Robolectric.buildService(ExchangeService.class).create().get();
        // The request count is read only once the poller sleeps, so a poll already under way is
        // not taken for the one this call starts.
        Thread poller = pausedPoller();
        int before = server.requests;
        // Interrupting the sleep wakes the poller early; the loop gives the server up to 20
        // seconds to count a new request.
        poller.interrupt();
        long end = System.currentTimeMillis() + 20000;
        while (server.requests == before && System.currentTimeMillis() < end) Thread.sleep(20);
        // The next sleep means the poll has finished, and idle then runs what it posted to the
        // main thread. If no request arrived in time the call still returns, and the test's own
        // checks fail instead.
        pausedPoller();
        idle();
    }

    Thread pausedPoller() throws Exception {
        // Scans every thread's stack every 20 ms for up to 20 seconds. A thread matches when some
        // frame belongs to ExchangeService$PollingTask and one of its top three frames is a
        // Thread.sleep method.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
                boolean polling = false, sleeping = false;
                StackTraceElement[] s = e.getValue();
                for (int i = 0; i < s.length; i++) {
                    polling |= s[i].getClassName().endsWith("ExchangeService$PollingTask");
                    sleeping |= i < 3 && s[i].getClassName().equals("java.lang.Thread") && s[i].getMethodName().startsWith("sleep");
                }
                if (polling && sleeping) return e.getKey();
            }
        }
        throw new AssertionError("the sync never paused");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    <T extends Activity> T open(Class<T> cls, Intent intent) {
        // setup creates, starts and resumes the screen; its controller is kept so tearDown
        // destroys it.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        opened.add(c);
        idle();
        return c.get();
    }

    <T extends Activity> T next(Activity from, Class<T> cls) {
        // Consumes the next intent the screen started and checks its target class before building
        // it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return open(cls, intent);
    }

    /** The child screen has finished: its result goes back to the screen that started it. */
    static void answer(Activity parent, Activity child) {
        // The child was built by next from the very intent the parent started, so its own intent
        // matches the result to that request.
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    static void pick(Activity a, int listId, int position) {
        ListView list = a.findViewById(listId);
        // The item click carries no view and id 0, so the screen's listener has only the position
        // to go on.
        list.performItemClick(null, position, 0);
        idle();
    }

    static boolean shown(Activity a, int id) {
        // isShown is false when the view or any ancestor is hidden.
        return a.findViewById(id).isShown();
    }

    /** From the orders screen: the price list, a seller's row, its packing dialog. */
    void addGoods(OrdersActivity orders, int position, int option, String quantity) {
        // Picking a row opens the packing dialog; option selects one of its two packings, quantity
        // the number of packs, and the confirmed result is handed back to the orders screen.
        click(orders, R.id.buttonGoods);
        SelectorSubsActivity subs = next(orders, SelectorSubsActivity.class);
        pick(subs, R.id.listViewSelector, position);
        (option == 1 ? subs.packingDialog.option1 : subs.packingDialog.option2).setChecked(true);
        subs.packingDialog.quantityInput.setText(quantity);
        subs.packingDialog.dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        answer(orders, subs);
    }

    /** RecipeActivity's orders button, the payment notice, the first country choice. */
    OrdersActivity ordersScreen() {
        // The notice lets the user on only with its checkbox ticked. The orders screen then opens
        // the country selector by itself with the countryComment text, and the country with id 643
        // is picked.
        RecipeActivity recipe = open(RecipeActivity.class, new Intent());
        click(recipe, R.id.buttonOrders);
        SberbankInfoActivity notice = next(recipe, SberbankInfoActivity.class);
        ((CheckBox) notice.findViewById(R.id.checkBoxOk)).setChecked(true);
        click(notice, R.id.buttonSberbankOk);
        OrdersActivity orders = next(notice, OrdersActivity.class);
        SelectorCountryActivity countries = next(orders, SelectorCountryActivity.class);
        assertEquals(orders.getString(R.string.countryComment), ((TextView) countries.findViewById(R.id.textViewComment)).getText().toString());
        int russia = 0;
        while (countries.items.get(russia).country.id != 643) russia++;
        pick(countries, R.id.listViewSelector, russia);
        answer(orders, countries);
        return orders;
    }

    OrderActivity orderScreen(long id) {
        // OrderActivity finds the order by a link of the form "0:" + id, for example "0:1".
        return open(OrderActivity.class, new Intent().putExtra("link", "0:" + id));
    }

    Document doc(long id) {
        // Reads the stored order back, so a test sees what the screens saved rather than its own
        // objects.
        return new DocumentQuery(db, "document.order").loadDocument(0, id);
    }

    /** An order as the orders screen leaves it: 2 × 5 kg of olive oil from seller 1 at 350. */
    long order(long status) {
        // Writes a draft straight to the database with the fields the orders screen sets. Its
        // summa is quantity × packing × price = 2 × 5 × 350 = 3500. The status argument lets a
        // test start at any stage, and the new id is returned.
        Document d = new Document(new DocumentQuery(db, "document.order"));
        d.sellerId = 1;
        d.setLongAttribute("countryid", 643);
        Document.TablePart.TableRow row = d.getOrCreateTablePart("goods").addRow();
        row.setLongValue("substype", 1);
        row.setLongValue("subsid", 3);
        row.setLongValue("sellerid", 1);
        row.setLongValue("unitid", 166);
        row.setDoubleValue("packing", 5);
        row.setLongValue("quantity", 2);
        row.setDoubleValue("price", 350);
        row.setDoubleValue("summa", 3500);
        d.summa = 3500;
        d.saveWithStatus(status);
        return d.id;
    }

    @Test
    public void syncLogsInAndFillsTheCatalogue() throws Exception {
        // A log line written before the sync must reach the server's state and be gone from the
        // local export afterwards.
        db.writeLog("TEST", "a log line");
        sync();
        assertEquals(1, db.getLongProperty("PROP_PING_OK"));
        assertEquals(1, db.getLongProperty("PROP_CURRENT_CLOUD_ID"));
        assertEquals(1, db.getLongProperty("PROP_ENABLE_GOOGLE_PAY"));
        // The first poll fills 5 countries, seller 1's name and 6 PRICE objects from the server.
        assertEquals(5, db.getCountries().size());
        assertEquals("Мыловар", db.getSeller(1).name);
        assertEquals(6, db.loadObjects("PRICE").size());
        assertTrue(server.state().contains("TEST: a log line"));
        assertEquals("", db.exportLogs());
        assertEquals(0, db.getLongProperty("OPEN_FUNC_gall"));
        Thread poller = pausedPoller();
        service.onDestroy();   // the system stops the service: its poller ends
        poller.join(10000);
        assertFalse(poller.isAlive());
    }

    @Test
    public void ordersCollectGoodsIntoADraftPerSeller() throws Exception {
        sync();
        OrdersActivity orders = ordersScreen();
        assertEquals(643, db.getLongProperty("PROP_DEFAULT_COUNTRY"));
        addGoods(orders, 2, 2, "2");   // olive oil, seller 1, 5 kg
        addGoods(orders, 3, 1, "1");   // olive oil, seller 2, 0.5 kg
        addGoods(orders, 2, 2, "1");   // the same again: merged into the first row
        // Three additions from two sellers leave two drafts, one per seller. The repeat added 1
        // pack to the first row: 3 × 5 kg × 350 = 5250.
        assertEquals(2, orders.items.size());
        Document first = doc(1);
        assertEquals(1, first.sellerId);
        assertEquals(3, first.getOrCreateTablePart("goods").rows.get(0).getLongValue("quantity"));
        assertEquals(5250, first.summa, 0.001);
        // The second seller's draft holds one 0.5 kg pack, so 165 is 330 per kg.
        assertEquals(165, doc(2).summa, 0.001);
        // The list order is not fixed, so the row holding order 1 is found before it is clicked.
        int position = orders.items.get(0).order.id == 1 ? 0 : 1;
        pick(orders, R.id.listViewOrders, position);
        OrderActivity order = next(orders, OrderActivity.class);
        assertEquals(1, order.document.id);
        assertEquals("Мыловар", ((TextView) order.findViewById(R.id.textViewSeller)).getText().toString());
    }

    @Test
    public void anOrderIsSentAndMovedOnByItsButtons() throws Exception {
        sync();
        OrdersActivity orders = ordersScreen();
        // Option 1 here gives seller 1's row 2 packs of 1 kg, as the 721 below shows.
        addGoods(orders, 2, 1, "2");
        addGoods(orders, 3, 1, "1");
        OrderActivity order = orderScreen(1);

        // Delivery type at position 1 needs an address, so the address block shows.
        click(order, R.id.buttonChooseDelivery);
        SelectorDeliveryTypeActivity types = next(order, SelectorDeliveryTypeActivity.class);
        pick(types, R.id.listViewSelector, 1);
        answer(order, types);
        assertTrue(shown(order, R.id.clAddr));

        // The send is refused first for the missing phone, then for the missing address. Each gap
        // is filled through its selector, which goes straight to its entry screen, and results
        // travel back child to parent.
        click(order, R.id.buttonSend);
        assertEquals(order.getString(R.string.needMyPhone), ShadowToast.getTextOfLatestToast());
        click(order, R.id.buttonChooseMyPhone);
        SelectorPhoneActivity phones = next(order, SelectorPhoneActivity.class);
        PhoneActivity phone = next(phones, PhoneActivity.class);
        ((TextView) phone.findViewById(R.id.editTextPhone)).setText("+7 900 123-45-67");
        click(phone, R.id.buttonSave);
        answer(phones, phone);
        answer(order, phones);

        click(order, R.id.buttonSend);
        assertEquals(order.getString(R.string.noChooseAddr), ShadowToast.getTextOfLatestToast());
        click(order, R.id.buttonChooseAddr);
        SelectorAddrActivity addrs = next(order, SelectorAddrActivity.class);
        AddrActivity addr = next(addrs, AddrActivity.class);
        ((TextView) addr.findViewById(R.id.editTextIndex)).setText("101000");
        ((TextView) addr.findViewById(R.id.editTextAddr)).setText("Москва, ул. Тверская, 1");
        click(addr, R.id.buttonSave);
        answer(addrs, addr);
        answer(order, addrs);
        // The shown address joins the index and the address text with ", ".
        assertEquals("101000, Москва, ул. Тверская, 1", ((TextView) order.findViewById(R.id.textViewAddrText)).getText().toString());

        click(order, R.id.checkBoxInsurance);
        click(order, R.id.buttonSend);
        assertEquals(order.getString(R.string.sendOK), ShadowToast.getTextOfLatestToast());
        assertTrue(order.isFinishing());

        // After the sync the server holds status 2 in the low seven bits, and the local copy reads
        // 130, which is 2 with bit 128 set. The sum is 721 = 700 + 3 % of 700.
        sync();
        DataServer.Order sent = server.findOrder(1, 1);
        assertEquals(2, sent.status & 127);
        assertEquals(721, sent.summa, 0.001);   // 2 × 1 kg × 350 + 3 % insurance
        assertEquals(130, doc(1).status);

        // The server moves the order to 7 with a delivery sum of 300. After the next sync the
        // screen shows that price, and Accept moves the order to 8.
        assertTrue(server.moveOrder(1, 1, 7, "deliverysumma", "300"));
        sync();
        order = orderScreen(1);
        assertEquals(RecipeDatabase.formatPrice(300), ((TextView) order.findViewById(R.id.textViewDeliverySumma)).getText().toString());
        click(order, R.id.buttonAccept);
        sync();
        assertEquals(8, server.findOrder(1, 1).status & 127);

        // Statuses 9 and then 4, with a track number, arrive over two syncs; Received then moves
        // the order to 5.
        assertTrue(server.moveOrder(1, 1, 9, null, null));
        sync();
        assertTrue(server.moveOrder(1, 1, 4, "tracknumber", "RA123456789RU"));
        sync();
        order = orderScreen(1);
        assertTrue(((TextView) order.findViewById(R.id.textViewTrackNumber)).getText().toString().endsWith("RA123456789RU"));
        click(order, R.id.buttonReceived);
        sync();
        assertEquals(5, server.findOrder(1, 1).status & 127);

        // Order 2, the second seller's draft, is deleted after the dialog is confirmed, and the
        // server then records status 6.
        order = orderScreen(2);
        click(order, R.id.buttonDelete);
        ((AlertDialog) order.dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        sync();
        assertEquals(6, server.findOrder(1, 2).status & 127);
    }

    @Test
    public void sellerAndProductCardsOpen() throws Exception {
        sync();
        SelectorSubsActivity subs = open(SelectorSubsActivity.class, new Intent().putExtra("currentobjectname", "maincomponents"));
        ListView list = subs.findViewById(R.id.listViewSelector);
        // A long press on a price row opens that row's seller card, which shows trust level 0 and
        // opens its explaining dialog on request.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 3, 0);   // olive oil, seller 2
        SellerInfoActivity card = next(subs, SellerInfoActivity.class);
        assertFalse(card.isFinishing());
        assertEquals("Масляный сад", ((TextView) card.findViewById(R.id.textViewName)).getText().toString());
        assertEquals("Pomace", ((TextView) card.findViewById(R.id.textViewProductDesc)).getText().toString());
        assertEquals(card.getString(R.string.trustLevel0), ((TextView) card.findViewById(R.id.textViewTrustLevel)).getText().toString());
        click(card, R.id.textViewTrustLevelAsk);
        assertTrue(card.dialog.isShowing());
        assertEquals(card.getString(R.string.trustLevelComment0), ((TextView) card.dialogView.findViewById(R.id.textView1)).getText().toString());

        // A card also opens from an order's seller name, here for seller 1.
        OrderActivity order = orderScreen(order(0));
        click(order, R.id.textViewSeller);
        card = next(order, SellerInfoActivity.class);
        assertFalse(card.isFinishing());
        assertEquals("Мыловар", ((TextView) card.findViewById(R.id.textViewName)).getText().toString());
    }

    @Test
    public void googlePayEndsCancelledAndTheOrderStaysUnpaid() throws Exception {
        sync();
        long id = order(8 | 128);   // awaiting payment
        OrderActivity order = orderScreen(id);
        assertTrue(shown(order, R.id.googlePayButton));   // the server lets pay, the device is ready
        ShadowLog.clear();
        click(order, R.id.googlePayButton);
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DBX")) assertFalse(item.msg, item.msg.startsWith("STP"));   // cancelled, not failed
        // After the cancelled payment the pay button stays, no paid mark shows, paid stays 0 and
        // the status is unchanged; the request still reaches the server's state with the next
        // sync.
        assertTrue(shown(order, R.id.googlePayButton));
        assertFalse(shown(order, R.id.textViewPaidOK));
        assertEquals(0, doc(id).getDoubleAttribute("paid"), 0);
        assertEquals(8 | 128, doc(id).status);
        sync();
        assertTrue(server.state().contains("GPAY: REQUEST"));
    }

    @Test
    public void anOwnPriceGoesUpForModeration() throws Exception {
        sync();
        // The recipe is saved and made current through three properties, so RecipeActivity opens
        // with it and the post form shows its name.
        RecipeDatabase.Recipe saved = new RecipeDatabase.Recipe(db);
        saved.name = "Castile";
        long recipeId = db.saveRecipe(saved);
        db.setTextProperty("PROP_CURRENT_RECIPE", saved.serialize());
        db.setIntProperty("PROP_CURRENT_RECIPE_ID", recipeId);
        db.setTextProperty("PROP_CURRENT_RECIPE_NAME", "Castile");
        RecipeActivity recipe = open(RecipeActivity.class, new Intent());
        click(recipe, R.id.buttonPublic);
        PublishingActivity publishing = next(recipe, PublishingActivity.class);
        click(publishing, R.id.buttonAdd);
        PostActivity post = next(publishing, PostActivity.class);
        assertEquals("Castile", ((TextView) post.findViewById(R.id.textViewForRecipe)).getText().toString());
        ((TextView) post.findViewById(R.id.editTextName)).setText("Мыло кастильское");
        click(post, R.id.buttonSaveAndPublic);   // no price: nothing is saved
        assertEquals(post.getString(R.string.wrongPrice), ShadowToast.getTextOfLatestToast());
        assertFalse(post.isFinishing());
        ((TextView) post.findViewById(R.id.editTextPrice)).setText("450,5");
        click(post, R.id.buttonSaveAndPublic);
        assertEquals(post.getString(R.string.sentToModerate), ShadowToast.getTextOfLatestToast());
        // The publishing screen is paused and resumed so it reloads its list and shows the new
        // post with the status-1 text.
        for (ActivityController<?> c : opened) if (c.get() == publishing) c.pause().resume();
        assertEquals(1, publishing.items.size());
        assertEquals("Мыло кастильское", publishing.items.get(0).name);
        assertEquals(post.getString(R.string.postStatus1), publishing.items.get(0).status);
        sync();
        String moderated = server.clients.values().iterator().next().moderation.get(7L);
        assertTrue(moderated.contains("VALUE<#450.5"));
    }

    @Test
    public void theBasketSendsAnOrder() throws Exception {
        sync();
        BasketActivity basket = open(BasketActivity.class, new Intent());
        // The country comes first, then coconut oil in the 5 kg packing with no quantity typed;
        // the summa checked below is 2100 = 5 kg × 420 for one pack.
        click(basket, R.id.buttonChooseCountry);
        SelectorCountryActivity countries = next(basket, SelectorCountryActivity.class);
        int russia = 0;
        while (countries.items.get(russia).country.id != 643) russia++;
        pick(countries, R.id.listViewSelector, russia);
        answer(basket, countries);
        click(basket, R.id.buttonAddMainComponent);
        SelectorSubsActivity subs = next(basket, SelectorSubsActivity.class);
        pick(subs, R.id.listViewSelector, 5);   // coconut oil, seller 1
        subs.packingDialog.option2.setChecked(true);
        subs.packingDialog.dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        answer(basket, subs);
        assertEquals(1, basket.items.size());
        // Send gives the sendOK toast. After the sync the server has order 1 of seller 1 at status
        // 1 for country 643, with the summa Base64-encoded in its content.
        click(basket, R.id.buttonSend);
        assertEquals(basket.getString(R.string.sendOK), ShadowToast.getTextOfLatestToast());
        sync();
        DataServer.Order sent = server.findOrder(1, 1);
        assertEquals(1, sent.status & 127);
        assertEquals(643, sent.countryId);
        assertTrue(sent.content.contains("NAME<#summa,TYPE<#DOUBLE,VALUE<" + DataServer.b64("2100.0")));   // 5 kg × 420
    }

    // ---- rules: which buttons each status offers and where they move the order
    @Test
    public void eachStatusOffersItsButtons() throws Exception {
        sync();
        // The order of this array fixes each button's bit in the masks below: button i is bit 5 -
        // i.
        int[] buttons = { R.id.buttonSend, R.id.buttonAccept, R.id.buttonNoAccept, R.id.buttonReceived, R.id.buttonLost, R.id.buttonDelete };
        long[][] cases = {   // status, the buttons shown (bits in the order above), status after the first one
            { 0, 0b100001, -1 }, { 2 | 128, 0b000001, -1 }, { 7 | 128, 0b010001, 8 },
            { 9 | 128, 0b001001, 7 }, { 4 | 128, 0b000110, 5 }, { 8 | 128, 0, -1 } };
        for (long[] c : cases) {
            long id = order(c[0]);
            OrderActivity order = orderScreen(id);
            int first = -1;
            for (int i = 0; i < buttons.length; i++) {
                // For 0b100001, buttonSend (i = 0) tests bit 5 and buttonDelete (i = 5) tests bit
                // 0, and both are set. The first shown button is kept for the click.
                boolean expected = (c[1] & (1 << (buttons.length - 1 - i))) != 0;
                assertEquals("status " + c[0] + " button " + i, expected, shown(order, buttons[i]));
                if (expected && first < 0) first = i;
            }
            // Only rows with a target status click. 7|128 shows Accept and Delete, and Accept
            // stores 8; on 9|128 NoAccept moves to 7; on 4|128 Received moves to 5. Rows with -1
            // only check the buttons.
            if (c[2] > 0) {
                click(order, buttons[first]);
                assertEquals(c[2], doc(id).status);
            }
        }
    }

    // ---- rules: the totals with insurance and delivery
    @Test
    public void totalsAddInsuranceAndDelivery() throws Exception {
        // Before the first sync the seller is unknown: no name, no insurance box, and Send asks
        // for a delivery type.
        OrderActivity unknown = orderScreen(order(0));   // its seller is not known before the sync
        assertEquals("", ((TextView) unknown.findViewById(R.id.textViewSeller)).getText().toString());
        assertFalse(unknown.findViewById(R.id.checkBoxInsurance).isShown());
        click(unknown, R.id.buttonSend);
        assertEquals(unknown.getString(R.string.noDeliveryType), ShadowToast.getTextOfLatestToast());
        sync();
        // A second order after the sync, with a 300 delivery sum saved before its screen opens:
        // 3500 goods + 300 = 3800.
        long id = order(0);
        Document d = doc(id);
        d.setDoubleAttribute("deliverysumma", 300);
        d.save();
        OrderActivity order = orderScreen(id);
        CheckBox insurance = order.findViewById(R.id.checkBoxInsurance);
        assertTrue(insurance.isShown());
        assertEquals("3 % " + order.getString(R.string.insurance), insurance.getText().toString());
        assertEquals(3800, order.document.summa, 0.001);
        // Insurance is 3 % of the goods only, 3 % of 3500 = 105, so the total is 3800 + 105 =
        // 3905; unchecking takes it off again.
        insurance.setChecked(true);
        assertEquals("105.00", ((TextView) order.findViewById(R.id.textViewInsurance)).getText().toString());
        assertEquals("3,905.00", ((TextView) order.findViewById(R.id.textViewAll)).getText().toString());
        assertEquals(3, order.document.getLongAttribute("insurance"));
        insurance.setChecked(false);
        assertEquals(3800, order.document.summa, 0.001);
        assertEquals(0, order.document.getDoubleAttribute("insurancesumma"), 0);

        // pickup (type 1) takes no insurance
        order.document.setStringAttribute("deliverytype", db.parseDeliveryTypes(db.getSeller(1).deliveryTypes, 643).get(0).content);
        // The attribute is set directly rather than through the screen, so the delivery views are
        // redrawn by hand.
        order.updateDeliveryViews();
        assertFalse(insurance.isShown());
    }

    // ---- rules: a long reply is read whole, with the characters that its reads split
    @Test
    public void aLongReplyKeepsItsText() throws Exception {
        StringBuilder b = new StringBuilder("x");   // then two-byte letters, each starting at an odd byte
        while (b.length() < 48000) b.append("Мыло");
        String text = b.toString();
        // Every exchange answers with the same text, so the reply to PING is that text whatever
        // the request.
        serve(new DataServer() {
            @Override
            public synchronized String exchange(String request) {
                return text;
            }
        });
        String expected = new String(text.getBytes("UTF-8"));   // the body is read with the platform's charset
        // The reply must match whole; a letter cut between two buffer reads and decoded separately
        // would not.
        assertTrue("a character split between reads", expected.equals(HttpQuery.post("http://data.example/server/6/exchsafe.php", "PING;").message));
    }

    // ---- rules: the login by ticket and the DATA length and digest check
    static class Tampering extends DataServer {
        /**
         * Selects the tampering; an empty mode passes the reply through, re-encoded but unchanged.
         */
        String mode = "";
        /**
         * The client's database, whose key decrypts and re-encrypts the ENCRYPTED part.
         */
        RecipeDatabase client;

        Tampering() throws Exception {
        }

        @Override
        public synchronized String exchange(String request) throws Exception {
            // The reply reads ENCRYPTED,CONTENT<#secret;DATA,CONTENT<data; with the data in
            // Base64. 14 is the length of ";DATA,CONTENT<", and the closing ";" is dropped.
            String reply = super.exchange(request);
            int data = reply.indexOf(";DATA,CONTENT<");
            String secret = reply.substring("ENCRYPTED,CONTENT<#".length(), data);
            String d = new String(android.util.Base64.decode(reply.substring(data + 14, reply.length() - 1), 0), "UTF-8");
            if (mode.equals("ticket")) {
                CryptoUtil crypto = new CryptoUtil();
                crypto.loadConfig(client.key);
                // The client ticket inside the encrypted part is swapped for another value and the
                // text re-encrypted, with newlines removed.
                String text = crypto.decryptRsa(secret).message.replaceAll("CLIENTTICKET<#[^,;]*", "CLIENTTICKET<#someoneelse");
                secret = crypto.encryptRsa(text.getBytes("UTF-8")).replace("\n", "");
            } else if (mode.equals("length")) {
                // Extra text after the data, so its length no longer matches.
                d = d + "PING_OK;";
            } else if (mode.equals("digest")) {
                // One value flips while the length stays the same.
                d = d.replace("ENABLEGOOGLEPAY,VALUE<#1", "ENABLEGOOGLEPAY,VALUE<#0");
            }
            return "ENCRYPTED,CONTENT<#" + secret + ";DATA,CONTENT<" + b64(d) + ";";
        }
    }

    @Test
    public void onlyATicketEchoAndIntactDataAreTaken() throws Exception {
        Tampering tampering = new Tampering();
        tampering.client = db;
        serve(tampering);
        // Each tampered reply is refused: no ping flag, no Google Pay flag, no countries. The
        // cloud id is still taken in the length and digest modes, but not when the ticket differs.
        for (String mode : new String[] { "ticket", "length", "digest" }) {
            tampering.mode = mode;
            sync();
            assertEquals(mode, 0, db.getLongProperty("PROP_PING_OK"));
            assertEquals(mode, 0, db.getLongProperty("PROP_ENABLE_GOOGLE_PAY"));
            assertEquals(mode, 0, db.getCountries().size());
            assertEquals(mode, mode.equals("ticket") ? 0 : 1, db.getLongProperty("PROP_CURRENT_CLOUD_ID"));
        }
        // With the tampering off, the same client is accepted on the next sync.
        tampering.mode = "";
        sync();
        assertEquals(1, db.getLongProperty("PROP_PING_OK"));
        assertEquals(5, db.getCountries().size());
    }
}
