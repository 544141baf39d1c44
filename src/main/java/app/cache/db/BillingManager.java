/*
 * Runs in-app purchases: it reads a product catalogue from the goodsData string resource, queries
 * product details, records purchases in RecipeDatabase properties named OPEN_FUNC_<sku>, and
 * starts the purchase screen. Work is sequenced through setupStage: each step stores a stage, then
 * either calls runPendingRequest at once when client.a() is true and connected is set, or passes
 * this to client.c so that c(result) runs it after a response of 0. Stage 1 queries details and,
 * through f, moves on to stage 2, which scans existing purchases; buy sets stage 3 to launch the
 * flow for pendingProduct. Purchase updates arrive in e, which sends a token request for skus
 * starting with "cons" (reported through d) and an acknowledgement request for others not yet
 * acknowledged (reported through b), with outcomes going to the BillingListener.
 */
package app.cache.db;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import b.a.a.a.l0;

import com.android.billingclient.api.ProxyBillingActivity;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.zalronix.soaphandmade.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Each override below reads field a of its result as the response code, and 0 is the only code
 * treated as success.
 */
public class BillingManager implements b.a.a.a.j, b.a.a.a.e, b.a.a.a.i, b.a.a.a.b_2, b.a.a.a.k {

    /**
     * One catalogue entry parsed from goodsData; details, detailsLoaded, owned and purchaseToken
     * start empty and are filled in later by f, stage 2 of runPendingRequest and e.
     */
    public static class BillingProduct {
        public String sku;
        public String name;
        public String description;
        public SkuDetails details = null;
        public boolean owned = false;
        public boolean detailsLoaded = false;
        /**
         * Starts empty rather than null, so the equals call in d can run on products that never
         * had a purchase.
         */
        public String purchaseToken = "";

        public BillingProduct(String sku, String name, String description) {
            this.sku = sku;
            this.name = name;
            this.description = description;
        }
    }

    /**
     * onBillingEvent and onBillingError receive a short tag, such as PURCH_UPD, GH, RESP RESP_C,
     * A_P_R or ON_P_UPD, together with a response code or a count.
     */
    public interface BillingListener {
        void onPurchaseCanceled();

        void onBillingEvent(String str, int i);

        void onProductPurchased(String str);

        void onItemAlreadyOwned();

        void onBillingError(String str, int i);

        void onProductsLoaded();

        void onSetupFailed(int i);
    }

    /**
     * Set only by c(result) on response 0; together with client.a() it decides whether a stage
     * runs immediately or waits for c(result).
     */
    public boolean connected = false;
    public b.a.a.a.c client;
    public Context context;
    /**
     * 0 before setup or after a response of 3 in c, 1 once the client exists, and 10 after the
     * details query returns; runPendingRequest skips stages 2 and 3 while it is 0.
     */
    public int billingState = 0;
    public BillingListener listener = null;
    /**
     * Kept in goodsData order; findProduct returns the first entry whose sku matches.
     */
    public ArrayList<BillingProduct> products = new ArrayList<>();
    /**
     * Set by buy, and read by stage 3 and by the success reports in b and d.
     */
    public BillingProduct pendingProduct = null;
    /**
     * Selects the step runPendingRequest performs: 1 loads details, 2 scans purchases, 3 launches
     * the purchase, and 0 does nothing; e resets it to 0, and stage 3 does so when a listener is
     * set.
     */
    public int setupStage = 0;
    /**
     * Holds OPEN_FUNC_<sku> values: -1 for owned non-consumable skus, and a running count for skus
     * starting with "cons".
     */
    public RecipeDatabase prefs;


    /**
     * Receives ackResult from e. On 0 it calls client.b("inapp"), ignoring what it returns, and
     * reports pendingProduct's sku as purchased; any other code goes to onBillingError with tag
     * A_P_R.
     */
    @Override
    public void b(b.a.a.a.g result) {
        int responseCode = result.a;
        if (responseCode == 0) {
            client.b("inapp");
        } else if (this.listener != null) {
            this.listener.onBillingError("A_P_R", responseCode);
        }
        if (this.listener != null && responseCode == 0) {
            this.listener.onProductPurchased(this.pendingProduct.sku);
        }
    }

