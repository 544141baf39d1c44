/*
 * Decodes a ValuePair from a Parcel by mapping id 2 to the key and id 3 to the value, up to the
 * header's end offset. Other ids are skipped, and missing strings stay null.
 */
package app.wallet.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import app.play.services.base.util.ParcelHelper;

public final class ValuePairCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelHelper.validateObjectHeader(parcel);
        String key = null;
        String value = null;
        while (parcel.dataPosition() < end) {
            int readInt = parcel.readInt();
            int fieldId = 65535 & readInt;
            if (fieldId != 2) {
                // Any id other than 2 or 3 is passed, with its full header int, to
                // skipUnknownField.
                if (fieldId != 3) {
                    ParcelHelper.skipUnknownField(parcel, readInt);
                } else {
                    value = ParcelHelper.createString(parcel, readInt);
                }
            } else {
                key = ParcelHelper.createString(parcel, readInt);
            }
        }
        ParcelHelper.ensureAtEnd(parcel, end);
        // The two-argument constructor is used even when both strings are absent, giving a pair of
        // nulls.
        return new ValuePair(key, value);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ValuePair[size];
    }
}
