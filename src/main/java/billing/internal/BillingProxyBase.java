/*
 * Base for billing proxies. createRequestParcel and transactForReply are used as a pair: the first
 * starts a request with the interface token, and the second sends it and hands back the reply.
 */
package billing.internal;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class BillingProxyBase implements IInterface {
    public final IBinder binder;
    public final String descriptor;

    public BillingProxyBase(IBinder iBinder, String descriptor) {
        this.binder = iBinder;
        this.descriptor = descriptor;
    }

    @Override
    public IBinder asBinder() {
        return this.binder;
    }

    public final Parcel createRequestParcel() {
        Parcel obtain = Parcel.obtain();
        obtain.writeInterfaceToken(this.descriptor);
        return obtain;
    }

    /**
     * Takes ownership of the request and always recycles it in the finally block; the caller owns
     * the returned reply and must recycle it. readException rethrows an exception written by the
     * remote side, and the reply is recycled before a RuntimeException propagates.
     */
    public final Parcel transactForReply(int code, Parcel request) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        try {
            this.binder.transact(code, request, obtain, 0);
            obtain.readException();
            return obtain;
        } catch (RuntimeException e) {
            obtain.recycle();
            throw e;
        } finally {
            request.recycle();
        }
    }
}
