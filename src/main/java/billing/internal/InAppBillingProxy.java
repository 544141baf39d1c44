/*
 * Client side of the billing interface. Every method builds a request parcel headed by the
 * interface token, writes its arguments in the order the service reads them, and sends a fixed
 * transaction code through transactForReply. It then reads one int or one Bundle from the reply
 * and recycles it. The request is recycled inside transactForReply, so no method touches it after
 * sending, and remote exceptions surface there before any reply field is read. For example,
 * consumePurchase(3, pkg, token) sends the token, 3, pkg and token as code 5, and returns the
 * first int of the reply.
 */
package billing.internal;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

import wallet.internal.WalletParcels;

public final class InAppBillingProxy extends BillingProxyBase implements InAppBillingService {

    public InAppBillingProxy(IBinder binder) {
        // Every request parcel starts with this descriptor, via createRequestParcel.
        super(binder, "com.android.vending.billing.IInAppBillingService");
    }

    @Override
    public final int isBillingSupported(int apiVer, String pkgName, String type) throws RemoteException {
        Parcel createRequestParcel = createRequestParcel();
        createRequestParcel.writeInt(apiVer);
        createRequestParcel.writeString(pkgName);
        createRequestParcel.writeString(type);
        // Code 1, sent as a blocking call because transactForReply passes flag 0. Unlike most
        // methods here, apiVer is forwarded unchanged.
        Parcel reply = transactForReply(1, createRequestParcel);
        // The reply holds a bare int, so no typed-object read is needed.
        int responseCode = reply.readInt();
        reply.recycle();
        return responseCode;
    }

    @Override
    public final Bundle getSkuDetailsExtended(int apiVer, String pkgName, String type, Bundle bundle) throws RemoteException {
        Bundle bundle2 = null;
        Parcel createRequestParcel = createRequestParcel();
        // The version sent is always 9, whatever apiVer holds. The call goes out as code 902 with
        // a trailing Bundle.
        createRequestParcel.writeInt(9);
        createRequestParcel.writeString(pkgName);
        createRequestParcel.writeString(type);
        WalletParcels.writeTypedObject(createRequestParcel, bundle);
        Parcel transactForReply = transactForReply(902, createRequestParcel);
        bundle2 = WalletParcels.readTypedObject(transactForReply, Bundle.CREATOR);
        // The reply is recycled only after the Bundle has been read from it, because recycling
        // returns the parcel to the pool.
        transactForReply.recycle();
        return bundle2;
    }

    @Override
    public final Bundle getPurchases(int apiVer, String pkgName, String type, String continuationToken) throws RemoteException {
        Bundle bundle = null;
        Parcel createRequestParcel = createRequestParcel();
        // Sends version 3 and the three strings in parameter order, as code 4.
        createRequestParcel.writeInt(3);
        createRequestParcel.writeString(pkgName);
        createRequestParcel.writeString(type);
        createRequestParcel.writeString(continuationToken);
        Parcel transactForReply = transactForReply(4, createRequestParcel);
        bundle = WalletParcels.readTypedObject(transactForReply, Bundle.CREATOR);
        transactForReply.recycle();
        return bundle;
    }

    @Override
    public final Bundle getPurchasesWithBundle(int apiVer, String pkgName, String type, Bundle bundle1, Bundle bundle2) throws RemoteException {
        Bundle bundle = null;
        Parcel createRequestParcel = createRequestParcel();
        // Sends version 10, two strings, then both bundles in argument order, as code 901.
        createRequestParcel.writeInt(10);
        createRequestParcel.writeString(pkgName);
        createRequestParcel.writeString(type);
        WalletParcels.writeTypedObject(createRequestParcel, bundle1);
        WalletParcels.writeTypedObject(createRequestParcel, bundle2);
        Parcel transactForReply = transactForReply(901, createRequestParcel);
        bundle = WalletParcels.readTypedObject(transactForReply, Bundle.CREATOR);
        transactForReply.recycle();
        return bundle;
    }

    @Override
    public final Bundle getBuyIntent(int apiVer, String pkgName, String sku, String type, String oType) throws RemoteException {
        Parcel createRequestParcel = createRequestParcel();
        // Version 3 and code 3. The fifth string is always null, so oType is never sent.
        createRequestParcel.writeInt(3);
        createRequestParcel.writeString(pkgName);
        createRequestParcel.writeString(sku);
        createRequestParcel.writeString(type);
        createRequestParcel.writeString(null);
        Parcel reply = transactForReply(3, createRequestParcel);
        Bundle bundle = WalletParcels.readTypedObject(reply, Bundle.CREATOR);
        reply.recycle();
        return bundle;
    }

