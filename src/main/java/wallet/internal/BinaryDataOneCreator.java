/*
 * Rebuilds a BinaryDataOne by walking the fields inside its object header, keeping field 2 and
 * skipping any other.
 */
package wallet.internal;

import android.os.Parcel;
import android.os.Parcelable;

import app.play.services.base.util.ParcelHelper;

public final class BinaryDataOneCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelHelper.validateObjectHeader(parcel);
        byte[] data = null;
        while (parcel.dataPosition() < end) {
            int readInt = parcel.readInt();
            // The low 16 bits of each header hold the field number that writeToParcel used. Other
            // numbers are skipped, and if field 2 repeats, the last value wins.
            if ((65535 & readInt) != 2) {
                ParcelHelper.skipUnknownField(parcel, readInt);
            } else {
                data = ParcelHelper.createByteArray(parcel, readInt);
            }
        }
        ParcelHelper.ensureAtEnd(parcel, end);
        return new BinaryDataOne(data);
    }

    @Override
    public final Object[] newArray(int size) {
        return new BinaryDataOne[size];
    }
}
