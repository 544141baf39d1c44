/*
 * Drives the paid-feature rules through Robolectric: each test builds real activities, reads
 * OPEN_FUNC_ properties and feature levels from a RecipeDatabase on the test application, and
 * checks which screen a locked feature starts. Product ids a test adds to b.a.a.a.d.owned are what
 * PreForm turns into OPEN_FUNC_ properties of -1, and unpaid empties that collection after each
 * test. The main looper is idled after each setup or click so work posted to it has run before
 * anything is asserted.
 */
package com.zalronix.soaphandmade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.cache.db.RecipeDatabase;

/** Paid features and the rules they rest on, against the Play Billing stand-in of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    @After
    public void unpaid() {
        // Emptied after every test, so an id added in one test cannot open a feature in the next.
        b.a.a.a.d.owned.clear();
    }

    @Test
    public void lockedFeatureOpensBuyScreenAndBuyEndsUnpaid() {
        GlobalFutures settings = Robolectric.buildActivity(GlobalFutures.class).setup().get();
        idle();
        ListView list = settings.findViewById(R.id.listViewFunctions);
        ListAdapter adapter = list.getAdapter();
        // Walks the adapter to the position whose entry has sku g1, so the test does not depend on
        // the order of the function list.
        int g1 = 0;
        while (!((GlobalFutures.FunctionEntry) adapter.getItem(g1)).item.sku.equals("g1")) g1++;
        // getView builds the row for that position, so its price and button texts can be read.
        View row = adapter.getView(g1, null, list);
        assertEquals("0.99 USD", text(row, R.id.price));
        assertEquals(settings.getString(R.string.buy2), text(row, R.id.button));

        // With OPEN_FUNC_g1 still locked, the item click starts BuyNomActivity, which the test
        // then builds from the recorded intent.
        list.performItemClick(row, g1, g1);
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(BuyNomActivity.class.getName(), next.getComponent().getClassName());
        BuyNomActivity buy = Robolectric.buildActivity(BuyNomActivity.class, next).setup().get();
        idle();
        assertEquals("Recipe photos", text(buy.getWindow().getDecorView(), R.id.textViewName));
        assertEquals("0.99 USD", text(buy.getWindow().getDecorView(), R.id.textViewPrice));

        // With owned left empty, pressing buy finishes the screen but leaves OPEN_FUNC_g1 at 0 and
        // the feature at level 2, still locked.
        buy.findViewById(R.id.buttonBuy).performClick();
        idle();
        assertTrue(buy.isFinishing());
        RecipeDatabase db = new RecipeDatabase(RuntimeEnvironment.getApplication(), true);
        assertEquals(0L, db.getLongProperty("OPEN_FUNC_g1"));
        assertEquals(2, db.getFeatureLevel("OPEN_FUNC_g1"));
    }

    @Test
    public void featureLevels() {
        // Level 0 means free, 2 locked, 1 opened by a property of -1: g9 opens only itself, gsoap
        // opens g1 and g2 but not g3, and gall opens g3 as well, so each -1 covers a fixed group
        // of skus.
        RecipeDatabase db = new RecipeDatabase(RuntimeEnvironment.getApplication(), true);
        for (String free : new String[] {"ge1", "g4", "ge2"}) assertEquals(free, 0, db.getFeatureLevel("OPEN_FUNC_" + free));
        for (String paid : new String[] {"g1", "g2", "g3", "g9"}) assertEquals(paid, 2, db.getFeatureLevel("OPEN_FUNC_" + paid));
        db.setIntProperty("OPEN_FUNC_g9", -1L);
        assertEquals(1, db.getFeatureLevel("OPEN_FUNC_g9"));
        assertEquals(2, db.getFeatureLevel("OPEN_FUNC_g3"));
        db.setIntProperty("OPEN_FUNC_gsoap", -1L);
        assertEquals(1, db.getFeatureLevel("OPEN_FUNC_g1"));
        assertEquals(1, db.getFeatureLevel("OPEN_FUNC_g2"));
        assertEquals(2, db.getFeatureLevel("OPEN_FUNC_g3"));
        db.setIntProperty("OPEN_FUNC_gall", -1L);
        assertEquals(1, db.getFeatureLevel("OPEN_FUNC_g3"));
    }

    @Test
    public void startRestoresOwnedProducts() {
        // gsoap is in owned before PreForm starts; after idling, PreForm has written -1 to
        // OPEN_FUNC_gsoap, which opens g1 but not g3, as in featureLevels.
        b.a.a.a.d.owned.add("gsoap");
        Robolectric.buildActivity(PreForm.class).setup();
        idle();
        RecipeDatabase db = new RecipeDatabase(RuntimeEnvironment.getApplication(), true);
        assertEquals(-1L, db.getLongProperty("OPEN_FUNC_gsoap"));
        assertEquals(1, db.getFeatureLevel("OPEN_FUNC_g1"));
        assertEquals(2, db.getFeatureLevel("OPEN_FUNC_g3"));
    }

    @Test
    public void lockedFeaturesLeadToBuyScreen() {
        // Each locked entry point starts BuyNomActivity with its own sku extra: the recipe photo
        // asks for g1, reserve save for g2, reserve load for g3.
        RecipeActivity recipe = Robolectric.buildActivity(RecipeActivity.class).setup().get();
        recipe.findViewById(R.id.imageViewPhoto).performClick();
        assertBuyScreen(recipe, "g1");
        GlobalFutures settings = Robolectric.buildActivity(GlobalFutures.class).setup().get();
        settings.findViewById(R.id.buttonReserveSave).performClick();
        assertBuyScreen(settings, "g2");
        settings.findViewById(R.id.buttonReserveLoad).performClick();
        assertBuyScreen(settings, "g3");
    }

    private static void assertBuyScreen(Activity from, String sku) {
        // getNextStartedActivity removes the intent from the queue, so successive calls on one
        // activity see successive starts.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(BuyNomActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(sku, next.getStringExtra("sku"));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void idle() {
        // Runs everything queued on the main looper; without it, posted work would not have run
        // when the assertions read views or the database.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
