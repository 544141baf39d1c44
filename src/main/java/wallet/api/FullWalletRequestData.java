/*
 * Request that OwServiceProxy.loadFullWallet sends to the wallet service (code 19).
 * Nothing reads its content, so it is a safe-parcel object without fields of its own; reading
 * one passes over the whole object, whatever fields the sender put in it.
 */
package wallet.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

import app.play.services.base.util.ParcelHelper;

public final class FullWalletRequestData extends AbstractSafeParcelable {
    public static final Parcelable.Creator<FullWalletRequestData> CREATOR = new Parcelable.Creator<FullWalletRequestData>() {
        @Override
        public FullWalletRequestData createFromParcel(Parcel parcel) {
            parcel.setDataPosition(ParcelHelper.validateObjectHeader(parcel));
            return new FullWalletRequestData();
        }

        @Override
        public FullWalletRequestData[] newArray(int size) {
            return new FullWalletRequestData[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        ParcelHelper.finishObjectHeader(parcel, ParcelHelper.beginObjectHeader(parcel, 20293));
    }
}
