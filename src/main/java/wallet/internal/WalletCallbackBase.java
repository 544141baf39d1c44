/*
 * Binds the wallet callbacks descriptor, so subclasses only supply the three callback methods.
 */
package wallet.internal;

public abstract class WalletCallbackBase extends WalletCallbackStub implements WalletServiceCallbacks {
    public WalletCallbackBase() {
        super("com.google.android.gms.wallet.internal.IWalletServiceCallbacks");
    }
}
