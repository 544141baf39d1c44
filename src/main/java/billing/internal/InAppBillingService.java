/*
 * Declares the billing calls a client makes on a remote service. InAppBillingProxy turns each one
 * into a single binder transaction whose reply carries either an int response code or a Bundle.
 * Every method can throw RemoteException when the transaction fails. The first argument is an API
 * version, which the proxy sends as given only in isBillingSupported and getBuyIntentWithExtras;
 * the other methods send a fixed number.
 */
package billing.internal;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

public interface InAppBillingService extends IInterface {

    int isBillingSupported(int apiVer, String pkgName, String type) throws RemoteException;

    Bundle getSubscriptionPurchases(int apiVer, String pkgName, String type, String continuationToken, Bundle bundle) throws RemoteException;

    Bundle getSkuDetailsExtended(int apiVer, String pkgName, String type, Bundle bundle) throws RemoteException;

    Bundle getPurchases(int apiVer, String pkgName, String type, String continuationToken) throws RemoteException;

    Bundle getPurchasesWithBundle(int apiVer, String pkgName, String type, Bundle bundle1, Bundle bundle2) throws RemoteException;

    Bundle getBuyIntent(int apiVer, String pkgName, String sku, String type, String extra) throws RemoteException;

    Bundle getBuyIntentWithBundle(int apiVer, String pkgName, String sku, Bundle bundle) throws RemoteException;

    Bundle getBuyIntentWithExtras(int apiVer, String pkgName, String sku, String type, String extra, Bundle bundle) throws RemoteException;

    Bundle getAvailableSkus(int apiVer, String pkgName, String category, Bundle skusBundle) throws RemoteException;

    Bundle getSkuDetailsList(int apiVer, String pkgName, List<String> moreSkus, String category, String callerId, String extraTag) throws RemoteException;

    /**
     * Like isBillingSupported, this answers with a bare int read straight from the reply.
     */
    int consumePurchase(int apiVer, String pkgName, String purchaseToken) throws RemoteException;
}
