/*
 * Decodes a BinaryDataTwo by scanning fields up to the end given by its object header, keeping
 * field 2.
 */
package wallet.internal;

import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.SafeParcelCodec;

public final class BinaryDataTwoCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelCodec.readObjectHeader(parcel);
        byte[] bArr = null;
        while (parcel.dataPosition() < end) {
            int readInt = parcel.readInt();
            if ((65535 & readInt) != 2) {
                SafeParcelCodec.skipField(parcel, readInt);
            } else {
                bArr = SafeParcelCodec.createByteArray(parcel, readInt);
            }
        }
        // If field 2 never appeared, bArr stays null, and the object is built with a null array
        // rather than an empty one.
        SafeParcelCodec.ensureAtEnd(parcel, end);
        return new BinaryDataTwo(bArr);
    }

    @Override
    public final Object[] newArray(int i) {
        return new BinaryDataTwo[i];
    }
}
