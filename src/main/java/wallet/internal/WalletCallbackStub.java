/*
 * Receives wallet callback transactions: after the interface-token check, each code's arguments
 * are read in the caller's order. Codes 3, 9 and 14 read their own trailing Bundle and pass
 * everything to the matching WalletServiceCallbacks method. The other known codes read and discard
 * their arguments and then one final Bundle, and unknown codes return false. No reply is ever
 * written. The concrete class must extend WalletCallbackBase, because onTransact casts itself to
 * it.
 */
package wallet.internal;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.wallet.FullWallet;
import com.google.android.gms.wallet.MaskedWallet;

import wallet.api.WalletPayload;
import wallet.api.WalletResultData;

public class WalletCallbackStub extends Binder implements IInterface {

    public WalletCallbackStub(String interfaceDescriptor) {
        attachInterface(this, interfaceDescriptor);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        boolean handled;
        // Codes above the last call transaction are handled by Binder itself
        if (code > IBinder.LAST_CALL_TRANSACTION) {
            handled = super.onTransact(code, data, reply, flags);
        } else {
            data.enforceInterface(getInterfaceDescriptor());
            handled = false;
        }
        if (handled) {
            return true;
        }
        // The cast fails with ClassCastException for any direct subclass of this stub that does
        // not extend WalletCallbackBase.
        WalletServiceCallbacks callback = (WalletCallbackBase) this;
        boolean flag = false;
        switch (code) {
            case 1:
                data.readInt();
                WalletParcels.readTypedObject(data, MaskedWallet.CREATOR);
                break;
            case 2:
                data.readInt();
                WalletParcels.readTypedObject(data, FullWallet.CREATOR);
                break;
            case 3: {
                int value = data.readInt();
                // The boolean travels as an int, with nonzero meaning true. For example, the ints
                // 7 then 1 followed by a bundle give onFlagResult(7, true, bundle).
                if (data.readInt() != 0) {
                    flag = true;
                }
                callback.onFlagResult(value, flag, WalletParcels.readTypedObject(data, Bundle.CREATOR));
                // Returns before the shared trailing read, because the bundle was already consumed
                // as the third argument.
                return true;
            }
            case 4:
                data.readInt();
                break;
            case 6: {
                data.readInt();
                data.readInt();
                break;
            }
            case 7:
                // A Status and a BinaryDataOne, decoded through its creator, then discarded.
                WalletParcels.readTypedObject(data, Status.CREATOR);
                WalletParcels.readTypedObject(data, BinaryDataOne.CREATOR);
                break;
            case 8:
            // These codes carry only a Status before the trailing Bundle.
            case 11:
            case 13:
                WalletParcels.readTypedObject(data, Status.CREATOR);
                break;
            case 9:
                Status status = WalletParcels.readTypedObject(data, Status.CREATOR);
                if (data.readInt() != 0) {
                    flag = true;
                }
                callback.onStatusResult(status, flag, WalletParcels.readTypedObject(data, Bundle.CREATOR));
                return true;
            case 10:
                WalletParcels.readTypedObject(data, Status.CREATOR);
                WalletParcels.readTypedObject(data, BinaryDataTwo.CREATOR);
                break;
            case 12:
                WalletParcels.readTypedObject(data, Status.CREATOR);
                WalletParcels.readTypedObject(data, WalletPayload.CREATOR);
                break;
            case 14:
                // Java evaluates arguments left to right, which matches the parcel order of
                // Status, WalletResultData, then Bundle.
                callback.onResult(WalletParcels.readTypedObject(data, Status.CREATOR), WalletParcels.readTypedObject(data, WalletResultData.CREATOR), WalletParcels.readTypedObject(data, Bundle.CREATOR));
                return true;
            case 15:
                WalletParcels.readTypedObject(data, Status.CREATOR);
                WalletParcels.readTypedObject(data, RemoteViewsData.CREATOR);
                break;
            case 16:
                WalletParcels.readTypedObject(data, Status.CREATOR);
                WalletParcels.readTypedObject(data, BinaryDataThree.CREATOR);
                break;
            // Any code without a case, such as 5, falls here, and returning false marks the
            // transaction as unknown.
            default:
                return false;
        }
        // The remaining callbacks end with a bundle
        WalletParcels.readTypedObject(data, Bundle.CREATOR);
        return true;
    }
}
