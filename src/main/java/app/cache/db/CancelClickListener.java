/*
 * Dialog click handler that cancels the dialog for any button; its constructor ignores the
 * SelectorSubsActivity passed in.
 */
package app.cache.db;

import android.content.DialogInterface;

import com.zalronix.soaphandmade.SelectorSubsActivity;

public class CancelClickListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    public CancelClickListener(SelectorSubsActivity subsActivity) {
    }
}
