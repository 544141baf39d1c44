/*
 * Dialog click handler that cancels the dialog for any button; its constructor ignores the
 * RecipeActivity passed in.
 */
package app.cache.db;

import android.content.DialogInterface;

import com.zalronix.soaphandmade.RecipeActivity;

public class RecipeCancelListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    public RecipeCancelListener(RecipeActivity recipeActivity) {
    }
}
