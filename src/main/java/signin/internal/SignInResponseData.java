/*
 * Sign-in response that AuthCallbackStub posts to its SignInCallbackReceiver (code 8).
 * Nothing reads its content, so it is a safe-parcel object without fields of its own; reading
 * one passes over the whole object, whatever fields the sender put in it.
 */
package signin.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

import app.play.services.base.util.ParcelHelper;

public final class SignInResponseData extends AbstractSafeParcelable {
    public static final Parcelable.Creator<SignInResponseData> CREATOR = new Parcelable.Creator<SignInResponseData>() {
        @Override
        public SignInResponseData createFromParcel(Parcel parcel) {
            parcel.setDataPosition(ParcelHelper.validateObjectHeader(parcel));
            return new SignInResponseData();
        }

        @Override
        public SignInResponseData[] newArray(int size) {
            return new SignInResponseData[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        ParcelHelper.finishObjectHeader(parcel, ParcelHelper.beginObjectHeader(parcel, 20293));
    }
}
