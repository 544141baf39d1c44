/*
 * Base for proxies that wrap a remote IBinder with its interface descriptor. asBinder returns the
 * wrapped binder rather than this object, so the remote binder is what gets written to a parcel.
 */
package common.binder.base;

import android.os.IBinder;
import android.os.IInterface;

/**
 * Simple helper base class for IInterface implementation proxies
 */
public class BinderWithDescriptor implements IInterface {
    public final IBinder binder;
    public final String descriptor;

    public BinderWithDescriptor(IBinder binder, String descriptor) {
        this.binder = binder;
        this.descriptor = descriptor;
    }

    @Override
    public IBinder asBinder() {
        return binder;
    }
}
