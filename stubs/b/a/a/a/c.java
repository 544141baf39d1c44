// Stand-in for Play Billing's BillingClient (obfuscated name b.a.a.a.c): the calls BillingManager makes.
package b.a.a.a;

import com.android.billingclient.api.Purchase;

public abstract class c {
    /** isReady */
    public abstract boolean a();

    /** queryPurchases(skuType) */
    public abstract Purchase.a_2 b(String skuType);

    /** startConnection(listener) */
    public abstract void c(e listener);
}
