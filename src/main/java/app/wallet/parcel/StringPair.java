/*
 * Holds a key and value string written as tagged fields 2 and 3 in one object header.
 * StringPairListCreator decodes lists of it through CREATOR.
 */
package app.wallet.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

import app.play.services.base.util.ParcelHelper;

public final class StringPair extends AbstractSafeParcelable {
    public static final Parcelable.Creator<StringPair> CREATOR = new StringPairCreator();
    public String key;
    public String value;

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int headerStart = ParcelHelper.beginObjectHeader(parcel, 20293);
        // The key is written before the value, under id 2, and StringPairCreator maps id 2 back to
        // key.
        ParcelHelper.writeString(parcel, 2, this.key, false);
        ParcelHelper.writeString(parcel, 3, this.value, false);
        ParcelHelper.finishObjectHeader(parcel, headerStart);
    }

    public StringPair(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
