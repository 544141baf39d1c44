/*
 * Walks a first launch and a later one against the shared RecipeDatabase. On first start PreForm
 * stays open, starts ExchangeService and stores English as the system language; ticking the box
 * and pressing start finishes it and opens RecipeActivity with its list and totals filled. With
 * the current language then set to ru, a new PreForm finishes during setup, forwards to
 * RecipeActivity and resolves strings from the Russian resources.
 */
package com.zalronix.soaphandmade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import app.cache.db.RecipeDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void introThenCalculatorAndNoIntroOnceTicked() {
        PreForm intro = Robolectric.buildActivity(PreForm.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(intro.isFinishing());
        assertEquals(ExchangeService.class.getName(), shadowOf(intro).getNextStartedService().getComponent().getClassName());
        // Opens the database on the application context, so it sees what PreForm wrote.
        RecipeDatabase db = new RecipeDatabase(RuntimeEnvironment.getApplication(), true);
        assertEquals("en", db.getTextProperty("PROP_SYSTEM_LANGUAGE"));
        assertFalse(db.isFeatureAvailable("OPEN_FUNC_g1"));

        ((CheckBox) intro.findViewById(R.id.checkBox)).setChecked(true);
        intro.findViewById(R.id.buttonStart).performClick();
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(RecipeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(intro.isFinishing());

        // Built from the recorded intent, so RecipeActivity gets whatever PreForm put in it.
        RecipeActivity recipe = Robolectric.buildActivity(RecipeActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = recipe.findViewById(R.id.listViewRecipe);
        // the three section titles plus the default recipe's oils, water and alkali
        assertTrue(list.getAdapter().getCount() > 6);
        assertEquals(View.VISIBLE, recipe.findViewById(R.id.buttonSaveRecipe).getVisibility());
        assertTrue(((TextView) recipe.findViewById(R.id.textViewTotalMass)).getText().toString().endsWith(" g"));

        // Written before the second PreForm is built, so its setup reads the new language.
        db.setTextProperty("PROP_CURRENT_LANGUAGE", "ru");
        PreForm second = Robolectric.buildActivity(PreForm.class).setup().get();
        // No idle is needed: the finish and the forward already happen within setup.
        assertTrue(second.isFinishing());
        assertEquals(RecipeActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Новый рецепт", second.getResources().getString(R.string.recipeNew));
    }
}
