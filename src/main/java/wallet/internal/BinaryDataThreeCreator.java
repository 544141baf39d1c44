/*
 * Decodes a BinaryDataThree, keeping only field 1 of the fields inside its object header.
 */
package wallet.internal;

import android.os.Parcel;
import android.os.Parcelable;

import app.play.services.base.util.ParcelHelper;

public final class BinaryDataThreeCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelHelper.validateObjectHeader(parcel);
        byte[] data = null;
        while (parcel.dataPosition() < end) {
            int readInt = parcel.readInt();
            // Matches field 1, the number BinaryDataThree writes. A field numbered 2 would be
            // skipped here, so the BinaryData creators are not interchangeable.
            if ((65535 & readInt) != 1) {
                ParcelHelper.skipUnknownField(parcel, readInt);
            } else {
                data = ParcelHelper.createByteArray(parcel, readInt);
            }
        }
        ParcelHelper.ensureAtEnd(parcel, end);
        return new BinaryDataThree(data);
    }

    @Override
    public final Object[] newArray(int size) {
        return new BinaryDataThree[size];
    }
}
