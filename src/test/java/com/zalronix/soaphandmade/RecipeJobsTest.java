/*
 * Drives the soap calculator under Robolectric the way a user does. Each test builds a fresh
 * RecipeActivity over a new RecipeDatabase with PROP_VIEWED_DEMO set to 1. Clicks and list taps go
 * through the real views, and each dialog is answered through the AlertDialog shown last. A screen
 * started by another is built by opened() from the intent it was started with, and the pair is
 * filed in requests. back() and returned() look that intent up to deliver the finishing screen's
 * result code and data to its opener, so opened() must come first for the same screen.
 */
package com.zalronix.soaphandmade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.cache.db.RecipeDatabase;
import app.cache.db.RecipeDatabase.Recipe;

import java.util.IdentityHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Calculating a soap, editing an oil's data, keeping recipes and generating proportions, run on the screens as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class RecipeJobsTest {

    /**
     * Recreated in start() for each test on the application context, and read directly to check
     * stored properties and recipe names.
     */
    RecipeDatabase db;
    RecipeActivity main;
    /**
     * The map is static and keyed by identity, so each activity instance maps to the intent that
     * started it; nothing clears it, so entries from earlier tests remain.
     */
    static final Map<Activity, Intent> requests = new IdentityHashMap<>();

    @Before
    public void start() throws Exception {
        // The property is set before the main screen is built, so the screen sees it from the
        // start.
        db = new RecipeDatabase(RuntimeEnvironment.getApplication(), true);
        db.setIntProperty("PROP_VIEWED_DEMO", 1);
        main = Robolectric.buildActivity(RecipeActivity.class).setup().get();
        // Joins the photo loader thread so that its results are posted before the looper is
        // drained.
        idle(main.photoLoaderThread);
    }

    static void idle(Thread t) throws InterruptedException {
        // A null thread skips the join, and the main looper is drained either way.
        if (t != null) t.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types text into the dialog shown last and presses one of its buttons. */
    static void answer(String text, int button) {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        // A null text leaves the input as the dialog filled it, accepting its default; an empty
        // string clears it.
        if (text != null) ((EditText) d.findViewById(R.id.editTextDialogQuantityInput)).setText(text);
        d.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the screen the activity started last. */
    static <T extends Activity> T opened(Activity from, Class<T> type) {
        // Fails if the started screen is not of the expected class.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        T screen = Robolectric.buildActivity(type, next).setup().get();
        // Recorded so that returned() can hand the result back under the same request intent.
        requests.put(screen, next);
        return screen;
    }

    /** Leaves a screen with back and hands its result to the screen that started it. */
    static void back(Activity screen, Activity to) {
        screen.onBackPressed();
        returned(screen, to);
    }

    static void returned(Activity screen, Activity to) {
        // The screen must already be finishing; its result code and data are then delivered to the
        // opener as though the framework returned them.
        assertTrue(screen.isFinishing());
        shadowOf(to).receiveResult(requests.get(screen), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    int title(int section) {
        // Returns the ListView position of a section's title, one more than its index in items,
        // and throws AssertionError if the section has no title.
        for (int i = 0; i < main.items.size(); i++) if (main.items.get(i).section == section && main.items.get(i).kind.equals("TITLE")) return i + 1;
        throw new AssertionError();
    }

    int row(long substanceId) {
        for (int i = 0; i < main.items.size(); i++) {
            RecipeActivity.ListItem item = main.items.get(i);
            // Only component rows count, and the first one whose substance id matches wins; its
            // position is again the index plus one.
            if (item.kind.equals("COMP") && substanceId(item.component) == substanceId) return i + 1;
        }
        throw new AssertionError("no row " + substanceId);
    }

    static long substanceId(Recipe.RecipeComponent c) {
        // Anything that is neither a main nor a reaction component is cast to an add component.
        return c instanceof Recipe.MainComponent ? ((Recipe.MainComponent) c).substance.id
                : c instanceof Recipe.ReactComponent ? ((Recipe.ReactComponent) c).substance.id : ((Recipe.AddComponent) c).substance.id;
    }

    static void tapRow(ListView list, int position) {
        // Clicks by position with no row view and item id 0, then drains the looper so that the
        // click's effects are done.
        list.performItemClick(null, position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** Olive 700 g and coconut 300 g with KOH, picked and typed in on the screens. */
    void olivesAndCoconutWithKoh() {
        click(main, R.id.buttonReset);
        ListView list = main.findViewById(R.id.listViewRecipe);
        click(main, R.id.buttonSoapType);
        ReactionComponentsSelectorActivity react = opened(main, ReactionComponentsSelectorActivity.class);
        // Taps every reaction row whose component id is 20; back() then returns the choice to the
        // main screen.
        for (int i = 0; i < react.rows.size(); i++) if (react.rows.get(i).component.id == 20) tapRow(react.listView, i);
        back(react, main);
        // Tapping the section-1 title opens the oil picker, where the ids 3 and 16 are picked.
        tapRow(list, title(1));
        MainComponentsSelectorActivity oils = opened(main, MainComponentsSelectorActivity.class);
        for (int i = 0; i < oils.components.size(); i++) {
            long id = oils.components.get(i).component.id;
            if (id == 3 || id == 16) tapRow(oils.listView, i);
        }
        back(oils, main);
        // Each oil row asks for its weight in grams: 700 for id 3 and 300 for id 16.
        tapRow(list, row(3));
        answer("700", AlertDialog.BUTTON_POSITIVE);
        tapRow(list, row(16));
        answer("300", AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void calculateASoap() {
        olivesAndCoconutWithKoh();
        ListView list = main.findViewById(R.id.listViewRecipe);
        tapRow(list, title(3));
        AddComponentsSelectorActivity adds = opened(main, AddComponentsSelectorActivity.class);
        for (int i = 0; i < adds.items.size(); i++) if (adds.items.get(i).component.id == 1) tapRow(adds.listView, i);
        back(adds, main);
        tapRow(list, row(1));
        // An empty quantity for additive 1 leaves it at 0 g.
        answer("", AlertDialog.BUTTON_POSITIVE);
        // The fat and water dialogs are accepted with their default values untouched.
        click(main, R.id.buttonFat);
        answer(null, AlertDialog.BUTTON_POSITIVE);
        click(main, R.id.buttonWater);
        answer(null, AlertDialog.BUTTON_POSITIVE);

        // by hand: KOH = 0.95 * (700 * 0.135 + 300 * 0.183) / 0.713012478 = 199.06 g, water 33 % of 1000 g
        assertEquals(main.getString(R.string.lSoap), text(R.id.buttonSoapType));
        assertEquals("5", text(R.id.buttonFat));
        // The 199.06 g of KOH is kept as 199, and water at 0.33 * 1000 gives 330.
        assertEquals(199, main.recipe.findReactComponent(2).quantity);
        assertEquals(330, main.recipe.findReactComponent(1).quantity);
        assertEquals(0, main.recipe.findAdditive(1).quantity);
        assertEquals(30, main.recipe.findAdditive(7).recommendedQuantity);
        // The 1529 g total adds 1000 g of oils, 199 g of KOH and 330 g of water.
        assertEquals("1000 g", text(R.id.textViewCompMass));
        assertEquals("950 g", text(R.id.textViewReacMass));
        assertEquals("1529 g", text(R.id.textViewTotalMass));
        // (15*700 + 79*300)/1000, (67*300)/1000, (83*700 + 10*300)/1000, ..., iodine (85*700 + 10*300)/1000
        assertEquals("34", text(R.id.textViewHardness));
        // Hardness 34.2 shows as 34, and cleansing 20.1, emollient 61.1 and iodine 62.5 show as
        // 20, 61 and 62.
        assertEquals("20", text(R.id.textViewCleansingQualities));
        assertEquals("61", text(R.id.textViewEmollientQualities));
        assertEquals("20", text(R.id.textViewBubblingFoam));
        assertEquals("14", text(R.id.textViewCreamyFoam));
        assertEquals("62", text(R.id.textViewIodineNumber));

        // each oil scaled by 3000/1529.06 and truncated: 1373 g and 588 g
        click(main, R.id.buttonTotalWeight);
        // The oils become 1373 + 588 = 1961 g. KOH and water recomputed from them come to about
        // 390.3 and 647.1 g, which brings the total to 2998 g rather than 3000.
        answer("3000", AlertDialog.BUTTON_POSITIVE);
        // row(3) - 2 turns the olive's list position into its index in mainComponents: one for the
        // position offset and one for the section title before the oil rows.
        assertEquals(1373, main.recipe.mainComponents.get(row(3) - 2).quantity);
        assertEquals("2998 g", text(R.id.textViewTotalMass));
    }

    @Test
    public void editAnOilAndRestoreIt() {
        olivesAndCoconutWithKoh();
        // Two passes run over the same olive: the first edits its hardness to 50, and the second
        // checks that 50 was kept and then restores the table data.
        for (String hardness : new String[] {"50", null}) {
            tapRow((ListView) main.findViewById(R.id.listViewRecipe), title(1));
            MainComponentsSelectorActivity oils = opened(main, MainComponentsSelectorActivity.class);
            int olive = 0;
            while (oils.components.get(olive).component.id != 3) olive++;
            // Calls the long-click listener directly, with no row view, to open the olive's data
            // screen.
            oils.listView.getOnItemLongClickListener().onItemLongClick(oils.listView, null, olive, 0);
            ConsistFuturesActivity data = opened(oils, ConsistFuturesActivity.class);
            assertEquals("Olive oil", ((EditText) data.findViewById(R.id.editTextName)).getText().toString());
            if (hardness != null) {
                ((EditText) data.findViewById(R.id.editTextComment)).setText("Cold pressed");
                click(data, R.id.textViewHd);
                // The value 4.5 shows as 5, and the comment typed before the dialog is still there
                // after it.
                answer("4.5", AlertDialog.BUTTON_POSITIVE);
                assertEquals("5", ((TextView) data.findViewById(R.id.textViewHd)).getText().toString());   // a decimal: its nearest whole
                assertEquals("Cold pressed", ((EditText) data.findViewById(R.id.editTextComment)).getText().toString());
                click(data, R.id.textViewHd);
                answer(hardness, AlertDialog.BUTTON_POSITIVE);
            } else {
                assertEquals("50", ((TextView) data.findViewById(R.id.textViewHd)).getText().toString());
                click(data, R.id.buttonRecover);
            }
            // Saving returns the data screen's result to the oil picker, which marks the olive
            // changed after the edit but not after the restore.
            click(data, R.id.buttonSaveConsistAsCurrent);
            returned(data, oils);
            assertEquals(hardness != null, oils.components.get(olive).component.changed);
            back(oils, main);
            // (hd*700 + 79*300)/1000 with the olive's hd 50, then the table's 15 again
            assertEquals(hardness != null ? "58" : "34", text(R.id.textViewHardness));
        }
    }

    @Test
    public void keepRecipes() {
        olivesAndCoconutWithKoh();
        ((EditText) main.findViewById(R.id.editTextComment)).setText("Мыло с лавандой");
        // Rating 4 and the name Lavender are saved with the positive button, which gives the
        // recipe an id above 0.
        click(main, R.id.imageViewRating4);
        click(main, R.id.buttonSaveRecipe);
        main.saveDialog.nameInput.setText("Lavender");
        answer(null, AlertDialog.BUTTON_POSITIVE);
        long id = main.recipe.id;
        assertTrue(id > 0);
        assertEquals("Lavender", text(R.id.textViewRecipeName));

        ((EditText) main.findViewById(R.id.editTextComment)).setText("Мыло с лавандой, 2");
        // A new comment, rating 2 and olive at 600 g are then saved under "Lavender 2" with the
        // negative button.
        click(main, R.id.imageViewRating2);
        tapRow((ListView) main.findViewById(R.id.listViewRecipe), row(3));
        answer("600", AlertDialog.BUTTON_POSITIVE);
        click(main, R.id.buttonSaveRecipe);
        main.saveDialog.nameInput.setText("Lavender 2");
        answer(null, AlertDialog.BUTTON_NEGATIVE);
        // Reset empties the oils and shows the new-recipe name.
        click(main, R.id.buttonReset);
        assertEquals(0, main.recipe.mainComponents.size());
        assertEquals(main.getString(R.string.recipeNew), text(R.id.textViewRecipeName));

        click(main, R.id.buttonLoadRecipe);
        ChooseRecipe choose = opened(main, ChooseRecipe.class);
        // Loading finds a single stored recipe with the id from the first save and the name,
        // comment, rating and olive weight from the second, so the test expects the negative
        // button to overwrite the recipe already saved.
        assertEquals(1, choose.recipeList.getCount());
        tapRow(choose.recipeList.listView, 0);
        returned(choose, main);
        assertEquals(id, main.recipe.id);
        assertEquals("Lavender 2", text(R.id.textViewRecipeName));
        assertEquals("Мыло с лавандой, 2", text(R.id.editTextComment));
        assertEquals(2, main.recipe.quality);
        assertEquals(600, main.recipe.mainComponents.get(row(3) - 2).quantity);
        assertEquals(300, main.recipe.mainComponents.get(row(16) - 2).quantity);
        // KOH is 0.95 * (600 * 0.135 + 300 * 0.183) / 0.713012478 = 181.07 g, kept as 181, and
        // water is 0.33 * 900 = 297.
        assertEquals(181, main.recipe.findReactComponent(2).quantity);
        assertEquals(297, main.recipe.findReactComponent(1).quantity);

        click(main, R.id.buttonDelRecipe);
        DelRecipe del = opened(main, DelRecipe.class);
        // Tapping the row asks for confirmation, with the recipe's name in the question.
        tapRow(del.recipeAdapter.listView, 0);
        assertEquals(main.getString(R.string.delques) + " Lavender 2?", ((TextView) del.dialogView.findViewById(R.id.textViewTitle)).getText().toString());
        answer(null, AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, del.recipeAdapter.getCount());
        // A deleted id gives an empty name.
        assertEquals("", db.getRecipeName(id));
        back(del, main);
        // Going back after the delete leaves the main screen on a new recipe with id 0.
        assertEquals(0, main.recipe.id);
        assertEquals(main.getString(R.string.recipeNew), text(R.id.textViewRecipeName));
    }

    @Test
    public void generateProportions() throws Exception {
        click(main, R.id.buttonRecipeGenerator);
        RecipeGeneratorActivity gen = opened(main, RecipeGeneratorActivity.class);
        assertEquals(View.VISIBLE, gen.findViewById(R.id.textViewTitle2).getVisibility());
        // The hardness target is set through its text view, while the button of the same name has
        // no click listener.
        assertFalse(gen.findViewById(R.id.buttonHd).hasOnClickListeners());
        click(gen, R.id.textViewHd);
        answer("45", AlertDialog.BUTTON_POSITIVE);
        assertEquals("45", ((TextView) gen.findViewById(R.id.textViewHd)).getText().toString());
        click(gen, R.id.textViewCl);
        // The value 19.6 shows as 20.
        answer("19.6", AlertDialog.BUTTON_POSITIVE);
        assertEquals("20", ((TextView) gen.findViewById(R.id.textViewCl)).getText().toString());   // a decimal: its nearest whole
        click(gen, R.id.buttonGenerate);
        // Waits for the generator thread, then hands the generator's result to the main screen.
        idle(gen.generateThread);
        returned(gen, main);
        // The first two stored values are the targets typed here, 45 and 20; this test does not
        // set the other ten.
        assertEquals("45,20,37,20,37,40,5,5,5,5,5,5", db.getTextProperty("PROP_GEN_DATA"));
        // Reads the first three oils of the generated recipe, whose 110, 0 and 190 g add up to 300
        // g.
        long[] grams = new long[3];
        for (int i = 0; i < 3; i++) grams[i] = main.recipe.mainComponents.get(i).quantity;
        // cocoa butter, palm oil and lard: 10*w for the w in 0,1,2,3,5,7,11,13,17,19 with the least sum of 5*(avg-target)^2
        assertEquals("[110, 0, 190]", java.util.Arrays.toString(grams));
    }
}
