/*
 * Reads a LongPair from a Parcel by looping over tagged fields up to the header's end offset. Id 2
 * fills start, id 3 fills the second value, and any other id is skipped.
 */
package app.wallet.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import app.play.services.base.util.ParcelHelper;

public final class LongPairCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelHelper.validateObjectHeader(parcel);
        // Both values default to 0 when their id is absent from the parcel.
        long start = 0;
        long finish = 0;
        while (parcel.dataPosition() < end) {
            int readInt = parcel.readInt();
            int fieldId = 65535 & readInt;
            if (fieldId != 2) {
                if (fieldId != 3) {
                    ParcelHelper.skipUnknownField(parcel, readInt);
                } else {
                    // The second value is held in finish because the local end already holds the
                    // object's boundary offset.
                    finish = ParcelHelper.readLong(parcel, readInt);
                }
            } else {
                start = ParcelHelper.readLong(parcel, readInt);
            }
        }
        ParcelHelper.ensureAtEnd(parcel, end);
        return new LongPair(start, finish);
    }

    @Override
    public final Object[] newArray(int size) {
        return new LongPair[size];
    }
}
