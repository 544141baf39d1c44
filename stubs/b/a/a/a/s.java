// Stand-in for Play Billing's getBuyIntent call (obfuscated name b.a.a.a.s). There is no store to pay:
// the buy ends at once with USER_CANCELED (1) and no buy intent, so no purchase is ever delivered.
package b.a.a.a;

import android.os.Bundle;

import java.util.concurrent.Callable;

public class s implements Callable<Bundle> {
    public s(d client, String sku, String skuType) {
    }

    @Override
    public Bundle call() {
        return p.declined();
    }
}
