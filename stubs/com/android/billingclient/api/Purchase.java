// Stand-in for Play Billing's Purchase (com.android.billingclient.api.Purchase) and its PurchasesResult (Purchase.a_2).
package com.android.billingclient.api;

import b.a.a.a.g;

import org.json.JSONObject;

import java.util.List;

public class Purchase {
    /** the purchase's JSON */
    public JSONObject c;

    public Purchase(JSONObject json) {
        c = json;
    }

    /** getPurchaseToken */
    public String a() {
        return c.optString("purchaseToken");
    }

    /** getSku */
    public String b() {
        return c.optString("productId");
    }

    public static class a_2 {
        /** purchases */
        public List<Purchase> a;
        /** result */
        public g b;

        public a_2(g result, List<Purchase> purchases) {
            b = result;
            a = purchases;
        }
    }
}
