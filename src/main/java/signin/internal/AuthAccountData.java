/*
 * Account result of sign-in callback code 3, which AuthCallbackStub reads and drops.
 * Nothing reads its content, so it is a safe-parcel object without fields of its own; reading
 * one passes over the whole object, whatever fields the sender put in it.
 */
package signin.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

import app.play.services.base.util.ParcelHelper;

public final class AuthAccountData extends AbstractSafeParcelable {
    public static final Parcelable.Creator<AuthAccountData> CREATOR = new Parcelable.Creator<AuthAccountData>() {
        @Override
        public AuthAccountData createFromParcel(Parcel parcel) {
            parcel.setDataPosition(ParcelHelper.validateObjectHeader(parcel));
            return new AuthAccountData();
        }

        @Override
        public AuthAccountData[] newArray(int size) {
            return new AuthAccountData[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        ParcelHelper.finishObjectHeader(parcel, ParcelHelper.beginObjectHeader(parcel, 20293));
    }
}
