// Stand-in for Play Billing's SKU details query (obfuscated name b.a.a.a.c0): answers every SKU asked about
// with the same plain price (there is no store data) and hands the list to the listener on the main thread.
package b.a.a.a;

import com.android.billingclient.api.SkuDetails;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class c0 implements Callable<Void> {
    public static final String PRICE = "0.99 USD";

    final d client;
    final String skuType;
    final List<String> skus;
    final k listener;

    public c0(d client, String skuType, List<String> skus, String unused, k listener) {
        this.client = client;
        this.skuType = skuType;
        this.skus = skus;
        this.listener = listener;
    }

    @Override
    public Void call() throws Exception {
        final List<SkuDetails> details = new ArrayList<>();
        for (String sku : skus) {
            details.add(new SkuDetails(new JSONObject().put("productId", sku).put("type", skuType).put("price", PRICE)
                    .put("packageName", client.context.getPackageName()).toString()));
        }
        client.handler.post(() -> listener.f(x.m, details));
        return null;
    }
}
