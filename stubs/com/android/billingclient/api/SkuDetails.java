// Stand-in for Play Billing's SkuDetails (com.android.billingclient.api.SkuDetails).
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    /** the product's JSON: productId, type, price, packageName */
    public JSONObject b;

    public SkuDetails(String json) throws JSONException {
        b = new JSONObject(json);
    }

    /** the package that sells the product */
    public String a() {
        return b.optString("packageName");
    }
}