    /**
     * Builds the catalogue, creates the client and starts stage 1; if creating the client throws,
     * it returns early with client left null and billingState still 0.
     */
    public BillingManager(Context context, BillingListener billingListener) {
        this.context = context;
        this.prefs = new RecipeDatabase(context, true);
        this.listener = billingListener;
        // Entries are split on ';' and fields on '|'; for example "cons_a | Soap | Extra" yields
        // BillingProduct("cons_a", "Soap", "Extra") after trimming.
        String[] productDetails = this.context.getResources().getString(R.string.goodsData).split(";");
        this.products.clear();
        for (String productDetail : productDetails) {
            String productDetail2 = productDetail.trim();
            // Blank entries, such as the one after a trailing ';', are skipped.
            if (productDetail2.length() != 0) {
                String[] fields = productDetail2.split("\\|");
                // Entries with fewer than three fields are dropped, and fields past the third are
                // ignored.
                if (fields.length >= 3) {
                    for (int i = 0; i < fields.length; i++) {
                        fields[i] = fields[i].trim();
                    }
                    this.products.add(new BillingProduct(fields[0], fields[1], fields[2]));
                }
            }
        }
        b.a.a.a.d newClient;
        try {
            Context clientContext = this.context;
            if (clientContext == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            newClient = new b.a.a.a.d(null, true, 0, clientContext, this, 0);
            this.client = newClient;
        } catch (Exception e) {
            return;
        }
        // Stage 1 makes the first runPendingRequest query details; when the client is not ready,
        // client.c(this) is used instead and c(result) resumes the stage after response 0.
        this.billingState = 1;
        this.setupStage = 1;
        if (newClient.a() && this.connected) {
            runPendingRequest();
        } else {
            this.client.c(this);
        }
    }

    /**
     * Response -1 changes nothing except setupStage. Response 0 processes each Purchase, 1 reports
     * a cancellation, 7 marks every listed sku as owned with -1, and any other code is reported as
     * ON_P_UPD.
     */
    @Override
    public void e(b.a.a.a.g result, List<Purchase> list) {
        int response = result.a;
        if (response != -1) {
            if (response == 0 && list != null) {
                this.listener.onBillingEvent("PURCH_UPD", list.size());
                for (Purchase purchase : list) {
                    // The value from purchase.b() is looked up as a catalogue sku, so purchases
                    // for skus absent from goodsData are ignored.
                    BillingProduct found = findProduct(purchase.b());
                    // pending purchases (state 4) are not handled yet
                    if (found == null || purchase.c.optInt("purchaseState", 1) == 4) {
                        continue;
                    }
                    // Stored so that d can match a later token result back to this product.
                    found.purchaseToken = purchase.a();
                    // consumable products have ids starting with "cons"
                    if (found.sku.length() > 3 && found.sku.substring(0, 4).equals("cons")) {
                        String purchaseToken2 = purchase.a();
                        b.a.a.a.h params2 = new b.a.a.a.h(null);
                        params2.a = purchaseToken2;
                        params2.b = null;
                        b.a.a.a.d billingClient = (b.a.a.a.d) client;
                        b.a.a.a.g result2;
                        if (!billingClient.a()) {
                            result2 = b.a.a.a.x.n;
                        } else {
                            // A non-null return from client.e moves on to the next purchase; only
                            // a null return falls through to client.g() and the immediate call to
                            // d.
                            if (billingClient.e(new b.a.a.a.h0(billingClient, params2, this), 30000L,
                                    new b.a.a.a.g0(this)) != null) {
                                continue;
                            }
                            result2 = billingClient.g();
                        }
                        d(result2, null);
                        continue;
                    }
                    // A missing acknowledged key counts as true, so such purchases are only
                    // recorded as owned with -1 and no request is sent.
                    if (purchase.c.optBoolean("acknowledged", true)) {
                        RecipeDatabase recipeDatabase = this.prefs;
                        recipeDatabase.setIntProperty("OPEN_FUNC_" + found.sku, -1L);
                        continue;
                    }
                    String purchaseToken = purchase.a();
                    b.a.a.a.a_2 params = new b.a.a.a.a_2(null);
                    params.a = null;
                    params.b = purchaseToken;
                    b.a.a.a.d billingClient = (b.a.a.a.d) client;
                    b.a.a.a.g ackResult;
                    // A client whose a() is false, an empty token, or a false m flag gives x.n,
                    // x.i or x.b_4, and that result goes straight to b.
                    if (!billingClient.a()) {
                        ackResult = b.a.a.a.x.n;
                    } else if (TextUtils.isEmpty(params.b)) {
                        b.a.a.b.a_2.f("BillingClient", "Please provide a valid purchase token.");
                        ackResult = b.a.a.a.x.i;
                    } else if (!billingClient.m) {
                        ackResult = b.a.a.a.x.b_4;
                    } else {
                        if (billingClient.e(new b.a.a.a.i0(billingClient, params, this), 30000L,
                                new l0(this)) != null) {
                            continue;
                        }
                        ackResult = billingClient.g();
                    }
                    b(ackResult);
                }
            } else if (response == 1) {
                this.listener.onPurchaseCanceled();
            } else if (response == 7) {
                // Writes -1 for every listed purchase using its own sku value, whether or not that
                // sku is in the catalogue.
                for (final Purchase purchase : list) {
                    RecipeDatabase recipeDatabase2 = this.prefs;
                    recipeDatabase2.setIntProperty("OPEN_FUNC_" + purchase.b(), -1L);
                }
                this.listener.onItemAlreadyOwned();
            } else {
                this.listener.onBillingError("ON_P_UPD", response);
            }
        }
        // Runs for every response, including -1, so a finished or failed update always leaves no
        // stage pending.
        this.setupStage = 0;
    }

    /**
     * On response 0 it finds the product whose stored purchaseToken equals str, adds 1 to its
     * OPEN_FUNC_ count (for example 2 becomes 3) and reports pendingProduct's sku as purchased. A
     * non-zero response or no matching token does nothing.
     */
    @Override
    public void d(b.a.a.a.g result, String str) {
        if (result.a == 0) {
            Iterator<BillingProduct> it = this.products.iterator();
            BillingProduct product = null;
            while (it.hasNext()) {
                BillingProduct next = it.next();
                if (next.purchaseToken.equals(str)) {
                    product = next;
                    break;
                }
            }
            if (product == null) {
                return;
            }
            RecipeDatabase recipeDatabase = this.prefs;
            recipeDatabase.setIntProperty("OPEN_FUNC_" + product.sku,
                    recipeDatabase.getLongProperty("OPEN_FUNC_" + product.sku) + 1L);
            if (this.listener != null) {
                this.listener.onProductPurchased(this.pendingProduct.sku);
            }
        }
    }

    /**
     * Response 0 marks the client connected and replays whatever stage setupStage holds; any other
     * code reaches onSetupFailed.
     */
    @Override
    public void c(b.a.a.a.g result) {
        int responseCode = result.a;
        if (responseCode == 0) {
            this.connected = true;
            runPendingRequest();
        } else if (responseCode == 3) {
            this.billingState = 0;
            if (this.listener != null) {
                this.listener.onSetupFailed(responseCode);
            }
        } else {
            if (this.listener != null) {
                this.listener.onSetupFailed(responseCode);
            }
        }
    }

    /**
     * Matches each SkuDetails to a product by the productId field of its JSON. billingState
     * becomes 10 and stage 2 follows even when the query failed, so onProductsLoaded fires either
     * way and unmatched products keep detailsLoaded false.
     */
    @Override
    public void f(b.a.a.a.g result, List<SkuDetails> list) {
        int response = result.a;
        if (response == 0) {
            for (SkuDetails o : list) {
                BillingProduct found = findProduct(o.b.optString("productId"));
                if (found != null) {
                    found.details = o;
                    found.detailsLoaded = true;
                }
            }
        } else if (this.listener != null) {
            this.listener.onBillingEvent("GH", response);
        }
        this.billingState = 10;
        if (this.listener != null) {
            this.listener.onProductsLoaded();
        }
        this.setupStage = 2;
        if (this.client.a() && this.connected) {
            runPendingRequest();
        } else {
            this.client.c(this);
        }
    }


    /**
     * Performs the step stored in setupStage. Callers first check client.a() and connected, or
     * c(result) calls it after connecting; stage 1 runs whatever billingState is, while stages 2
     * and 3 require it to be non-zero.
     */
    public void runPendingRequest() {
        int i = this.setupStage;
        if (i == 1) {
            ArrayList<String> skuList = new ArrayList<>();
            Iterator<BillingProduct> it = this.products.iterator();
            while (it.hasNext()) {
                skuList.add(it.next().sku);
            }
            ArrayList<String> skuListCopy = new ArrayList<>(skuList);
            b.a.a.a.d billingClient = (b.a.a.a.d) this.client;
            b.a.a.a.g queryResult;
            if (!billingClient.a()) {
                queryResult = b.a.a.a.x.n;
            } else if (TextUtils.isEmpty("inapp")) {
                b.a.a.b.a_2.f("BillingClient", "Please fix the input params. SKU type can't be empty.");
                queryResult = b.a.a.a.x.g_2;
            } else {
                // A non-null return ends the stage here; otherwise f is called at once with
                // client.g()'s result, so setup still advances to stage 2.
                if (billingClient.e(new b.a.a.a.c0(billingClient, "inapp", skuListCopy, null, this), 30000L,
                        new b.a.a.a.e0(this)) != null) {
                    return;
                }
                queryResult = billingClient.g();
            }
            f(queryResult, null);
        } else {
            if (this.billingState == 0) {
                return;
            }
            if (i == 2) {
                // Read synchronously; the status must be 0 and the list non-null, or nothing is
                // marked.
                Purchase.a_2 result = this.client.b("inapp");
                b.a.a.a.g stat = result.b;
                if (stat.a == 0 && result.a != null) {
                    for (final Purchase purchase : result.a) {
                        BillingProduct found = findProduct(purchase.b());
                        if (found != null) {
                            found.owned = true;
                            // Non-consumable skus are set to -1, while each listed "cons" sku adds
                            // 1 to its count, for example a stored 4 becomes 5.
                            if (found.sku.length() <= 3 || !found.sku.substring(0, 4).equals("cons")) {
                                RecipeDatabase recipeDatabase = this.prefs;
                                recipeDatabase.setIntProperty("OPEN_FUNC_" + found.sku, -1L);
                            } else {
                                RecipeDatabase recipeDatabase2 = this.prefs;
                                recipeDatabase2.setIntProperty("OPEN_FUNC_" + found.sku,
                                        recipeDatabase2.getLongProperty("OPEN_FUNC_" + found.sku) + 1L);
                            }

                        }
                    }
                }
            } else if (i == 3) {
                // pendingProduct must have been set by buy; only field g of the params is filled
                // from its details, and the rest stay null, 0 or false.
                SkuDetails details = this.pendingProduct.details;
                b.a.a.a.f params = new b.a.a.a.f();
                params.a = null;
                params.b = null;
                params.e = null;
                params.c = null;
                params.d = null;
                params.f = 0;
                params.g = details;
                params.h = false;
                // The context given to the constructor must be an Activity here, or this cast
                // throws ClassCastException.
                Activity activity = (Activity) this.context;
                Callable callable;
                Future fut;
                b.a.a.a.g stat;
                // set once the client was already told about the result
                boolean handled = false;
                b.a.a.a.d client = (b.a.a.a.d) this.client;
                if (client.a()) {
                    String skuType = params.g == null ? null : params.g.b.optString("type");
                    String skuString = params.g == null ? null : params.g.b.optString("productId");
                    boolean rewarded = params.g != null && params.g.b.has("rewardToken");
                    if (skuString == null) {
                        b.a.a.b.a_2.f("BillingClient", "Please fix the input params. SKU can't be null.");
                        stat = b.a.a.a.x.k;
                    } else if (skuType == null) {
                        b.a.a.b.a_2.f("BillingClient", "Please fix the input params. SkuType can't be null.");
                        stat = b.a.a.a.x.l;
                    } else if (!skuType.equals("subs") || client.j) {
                        // params.c was left null above, so this is false and the k check is
                        // skipped.
                        boolean isSubscriptionUpdate = params.c != null;
                        if (!isSubscriptionUpdate || client.k) {
                            // Among the fields checked here, params.g.a() is the only one not set
                            // above; when it returns null and the details carry no rewardToken,
                            // client.l is not required.
                            boolean isExtraParamsRequired = params.h || params.b != null || params.a != null
                                    || params.e != null || params.f != 0 || params.g.a() != null;
                            if ((!isExtraParamsRequired || client.l) && (!rewarded || client.l)) {
                                b.a.a.b.a_2.e("BillingClient",
                                        new StringBuilder(skuString.length() + 41 + skuType.length())
                                        .append("Constructing buy intent for ").append(skuString)
                                        .append(", item type: ").append(skuType).toString());
                                // Without client.l the s task is used, since isSubscriptionUpdate
                                // is false on this path.
                                if (client.l) {
                                    boolean isEnablePendingPurchases = client.m;
                                    boolean isEnableAutoServiceReconnection = client.p;
                                    String billingLibraryVersion = client.b_4;
                                    Bundle buyIntentExtraParams = new Bundle();
                                    buyIntentExtraParams.putString("playBillingLibraryVersion", billingLibraryVersion);
                                    if (params.f != 0) {
                                        buyIntentExtraParams.putInt("prorationMode", params.f);
                                    }
                                    if (!TextUtils.isEmpty(params.b)) {
                                        buyIntentExtraParams.putString("accountId", params.b);
                                    }
                                    if (!TextUtils.isEmpty(params.e)) {
                                        buyIntentExtraParams.putString("obfuscatedProfileId", params.e);
                                    }
                                    if (params.h) {
                                        buyIntentExtraParams.putBoolean("vr", true);
                                    }
                                    if (!TextUtils.isEmpty(params.c)) {
                                        buyIntentExtraParams.putStringArrayList("skusToReplace",
                                                new ArrayList<>(Arrays.asList(params.c)));
                                    }
                                    if (!TextUtils.isEmpty(params.d)) {
                                        buyIntentExtraParams.putString("oldSkuPurchaseToken", params.d);
                                    }
                                    if (!TextUtils.isEmpty(params.a)) {
                                        buyIntentExtraParams.putString("developerId", params.a);
                                    }
                                    if (isEnablePendingPurchases && isEnableAutoServiceReconnection) {
                                        buyIntentExtraParams.putBoolean("enablePendingPurchases", true);
                                    }
                                    if (!params.g.b.optString("skuDetailsToken").isEmpty()) {
                                        buyIntentExtraParams.putString("skuDetailsToken",
                                                params.g.b.optString("skuDetailsToken"));
                                    }
                                    if (!TextUtils.isEmpty(params.g.a())) {
                                        buyIntentExtraParams.putString("skuPackageName", params.g.a());
                                    }
                                    if (rewarded) {
                                        buyIntentExtraParams.putString("rewardToken",
                                                params.g.b.optString("rewardToken"));
                                        if (client.f != 0) {
                                            buyIntentExtraParams.putInt("childDirected", client.f);
                                        }
                                        if (client.g != 0) {
                                            buyIntentExtraParams.putInt("underAgeOfConsent", client.g);
                                        }
                                    }
                                    if (!TextUtils.isEmpty(client.r)) {
                                        buyIntentExtraParams.putString("accountName", client.r);
                                    }
                                    // With params.h false on this path, the value is 9 when
                                    // client.m is true and 6 otherwise.
                                    int buyIntentToReplaceSkusVersion = client.m ? 9 : params.h ? 7 : 6;
                                    callable = new b.a.a.a.q(client, buyIntentToReplaceSkusVersion, skuString,
                                            skuType, buyIntentExtraParams);
                                    fut = client.e(callable, 5000L, null);
                                } else if (isSubscriptionUpdate) {
                                    fut = client.e(new b.a.a.a.p(client, params, skuString), 5000L, null);
                                } else {
                                    callable = new b.a.a.a.s(client, skuString, skuType);
                                    fut = client.e(callable, 5000L, null);
                                }
                                try {
                                    // Waits at most 5000 ms for the Bundle; a timeout or
                                    // cancellation gives x.o, and any other exception gives x.n.
                                    Bundle buyIntentBundle = (Bundle) fut.get(5000L, TimeUnit.MILLISECONDS);
                                    int responseCode = b.a.a.b.a_2.d(buyIntentBundle, "BillingClient");
                                    String responseDebugMessage = b.a.a.b.a_2.c(buyIntentBundle, "BillingClient");
                                    // A non-zero code is reported to client.d right here, and
                                    // handled prevents a second report below.
                                    if (responseCode != 0) {
                                        b.a.a.b.a_2.f("BillingClient",
                                                "Unable to buy item, Error response code: " + responseCode);
                                        b.a.a.a.g.a_2 localBuilder2 = b.a.a.a.g.a();
                                        localBuilder2.a = responseCode;
                                        localBuilder2.b = responseDebugMessage;
                                        stat = localBuilder2.a();
                                        client.d(stat);
                                        handled = true;
                                    } else {
                                        // On success ProxyBillingActivity is started with the
                                        // BUY_INTENT PendingIntent and client.s as
                                        // result_receiver.
                                        Intent intentExtra = new Intent(activity, ProxyBillingActivity.class);
                                        intentExtra.putExtra("result_receiver", client.s);
                                        intentExtra.putExtra("BUY_INTENT",
                                                (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT"));
                                        activity.startActivity(intentExtra);
                                        stat = b.a.a.a.x.m;
                                        handled = true;
                                    }
                                } catch (CancellationException | TimeoutException e) {
                                    b.a.a.b.a_2.f("BillingClient", "Time out while launching billing flow: ; for sku: "
                                            + skuString + "; try to reconnect");
                                    stat = b.a.a.a.x.o;
                                } catch (Exception e) {
                                    b.a.a.b.a_2.f("BillingClient", "Exception while launching billing flow: ; for sku: "
                                            + skuString + "; try to reconnect");
                                    stat = b.a.a.a.x.n;
                                }
                            } else {
                                b.a.a.b.a_2.f("BillingClient",
                                        "Current client doesn't support extra params for buy intent.");
                                stat = b.a.a.a.x.h;
                            }
                        } else {
                            b.a.a.b.a_2.f("BillingClient", "Current client doesn't support subscriptions update.");
                            stat = b.a.a.a.x.q;
                        }
                    } else {
                        b.a.a.b.a_2.f("BillingClient", "Current client doesn't support subscriptions.");
                        stat = b.a.a.a.x.p;
                    }
                } else {
                    stat = b.a.a.a.x.n;
                }
                // Validation failures, an unready client and exceptions reach client.d here, once
                // each.
                if (!handled) {
                    client.d(stat);
                }

                // Without a listener setupStage stays 3, so the next c(result) with response 0
                // runs the purchase step again.
                if (this.listener != null) {
                    this.setupStage = 0;
                    this.listener.onBillingEvent("RESP RESP_C: ", stat.a);
                }
            }
        }
    }


    /**
     * Needs the client created by the constructor and, through stage 3, p.details loaded by the
     * details query.
     */
    public void buy(BillingProduct p) {
        this.pendingProduct = p;
        this.setupStage = 3;
        if (this.client.a() && this.connected) {
            runPendingRequest();
        } else {
            this.client.c(this);
        }
    }

    /**
     * Linear, case-sensitive scan by exact sku; with duplicate skus the first wins, and null means
     * no match, which callers skip.
     */
    public BillingProduct findProduct(String str) {
        for (BillingProduct product : this.products) {
            if (product.sku.equals(str)) {
                return product;
            }
        }
        return null;
    }


}
