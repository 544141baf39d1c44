/*
 * Checks binder plumbing in both directions with hand-built Parcels. Proxies (OwServiceProxy,
 * InAppBillingProxy) are pointed at in-process DispatchingBinderStub services that record each
 * transaction's code, arguments and mode. Callback stubs instead get transact called directly with
 * parcels laid out as a remote caller would write them: interface token first, then the arguments
 * in order, with typed objects going through WalletParcels. Each recorder builds one string per
 * call, so a single assertEquals checks order, codes and values together.
 */
package wallet.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.google.android.gms.common.api.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import billing.internal.InAppBillingProxy;
import common.api.internal.SignInCallbackReceiver;
import common.binder.base.DispatchingBinderStub;
import signin.internal.SignInResponseData;
import wallet.api.FullWalletRequestData;
import wallet.api.MaskedWalletRequestData;
import wallet.api.WalletResultData;

/** Binder calls go out with their code and arguments, and incoming ones reach their handlers. */
@RunWith(RobolectricTestRunner.class)
public class BinderCallsTest {
    /**
     * The descriptor the wallet callback stub expects at the head of every parcel;
     * aWrongInterfaceTokenIsRefused shows that any other token is refused.
     */
    private static final String CALLBACKS = "com.google.android.gms.wallet.internal.IWalletServiceCallbacks";
    private static final String BILLING = "com.android.vending.billing.IInAppBillingService";

    static class Callbacks extends WalletCallbackBase {
        final List<String> calls = new ArrayList<>();

        @Override
        public void onFlagResult(int value, boolean flag, Bundle bundle) {
            calls.add("flag " + value + " " + flag + " " + bundle.getString("k"));
        }

        @Override
        public void onStatusResult(Status status, boolean flag, Bundle bundle) {
            calls.add("status " + status.getStatusCode() + " " + flag + " " + bundle.getString("k"));
        }

        @Override
        public void onResult(Status status, WalletResultData result, Bundle bundle) {
            calls.add("result " + status.getStatusCode() + " " + result.getClass().getSimpleName() + " " + bundle.getString("k"));
        }
    }

    /**
     * The handler runs on the main looper, so responses arrive only after that looper idles.
     */
    static class Receiver extends SignInCallbackReceiver {
        final List<SignInResponseData> responses = new ArrayList<>();

        Receiver() {
            super(new Handler(Looper.getMainLooper()));
        }

        @Override
        public void onSignInResponse(SignInResponseData response) {
            responses.add(response);
        }
    }

    /** A billing service that records each call and answers with the given reply. */
    static class BillingService extends DispatchingBinderStub {
        final List<String> calls = new ArrayList<>();

        BillingService() {
            super(BILLING);
        }

        /**
         * After the interface token, every billing call starts with an int and two strings. Code 5
         * replies with the int 8; code 8 reads two more strings and a Bundle and replies with a
         * Bundle; any other code replies with an exception.
         */
        @Override
        public boolean dispatchTransaction(int code, Parcel data, Parcel reply, int mode) {
            StringBuilder call = new StringBuilder().append(code).append(' ').append(data.readInt());
            call.append(' ').append(data.readString()).append(' ').append(data.readString());
            if (code == 5) {
                reply.writeNoException();
                reply.writeInt(8);
            } else if (code == 8) {
                call.append(' ').append(data.readString()).append(' ').append(data.readString());
                call.append(' ').append(WalletParcels.readTypedObject(data, Bundle.CREATOR).getString("k"));
                reply.writeNoException();
                WalletParcels.writeTypedObject(reply, bundle("intent"));
            } else {
                // Written as an exception reply so the proxy side rethrows it, as
                // inAppBillingProxyRethrowsARemoteException expects.
                reply.writeException(new IllegalStateException("service gone"));
            }
            calls.add(call.toString());
            return true;
        }
    }

    private static Bundle bundle(String value) {
        Bundle bundle = new Bundle();
        bundle.putString("k", value);
        return bundle;
    }

    /**
     * Starts a parcel with the interface token that the receiving stub compares against its own
     * descriptor.
     */
    private static Parcel call(String token) {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(token);
        return data;
    }

    /**
     * Callback parcels for the status and result calls put a typed Status right after the token.
     */
    private static Parcel statusCall(int statusCode) {
        Parcel data = call(CALLBACKS);
        WalletParcels.writeTypedObject(data, new Status(statusCode));
        return data;
    }

    @Test
    public void owServiceProxySendsRequestBundleAndCallbacks() throws RemoteException {
        final List<String> got = new ArrayList<>();
        final List<IBinder> binders = new ArrayList<>();
        DispatchingBinderStub service = new DispatchingBinderStub("com.google.android.gms.wallet.internal.IOwService") {
            @Override
            public boolean dispatchTransaction(int code, Parcel data, Parcel reply, int mode) {
                // Code 14 carries a masked wallet request, and any other code is read as a full
                // one; the test sends only 14 and 19.
                Parcelable.Creator<?> request = code == 14 ? MaskedWalletRequestData.CREATOR : FullWalletRequestData.CREATOR;
                got.add(code + " " + WalletParcels.readTypedObject(data, request).getClass().getSimpleName() + " "
                        + WalletParcels.readTypedObject(data, Bundle.CREATOR).getString("k") + " " + mode);
                // The callback binder is written last, after the request and the Bundle.
                binders.add(data.readStrongBinder());
                return true;
            }
        };
        Callbacks callbacks = new Callbacks();
        OwServiceProxy proxy = new OwServiceProxy(service);
        proxy.loadMaskedWallet(new MaskedWalletRequestData(), bundle("m"), callbacks);
        proxy.loadFullWallet(new FullWalletRequestData(), bundle("f"), callbacks);
        // Mode 1 is IBinder.FLAG_ONEWAY, so both loads go out one-way.
        assertEquals("[14 MaskedWalletRequestData m 1, 19 FullWalletRequestData f 1]", got.toString());
        // In process, readStrongBinder returns the very callbacks object that the proxy wrote.
        assertEquals(Arrays.asList(callbacks, callbacks), binders);
    }

