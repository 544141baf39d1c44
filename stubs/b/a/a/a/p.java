// Stand-in for Play Billing's getBuyIntentToReplaceSkus call (obfuscated name b.a.a.a.p). There is no store to pay:
// the buy ends at once with USER_CANCELED (1) and no buy intent, so no purchase is ever delivered.
package b.a.a.a;

import android.os.Bundle;

import java.util.concurrent.Callable;

public class p implements Callable<Bundle> {
    public p(d client, f params, String sku) {
    }

    @Override
    public Bundle call() {
        return declined();
    }

    // The answer of all three buy-intent calls (p, q and s).
    static Bundle declined() {
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", 1);
        reply.putString("DEBUG_MESSAGE", "No store: the purchase was not made.");
        return reply;
    }
}
