/*
 * Payload of wallet callback code 12, which WalletCallbackStub reads and drops.
 * Nothing reads its content, so it is a safe-parcel object without fields of its own; reading
 * one passes over the whole object, whatever fields the sender put in it.
 */
package wallet.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

import app.play.services.base.util.ParcelHelper;

public final class WalletPayload extends AbstractSafeParcelable {
    public static final Parcelable.Creator<WalletPayload> CREATOR = new Parcelable.Creator<WalletPayload>() {
        @Override
        public WalletPayload createFromParcel(Parcel parcel) {
            parcel.setDataPosition(ParcelHelper.validateObjectHeader(parcel));
            return new WalletPayload();
        }

        @Override
        public WalletPayload[] newArray(int size) {
            return new WalletPayload[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        ParcelHelper.finishObjectHeader(parcel, ParcelHelper.beginObjectHeader(parcel, 20293));
    }
}
