/*
 * Result that WalletCallbackStub hands to WalletServiceCallbacks.onResult (callback code 14).
 * Nothing reads its content, so it is a safe-parcel object without fields of its own; reading
 * one passes over the whole object, whatever fields the sender put in it.
 */
package wallet.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

import app.play.services.base.util.ParcelHelper;

public final class WalletResultData extends AbstractSafeParcelable {
    public static final Parcelable.Creator<WalletResultData> CREATOR = new Parcelable.Creator<WalletResultData>() {
        @Override
        public WalletResultData createFromParcel(Parcel parcel) {
            parcel.setDataPosition(ParcelHelper.validateObjectHeader(parcel));
            return new WalletResultData();
        }

        @Override
        public WalletResultData[] newArray(int size) {
            return new WalletResultData[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        ParcelHelper.finishObjectHeader(parcel, ParcelHelper.beginObjectHeader(parcel, 20293));
    }
}
