/*
 * Dialog button handler that cancels its dialog on any click; the button index is ignored, so one
 * instance can serve any button.
 */
package app.cache.db;

import android.content.DialogInterface;

import com.zalronix.soaphandmade.RecipeActivity;

// CANCEL AND CLOSE ============================================================================================ //
public class CancelDialogListener implements DialogInterface.OnClickListener
{
	public void onClick(DialogInterface dialog, int which)	{ dialog.cancel();}
	public CancelDialogListener(RecipeActivity a) {}
}
