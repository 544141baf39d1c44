// Stand-in for Play Billing's BillingClientImpl (obfuscated name b.a.a.a.d). There is no store behind it:
// it connects at once, answers SKU detail queries with a plain price (c0), owns nothing and ends every
// buy unpaid with USER_CANCELED (q, p, s). Results reach the listeners on the main thread.
// Tests alone may set it to paid by putting SKUs into `owned`; the app never fills it.
package b.a.a.a;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import com.android.billingclient.api.Purchase;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public class d extends c {
    /** SKUs the user owns: filled by tests only. */
    public static final List<String> owned = new ArrayList<>();

    /** subscriptions, subscription update, extra buy-intent params, API v9, pending purchases */
    public boolean j, k, l, m, p;
    /** child directed, under age of consent */
    public int f, g;
    /** library version */
    public String b_4 = "stand-in";
    /** account name */
    public String r;
    /** receiver of the buy screen's result (no buy screen is ever started) */
    public ResultReceiver s;

    final Context context;
    final Handler handler = new Handler(Looper.getMainLooper());
    final j listener;
    boolean ready;

    public d(String versionOverride, boolean enablePendingPurchases, int childDirected, Context context,
            j listener, int underAgeOfConsent) {
        this.p = enablePendingPurchases;
        this.f = childDirected;
        this.g = underAgeOfConsent;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public boolean a() {
        return ready;
    }

    @Override
    public Purchase.a_2 b(String skuType) {
        if (!ready) {
            return new Purchase.a_2(x.n, null);
        }
        List<Purchase> purchases = new ArrayList<>();
        try {
            for (String sku : owned) {
                purchases.add(new Purchase(new JSONObject().put("productId", sku).put("purchaseToken", "token." + sku)
                        .put("purchaseState", 1).put("acknowledged", true)));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return new Purchase.a_2(x.m, purchases);
    }

    @Override
    public void c(final e stateListener) {
        ready = true;
        l = true;
        m = true;
        handler.post(() -> stateListener.c(x.m));
    }

    /** executeAsync: the call runs at once, so it never times out. */
    public <T> Future<T> e(Callable<T> callable, long timeoutMs, Runnable onTimeout) {
        FutureTask<T> task = new FutureTask<>(callable);
        task.run();
        return task;
    }

    /** The result when a call could not be started: the service counts as disconnected. */
    public g g() {
        return x.n;
    }

    /** Hands a failed buy to the PurchasesUpdatedListener, with no purchases. */
    public void d(final g result) {
        handler.post(() -> listener.e(result, null));
    }
}