    @Override
    public final Bundle getBuyIntentWithBundle(int apiVer, String pkgName, String sku, Bundle bundle) throws RemoteException {
        Bundle bundle2 = null;
        Parcel createRequestParcel = createRequestParcel();
        // Version 9 and code 12. Only pkgName, sku and the bundle are sent.
        createRequestParcel.writeInt(9);
        createRequestParcel.writeString(pkgName);
        createRequestParcel.writeString(sku);
        WalletParcels.writeTypedObject(createRequestParcel, bundle);
        Parcel transactForReply = transactForReply(12, createRequestParcel);
        bundle2 = WalletParcels.readTypedObject(transactForReply, Bundle.CREATOR);
        transactForReply.recycle();
        return bundle2;
    }

    @Override
    public final Bundle getBuyIntentWithExtras(int apiVer, String pkgName, String sku, String type, String oType, Bundle bundle) throws RemoteException {
        Bundle bundle2 = null;
        Parcel createRequestParcel = createRequestParcel();
        // Forwards apiVer unchanged and, as in getBuyIntent, writes null in place of oType before
        // the bundle. Sent as code 8.
        createRequestParcel.writeInt(apiVer);
        createRequestParcel.writeString(pkgName);
        createRequestParcel.writeString(sku);
        createRequestParcel.writeString(type);
        createRequestParcel.writeString(null);
        WalletParcels.writeTypedObject(createRequestParcel, bundle);
        Parcel transactForReply = transactForReply(8, createRequestParcel);
        bundle2 = WalletParcels.readTypedObject(transactForReply, Bundle.CREATOR);
        transactForReply.recycle();
        return bundle2;
    }

    @Override
    public final int consumePurchase(int apiVer, String pkgName, String token) throws RemoteException {
        Parcel createRequestParcel = createRequestParcel();
        // Version 3 and code 5. The reply is the int response code.
        createRequestParcel.writeInt(3);
        createRequestParcel.writeString(pkgName);
        createRequestParcel.writeString(token);
        Parcel transactForReply = transactForReply(5, createRequestParcel);
        int responseCode = transactForReply.readInt();
        transactForReply.recycle();
        return responseCode;
    }

    @Override
    public final Bundle getSubscriptionPurchases(int apiVer, String pkgName, String type, String continuationToken, Bundle bundle) throws RemoteException {
        Bundle bundle2 = null;
        Parcel createRequestParcel = createRequestParcel();
        // Version 9, then type and continuationToken before the bundle, as code 11.
        createRequestParcel.writeInt(9);
        createRequestParcel.writeString(pkgName);
        createRequestParcel.writeString(type);
        createRequestParcel.writeString(continuationToken);
        WalletParcels.writeTypedObject(createRequestParcel, bundle);
        Parcel transactForReply = transactForReply(11, createRequestParcel);
        bundle2 = WalletParcels.readTypedObject(transactForReply, Bundle.CREATOR);
        transactForReply.recycle();
        return bundle2;
    }

    @Override
    public final Bundle getAvailableSkus(int apiVer, String pkgName, String sku, Bundle bundle) throws RemoteException {
        Bundle bundle2 = null;
        Parcel createRequestParcel = createRequestParcel();
        // Version 3 and code 2. The bundle follows the two strings.
        createRequestParcel.writeInt(3);
        createRequestParcel.writeString(pkgName);
        createRequestParcel.writeString(sku);
        WalletParcels.writeTypedObject(createRequestParcel, bundle);
        Parcel transactForReply = transactForReply(2, createRequestParcel);
        bundle2 = WalletParcels.readTypedObject(transactForReply, Bundle.CREATOR);
        transactForReply.recycle();
        return bundle2;
    }

    @Override
    public final Bundle getSkuDetailsList(int apiVer, String pkgName, List<String> list, String continuationToken, String type, String extra) throws RemoteException {
        Bundle bundle = null;
        Parcel createRequestParcel = createRequestParcel();
        // Version 5 and code 7. writeStringList writes a count followed by the strings, with -1
        // for a null list, and extra is replaced by null.
        createRequestParcel.writeInt(5);
        createRequestParcel.writeString(pkgName);
        createRequestParcel.writeStringList(list);
        createRequestParcel.writeString(continuationToken);
        createRequestParcel.writeString(type);
        createRequestParcel.writeString(null);
        Parcel transactForReply = transactForReply(7, createRequestParcel);
        bundle = WalletParcels.readTypedObject(transactForReply, Bundle.CREATOR);
        transactForReply.recycle();
        return bundle;
    }
}
