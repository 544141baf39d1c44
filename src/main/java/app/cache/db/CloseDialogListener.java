/*
 * Dialog button handler that cancels the dialog when clicked, whichever button was pressed; the
 * activity passed in is not kept.
 */
package app.cache.db;

import android.content.DialogInterface;

import com.zalronix.soaphandmade.RecipeActivity;

// CANCEL AND CLOSE ============================================================================================ //
public class CloseDialogListener implements DialogInterface.OnClickListener
{
	public void onClick(DialogInterface dialog, int which)	{ dialog.cancel();}
	public CloseDialogListener(RecipeActivity a) {}
}
