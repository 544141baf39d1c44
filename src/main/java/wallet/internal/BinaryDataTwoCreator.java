/*
 * Decodes a BinaryDataTwo by scanning fields up to the end given by its object header, keeping
 * field 2.
 */
package wallet.internal;

import android.os.Parcel;
import android.os.Parcelable;

import app.play.services.base.util.ParcelHelper;

public final class BinaryDataTwoCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelHelper.validateObjectHeader(parcel);
        byte[] data = null;
        while (parcel.dataPosition() < end) {
            int readInt = parcel.readInt();
            if ((65535 & readInt) != 2) {
                ParcelHelper.skipUnknownField(parcel, readInt);
            } else {
                data = ParcelHelper.createByteArray(parcel, readInt);
            }
        }
        // If field 2 never appeared, data stays null, and the object is built with a null array
        // rather than an empty one.
        ParcelHelper.ensureAtEnd(parcel, end);
        return new BinaryDataTwo(data);
    }

    @Override
    public final Object[] newArray(int size) {
        return new BinaryDataTwo[size];
    }
}
