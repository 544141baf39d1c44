/*
 * Receives sign-in callback transactions on a local binder: onTransact checks the interface token,
 * then reads each call's arguments in the order the caller wrote them. Only code 8 uses its data,
 * passing a SignInResponseData to a receiver's handler. Codes 3, 4, 6 and 7 are read and dropped,
 * and any other code is refused. A subclass must implement SignInCallbacks, and
 * SignInCallbackReceiver for code 8, because onTransact casts itself to both.
 */
package auth.signin.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;

import common.api.internal.SignInCallbackReceiver;
import common.api.internal.SignInResponseRunnable;
import signin.internal.AuthAccountData;
import signin.internal.SignInCallbacks;
import signin.internal.SignInResponseData;
import wallet.internal.WalletParcels;

/**
 * Base binder stub that receives sign-in callbacks.
 */
public class AuthCallbackStub extends Binder implements IInterface {

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        boolean handled;
        // Codes above the last call transaction are handled by Binder itself
        if (code > IBinder.LAST_CALL_TRANSACTION) {
            handled = super.onTransact(code, data, reply, flags);
        } else {
            // enforceInterface throws SecurityException when the token the caller wrote differs
            // from the descriptor given to the constructor.
            data.enforceInterface(getInterfaceDescriptor());
            handled = false;
        }
        if (handled) {
            return true;
        }
        // This cast runs before the switch, so every transaction fails with ClassCastException if
        // the concrete subclass does not implement SignInCallbacks.
        SignInCallbacks callbacks = (SignInCallbacks) this;
        switch (code) {
            case 3:
                // These arguments are read only to consume them; nothing is delivered for this
                // code.
                WalletParcels.readTypedObject(data, ConnectionResult.CREATOR);
                WalletParcels.readTypedObject(data, AuthAccountData.CREATOR);
                break;
            case 4:
            case 6:
                WalletParcels.readTypedObject(data, Status.CREATOR);
                break;
            case 7:
                WalletParcels.readTypedObject(data, Status.CREATOR);
                WalletParcels.readTypedObject(data, GoogleSignInAccount.CREATOR);
                break;
            case 8:
                SignInResponseData response = WalletParcels.readTypedObject(data, SignInResponseData.CREATOR);
                SignInCallbackReceiver receiver = (SignInCallbackReceiver) callbacks;
                receiver.handler.post(new SignInResponseRunnable(receiver, response));
                break;
            default:
                return false;
        }
        // Every handled code reports success, even those whose data were discarded.
        reply.writeNoException();
        return true;
    }

    public AuthCallbackStub(String descriptor) {
        attachInterface(this, descriptor);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

}
