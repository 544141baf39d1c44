/*
 * Checks the soap calculation in RecipeActivity by writing a recipe in the app's text format to
 * PROP_CURRENT_RECIPE, opening the activity on it and reading back recommended quantities, flags
 * and the total-mass label. The helpers oil and alkali build component entries, and open wraps
 * them in a header and a closing react component 1 (the water) before END. Expected grams are the
 * computed values truncated toward zero, as the worked numbers in each test show. The last test
 * parses, rebuilds and reserializes the format directly through Recipe, with no activity.
 */
package com.zalronix.soaphandmade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.util.Base64;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import app.cache.db.RecipeDatabase;
import app.cache.db.RecipeDatabase.Recipe;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The rules of RecipeActivity.recalculate and the recipe text format. */
@RunWith(RobolectricTestRunner.class)
public class CalculationTest {

    /**
     * A fresh RecipeDatabase from setUp for each test; open writes the recipe through it before
     * each activity is built.
     */
    RecipeDatabase db;

    @Before
    public void setUp() {
        db = new RecipeDatabase(RuntimeEnvironment.getApplication(), true);
        db.setIntProperty("PROP_VIEWED_DEMO", 1);
    }

    /** Opens the calculator on a recipe: olive oil (NaOH SAP 0.135, iodine 85) and others. */
    RecipeActivity open(long fat, long water, String comps) throws InterruptedException {
        // FAT is the superfat percent and WATER the water percent of the oil mass, as the numbers
        // show: fat 5 and water 33 on 1000 g of olive give 128 g NaOH and 330 g water.
        db.setTextProperty("PROP_CURRENT_RECIPE", "RECIPE,VER<#1;CALCTYPE,VALUE<#1;FAT,VALUE<#" + fat + ";WATER,VALUE<#" + water
                + ";TOTALMASS,VALUE<#0;COMMENT,VALUE<#;" + comps + "COMP,TYPE<#REACT,ID<#1,QUANTITYFACT<#0;END;");
        RecipeActivity a = Robolectric.buildActivity(RecipeActivity.class).setup().get();
        // The photo loader is joined before idling, so anything it posted to the main looper runs
        // in the idle below and the views are final when read.
        a.photoLoaderThread.join();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    static String oil(long id, long grams, boolean used) {
        // UNUSF is the inverse of used: 0 puts the oil in the superfat, 1 leaves it out.
        return "COMP,TYPE<#MAIN,ID<#" + id + ",QUANTITYFACT<#" + grams + ",UNUSF<#" + (used ? 0 : 1) + ";";
    }

    static String alkali(long id) {
        // The alkali quantity is written as 0; recalculation fills recommendedQuantity from the
        // oils.
        return "COMP,TYPE<#REACT,ID<#" + id + ",QUANTITYFACT<#0;";
    }

    static String total(RecipeActivity a) {
        return ((TextView) a.findViewById(R.id.textViewTotalMass)).getText().toString();
    }

    static void longPress(RecipeActivity a, int oil) {
        ListView list = a.findViewById(R.id.listViewRecipe);
        // Oil rows start at list position 2, so oil index i is long-pressed at i + 2; the handler
        // is called directly with a null view.
        list.getOnItemLongClickListener().onItemLongClick(list, null, oil + 2, 0);
    }

    @Test
    public void superfatOnlyOnTheOilsMarkedUsed() throws Exception {
        // olive used, coconut (SAP 0.183) not: 0.9*135 + 183 g NaOH
        RecipeActivity a = open(10, 33, oil(3, 1000, true) + oil(16, 1000, false) + alkali(10));
        // findReactComponent(2) yields the alkali and findReactComponent(1) the water, whatever
        // substance id alkali() was given.
        Recipe.ReactComponent naoh = a.recipe.findReactComponent(2);
        assertEquals(304, naoh.recommendedQuantity);
        assertEquals(100.0, a.recipe.mainComponents.get(0).factor, 0);
        assertEquals(0.0, a.recipe.mainComponents.get(1).factor, 0);
        // iodine (85 + 10)/2 = 47 > 40: 2 % of 2000 + 304.5 + 660 g
        assertEquals(59, a.recipe.findAdditive(7).recommendedQuantity);

        // Marking coconut as used too: 0.9 * (135 + 183) = 286.2, truncated to 286.
        longPress(a, 1);
        assertEquals(286, naoh.recommendedQuantity);
        // Unmarking olive leaves only coconut in the superfat: 135 + 0.9 * 183 = 299.7, truncated
        // to 299.
        longPress(a, 0);
        assertEquals(299, naoh.recommendedQuantity);
        // at least one oil stays in the superfat: unmarking the last one marks the others
        longPress(a, 1);
        assertTrue(a.recipe.mainComponents.get(0).used);
        assertFalse(a.recipe.mainComponents.get(1).used);
        assertEquals(304, naoh.recommendedQuantity);
    }

    @Test
    public void waterShareOfTheOilsAndShortage() throws Exception {
        // Fat 5 and water 33 on 1000 g of olive with NaOH; the water dialog's first radio button
        // switches to 25 % of the oils, which sets both recipe.water and the water quantity.
        RecipeActivity a = open(5, 33, oil(3, 1000, true) + alkali(10));
        a.findViewById(R.id.buttonWater).performClick();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((RadioButton) d.findViewById(R.id.radioButton1)).setChecked(true);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(25, a.recipe.water);
        assertEquals(250, a.recipe.findReactComponent(1).quantity);
        // 1000 + 128.25 NaOH + 250 water = 1378.25, shown as 1378 g.
        assertEquals("1378 g", total(a));

        // coconut with 50 % KOH and no superfat: the solution's 256.7 g of water is over 25 % of 1000 g
        a = open(0, 25, oil(16, 1000, true) + alkali(25));
        Recipe.ReactComponent water = a.recipe.findReactComponent(1);
        // The 256.7 g of water inside the solution exceeds the 250 g allowed, so the water row is
        // flagged and recommends 0.
        assertTrue(water.flagged);
        assertEquals(0, water.recommendedQuantity);
        // 183 / 0.713012478 = 256.66 g KOH, doubled for the 50 % solution to 513.3, so 513 and a
        // total of 1513.3 shown as 1513 g.
        assertEquals(513, a.recipe.findReactComponent(2).recommendedQuantity);
        assertEquals("1513 g", total(a));
        // Coconut's iodine value of 10 stays under 40, so additive 7 recommends 0.
        assertEquals(0, a.recipe.findAdditive(7).recommendedQuantity);
    }

    @Test
    public void alkaliAndItsConcentration() throws Exception {
        // 1000 g olive oil, superfat 5 %, water 33 %: NaOH 0.95*135 = 128.25 g, KOH 128.25/0.713012478 = 179.87 g;
        // a 50 % solution doubles the mass and brings half of it as water
        long[][] cases = {{10, 128, 330}, {15, 256, 201}, {20, 179, 330}, {25, 359, 150}};
        // Both NaOH forms total 1000 + 128.25 + 330 = 1458.25 and both KOH forms 1000 + 179.87 +
        // 330 = 1509.87, each shown truncated.
        String[] totals = {"1458 g", "1458 g", "1509 g", "1509 g"};
        for (int i = 0; i < cases.length; i++) {
            RecipeActivity a = open(5, 33, oil(3, 1000, true) + alkali(cases[i][0]));
            assertEquals(cases[i][1], a.recipe.findReactComponent(2).recommendedQuantity);
            assertEquals(cases[i][2], a.recipe.findReactComponent(1).recommendedQuantity);
            assertEquals(totals[i], total(a));
            assertEquals(50.0, a.recipe.mainComponents.get(0).factor, 0);
            // Alkali ids under 20, the NaOH forms, label the soap hSoap; 20 and 25 label it lSoap.
            assertEquals(a.getString(cases[i][0] < 20 ? R.string.hSoap : R.string.lSoap),
                    ((TextView) a.findViewById(R.id.buttonSoapType)).getText().toString());
        }
        // Olive alone has iodine 85, over 40: 2 % of 1458.25 = 29.2, truncated to 29.
        assertEquals(29, open(5, 33, oil(3, 1000, true) + alkali(10)).recipe.findAdditive(7).recommendedQuantity);
    }

    @Test
    public void recipeTextRoundTrip() {
        // Values written after < without # are Base64 text, which keeps non-ASCII letters, commas
        // and the percent sign out of the comma- and semicolon-delimited format.
        String name = Base64.encodeToString("Лаванда".getBytes(), Base64.NO_WRAP);
        String comment = Base64.encodeToString("с мёдом, 5 %".getBytes(), Base64.NO_WRAP);
        String text = "RECIPE,VER<#1,ID<#12,NAME<" + name + ",DATE<#2024-03-01 10:20:30,QUALITY<#4;"
                + "CALCTYPE,VALUE<#1;FAT,VALUE<#7;WATER,VALUE<#38;TOTALMASS,VALUE<#0;COMMENT,VALUE<" + comment + ";"
                + "COMP,TYPE<#MAIN,ID<#3,QUANTITYFACT<#700,UNUSF<#0;COMP,TYPE<#MAIN,ID<#16,QUANTITYFACT<#300,UNUSF<#1;"
                + "COMP,TYPE<#REACT,ID<#1,QUANTITYFACT<#380;COMP,TYPE<#REACT,ID<#15,QUANTITYFACT<#250;"
                + "COMP,TYPE<#ADD,ID<#7,QUANTITYFACT<#29;END;";
        Recipe r = new Recipe(db);
        r.parseContent(text, true);
        assertEquals(12, r.id);
        assertEquals("Лаванда", r.name);
        assertEquals(4, r.quality);
        assertEquals("с мёдом, 5 %", r.comment);
        assertEquals(700, r.mainComponents.get(0).quantity);
        assertFalse(r.mainComponents.get(1).used);
        assertEquals(15, r.reactComponents.get(1).substance.id);
        // buildContent with all four flags true reproduces the parsed text character for
        // character.
        assertEquals(text, r.buildContent(true, true, true, true));

        Recipe copy = new Recipe(db);
        // Reparsed with false, the copy has id 0, yet it serializes to the same text and keeps
        // water 38.
        copy.parseContent(r.serialize(), false);
        assertEquals(0, copy.id);
        assertEquals(r.serialize(), copy.serialize());
        assertEquals(38, copy.water);

        // the short form: no name, comment or additives; a substance the tables lack is skipped
        copy.parseContent(r.buildContent(true, false, false, false).replace("END;", "COMP,TYPE<#MAIN,ID<#999,QUANTITYFACT<#5,UNUSF<#0;END;"), true);
        assertEquals("", copy.name);
        assertEquals("", copy.comment);
        assertEquals(0, copy.additiveComponents.size());
        assertEquals(2, copy.mainComponents.size());
    }
}
