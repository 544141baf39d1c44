/*
 * Reads a StringPair from a Parcel by mapping id 2 to the key and id 3 to the value up to the
 * header's end offset. Other ids are skipped, and missing strings stay null.
 */
package app.wallet.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import app.play.services.base.util.ParcelHelper;

public final class StringPairCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelHelper.validateObjectHeader(parcel);
        String key = null;
        String value = null;
        while (parcel.dataPosition() < end) {
            int readInt = parcel.readInt();
            switch (65535 & readInt) {
                case 2:
                    key = ParcelHelper.createString(parcel, readInt);
                    // break exits only the switch, so the loop continues with the next field just
                    // as the continue cases do.
                    break;
                case 3:
                    value = ParcelHelper.createString(parcel, readInt);
                    continue;
                default:
                    ParcelHelper.skipUnknownField(parcel, readInt);
                    continue;
            }
        }
        ParcelHelper.ensureAtEnd(parcel, end);
        return new StringPair(key, value);
    }

    @Override
    public final Object[] newArray(int size) {
        return new StringPair[size];
    }
}
