/*
 * Dialog click handler that ignores which button was pressed and passes the click on to the
 * activity's handler as a message. The activity then handles it in its own handler code rather
 * than inside the dialog callback.
 */
package app.cache.db;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;

import app.text.StringUtil;

import com.zalronix.soaphandmade.SelectorSubsActivity;

public class OkClickListener implements DialogInterface.OnClickListener {
    public final SelectorSubsActivity activity;
    // ------------------------------------------------------------------
    public OkClickListener(SelectorSubsActivity activity) {
        this.activity = activity;
    }
    // ------------------------------------------------------------------
    @Override
    public void onClick(DialogInterface dialog, int which) {
        Bundle parameters;
        Message handlerMessage;

        // The bundle always carries the same key, sender, and the value 1, so the message never
        // says which dialog button was tapped.
        parameters = StringUtil.bundleWithInt("sender", 1);
        handlerMessage = activity.handler.obtainMessage();
        handlerMessage.setData(parameters);
        activity.handler.sendMessage(handlerMessage);
    }
}
