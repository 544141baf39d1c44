/*
 * Client proxy for the wallet service. Each load method writes the interface token, the request, a
 * Bundle and the callbacks binder, then sends a one-way transaction with no reply parcel. Results
 * come back only through the passed callbacks, which must be a WalletCallbackStub so that it can
 * be written as a binder.
 */
package wallet.internal;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import wallet.api.FullWalletRequestData;
import wallet.api.MaskedWalletRequestData;

public final class OwServiceProxy implements OwService, IInterface {
    public final IBinder binder;
    public final String descriptor;

    public OwServiceProxy(IBinder iBinder) {
        this.binder = iBinder;
        // The methods write the same literal as their token instead of reading this field.
        this.descriptor = "com.google.android.gms.wallet.internal.IOwService";
    }

    @Override
    public final IBinder asBinder() {
        return this.binder;
    }

    @Override
    public final void loadMaskedWallet(MaskedWalletRequestData request, Bundle bundle, WalletServiceCallbacks callbacks) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        obtain.writeInterfaceToken("com.google.android.gms.wallet.internal.IOwService");
        WalletParcels.writeTypedObject(obtain, request);
        WalletParcels.writeTypedObject(obtain, bundle);
        // A callbacks object that is not a WalletCallbackStub throws ClassCastException before
        // anything is sent.
        obtain.writeStrongBinder((WalletCallbackStub) callbacks);
        try {
            // FLAG_ONEWAY: transact returns without waiting, and a null reply parcel is allowed.
            this.binder.transact(14, obtain, null, IBinder.FLAG_ONEWAY);
        } finally {
            obtain.recycle();
        }
    }

    @Override
    public final void loadFullWallet(FullWalletRequestData request, Bundle bundle, WalletServiceCallbacks callbacks) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        obtain.writeInterfaceToken("com.google.android.gms.wallet.internal.IOwService");
        WalletParcels.writeTypedObject(obtain, request);
        WalletParcels.writeTypedObject(obtain, bundle);
        obtain.writeStrongBinder((WalletCallbackStub) callbacks);
        try {
            this.binder.transact(19, obtain, null, IBinder.FLAG_ONEWAY);
        } finally {
            obtain.recycle();
        }
    }
}
