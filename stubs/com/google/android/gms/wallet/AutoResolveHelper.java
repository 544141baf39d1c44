/*
 * Stand-in for Google Pay's com.google.android.gms.wallet.AutoResolveHelper: waits for a payment
 * task and hands its outcome to the activity's onActivityResult under the given request code, on
 * the main thread as a finished payment sheet would. A cancelled task (the stand-in client's only
 * answer) arrives as RESULT_CANCELED, a failed one as RESULT_ERROR, both without data.
 */
package com.google.android.gms.wallet;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.lang.reflect.Method;

public final class AutoResolveHelper {
    public static final int RESULT_ERROR = 1;

    public static <T> void resolveTask(Task<T> task, final Activity activity, final int requestCode) {
        task.addOnCompleteListener(activity, new OnCompleteListener<T>() {
            @Override
            public void onComplete(Task<T> done) {
                try {
                    Method result = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                    result.setAccessible(true);
                    result.invoke(activity, requestCode, done.isCanceled() ? Activity.RESULT_CANCELED : RESULT_ERROR, null);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }

    public static Status getStatusFromIntent(Intent intent) {
        return Status.RESULT_INTERNAL_ERROR;
    }
}
