/*
 * Dialog click listener that posts a message with "sender" set to 2 to its RecipeActivity's
 * handler, whichever button was pressed; the handler runs it later on its own thread and decides
 * what 2 means.
 */
package app.cache.db;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;

import app.text.StringUtil;

import com.zalronix.soaphandmade.RecipeActivity;

public class FatOkListener implements DialogInterface.OnClickListener {
    public final RecipeActivity activity;

    public FatOkListener(RecipeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Bundle bundle = StringUtil.bundleWithInt("sender", 2);
        Message msg = activity.handler.obtainMessage();
        msg.setData(bundle);
        activity.handler.sendMessage(msg);
    }
}
