/*
 * Dialog click listener that, for any button, queues a message whose data has "sender" = 1 on the
 * handler of the RecipeActivity given to it; the dialog and button index are not used.
 */
package app.cache.db;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;

import com.zalronix.soaphandmade.RecipeActivity;

import app.text.StringUtil;

// QUANTITY OK LISTENER ========================================================================================= //
public class QuantityOkListener implements DialogInterface.OnClickListener
{	
	public final RecipeActivity activity;
	public QuantityOkListener(RecipeActivity parent)
	{ activity = parent; }

	public void onClick(DialogInterface dialog, int which)
	{
		Bundle b = StringUtil.bundleWithInt("sender", 1);
		Message m = activity.handler.obtainMessage();
		m.setData(b);
		activity.handler.sendMessage(m);
	}
}
