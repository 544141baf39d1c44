/*
 * Dialog button handler that cancels the dialog on click; which button was pressed makes no
 * difference.
 */
package app.cache.db;

import android.content.DialogInterface;

import com.zalronix.soaphandmade.RecipeActivity;

// DISMISS LISTENER =============================================================================================== //
public class DismissDialogListener implements DialogInterface.OnClickListener
{
	public void onClick(DialogInterface dialog, int which)	{ dialog.cancel(); }
	public DismissDialogListener(RecipeActivity a) {}
}
