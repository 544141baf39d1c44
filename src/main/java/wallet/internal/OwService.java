/*
 * Wallet load requests. Each takes a request, a Bundle and a callbacks object, and OwServiceProxy
 * sends it one-way, so results arrive later through the callbacks.
 */
package wallet.internal;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

import wallet.api.FullWalletRequestData;
import wallet.api.MaskedWalletRequestData;

public interface OwService extends IInterface {
    void loadFullWallet(FullWalletRequestData request, Bundle bundle, WalletServiceCallbacks callback) throws RemoteException;

    void loadMaskedWallet(MaskedWalletRequestData request, Bundle bundle, WalletServiceCallbacks callback) throws RemoteException;
}
