/*
 * Local binder that checks the interface token of each incoming call and forwards the rest to
 * dispatchTransaction, which subclasses override per code. Framework codes above
 * IBinder.LAST_CALL_TRANSACTION never reach it.
 */
package common.binder.base;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class DispatchingBinderStub extends Binder implements IInterface {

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
        return dispatchTransaction(code, data, reply, flags);
    }

    /**
     * By default every code is reported as unhandled. Overrides receive data already positioned
     * after the interface token.
     */
    public boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
        return false;
    }

    public DispatchingBinderStub(String descriptor) {
        attachInterface(this, descriptor);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
