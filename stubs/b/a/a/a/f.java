// Stand-in for Play Billing's BillingFlowParams (obfuscated name b.a.a.a.f).
package b.a.a.a;

import com.android.billingclient.api.SkuDetails;

public class f {
    /** developer id */
    public String a;
    /** account id */
    public String b;
    /** old sku */
    public String c;
    /** old sku purchase token */
    public String d;
    /** obfuscated profile id */
    public String e;
    /** replace-sku proration mode */
    public int f;
    /** the product to buy */
    public SkuDetails g;
    /** vr purchase flow */
    public boolean h;
}