    @Test
    public void walletCallbackStubHandsCallsToItsCallbacks() throws RemoteException {
        Callbacks callbacks = new Callbacks();
        Parcel flag = call(CALLBACKS);
        flag.writeInt(7);
        // Here 1 stands for true, and the 0 written for the status call below stands for false.
        flag.writeInt(1);
        WalletParcels.writeTypedObject(flag, bundle("a"));
        // Codes 3, 9 and 14 reach onFlagResult, onStatusResult and onResult, as the expected
        // record shows; no reply parcel is passed because the calls are one-way.
        assertTrue(callbacks.transact(3, flag, null, IBinder.FLAG_ONEWAY));
        Parcel status = statusCall(5);
        status.writeInt(0);
        WalletParcels.writeTypedObject(status, bundle("b"));
        callbacks.transact(9, status, null, IBinder.FLAG_ONEWAY);
        Parcel result = statusCall(0);
        WalletParcels.writeTypedObject(result, new WalletResultData());
        WalletParcels.writeTypedObject(result, bundle("c"));
        callbacks.transact(14, result, null, IBinder.FLAG_ONEWAY);
        assertEquals("[flag 7 true a, status 5 false b, result 0 WalletResultData c]", callbacks.calls.toString());
    }

    @Test
    public void walletCallbackStubReadsAndDropsOtherCodes() throws RemoteException {
        Callbacks callbacks = new Callbacks();
        Parcel dropped = statusCall(8);
        WalletParcels.writeTypedObject(dropped, new BinaryDataOne(new byte[] {1, 2}));
        WalletParcels.writeTypedObject(dropped, bundle("d"));
        // Code 7 reaches no override here, yet it is accepted after reading a Status, a typed
        // object and a Bundle.
        assertTrue(callbacks.transact(7, dropped, null, IBinder.FLAG_ONEWAY));
        // Every argument, the trailing Bundle too, was read.
        assertEquals(dropped.dataSize(), dropped.dataPosition());
        // Code 5 is not recognised, so transact returns false.
        assertFalse(callbacks.transact(5, call(CALLBACKS), null, IBinder.FLAG_ONEWAY));
        assertTrue(callbacks.calls.isEmpty());
    }

    @Test
    public void authCallbackStubPostsTheResponseToItsHandler() throws RemoteException {
        Receiver receiver = new Receiver();
        Parcel data = call("com.google.android.gms.signin.internal.ISignInCallbacks");
        WalletParcels.writeTypedObject(data, new SignInResponseData());
        Parcel reply = Parcel.obtain();
        // Flags 0 make this a two-way call; the reply gets an exception header, which
        // readException checks.
        receiver.transact(8, data, reply, 0);
        reply.readException();
        // The response is posted to the handler rather than delivered during transact.
        assertTrue(receiver.responses.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, receiver.responses.size());
    }

    @Test
    public void inAppBillingProxySendsCallsAndReturnsReplies() throws RemoteException {
        BillingService service = new BillingService();
        InAppBillingProxy proxy = new InAppBillingProxy(service);
        // The code 5 reply of 8 becomes the return value; the record shows the int 3, the package
        // and the token as sent.
        assertEquals(8, proxy.consumePurchase(3, "pkg", "token"));
        assertEquals("intent", proxy.getBuyIntentWithExtras(6, "pkg", "sku", "inapp", "dev", bundle("extra")).getString("k"));
        assertEquals("[5 3 pkg token, 8 6 pkg sku inapp null extra]", service.calls.toString());
    }

    @Test
    public void inAppBillingProxyRethrowsARemoteException() {
        InAppBillingProxy proxy = new InAppBillingProxy(new BillingService());
        // isBillingSupported uses neither code 5 nor code 8, so the stub's exception reply is
        // rethrown here.
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> proxy.isBillingSupported(3, "pkg", "inapp"));
        assertEquals("service gone", e.getMessage());
    }

    @Test
    public void aWrongInterfaceTokenIsRefused() throws RemoteException {
        // When the stub's descriptor differs from the proxy's token, consumePurchase ends in a
        // SecurityException.
        assertThrows(SecurityException.class, () -> new InAppBillingProxy(new DispatchingBinderStub("other")).consumePurchase(3, "pkg", "token"));
        Callbacks callbacks = new Callbacks();
        Receiver receiver = new Receiver();
        for (Binder binder : new Binder[] {callbacks, receiver}) {
            Parcel data = call("other");
            data.writeInt(1);
            Parcel reply = Parcel.obtain();
            // The two callback stubs write the SecurityException into the reply, where
            // readException throws it, and no callback is recorded.
            binder.transact(binder == callbacks ? 4 : 6, data, reply, 0);
            assertThrows(SecurityException.class, reply::readException);
        }
        assertTrue(callbacks.calls.isEmpty());
    }
}
