/*
 * Result callbacks that WalletCallbackStub invokes for codes 3, 9 and 14, each receiving the
 * Bundle read last from the transaction.
 */
package wallet.internal;

import android.os.Bundle;
import android.os.IInterface;

import com.google.android.gms.common.api.Status;

import wallet.api.WalletResultData;

public interface WalletServiceCallbacks extends IInterface {
    void onFlagResult(int value, boolean flag, Bundle bundle);

    void onStatusResult(Status status, boolean flag, Bundle bundle);

    void onResult(Status status, WalletResultData result, Bundle bundle);
}
