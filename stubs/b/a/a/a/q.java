// Stand-in for Play Billing's getBuyIntentExtraParams call (obfuscated name b.a.a.a.q). There is no store to pay:
// the buy ends at once with USER_CANCELED (1) and no buy intent, so no purchase is ever delivered.
package b.a.a.a;

import android.os.Bundle;

import java.util.concurrent.Callable;

public class q implements Callable<Bundle> {
    public q(d client, int apiVersion, String sku, String skuType, Bundle extraParams) {
    }

    @Override
    public Bundle call() {
        return p.declined();
    }
}
