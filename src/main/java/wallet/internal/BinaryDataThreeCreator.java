/*
 * Decodes a BinaryDataThree, keeping only field 1 of the fields inside its object header.
 */
package wallet.internal;

import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.SafeParcelCodec;

public final class BinaryDataThreeCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelCodec.readObjectHeader(parcel);
        byte[] bArr = null;
        while (parcel.dataPosition() < end) {
            int readInt = parcel.readInt();
            // Matches field 1, the number BinaryDataThree writes. A field numbered 2 would be
            // skipped here, so the BinaryData creators are not interchangeable.
            if ((65535 & readInt) != 1) {
                SafeParcelCodec.skipField(parcel, readInt);
            } else {
                bArr = SafeParcelCodec.createByteArray(parcel, readInt);
            }
        }
        SafeParcelCodec.ensureAtEnd(parcel, end);
        return new BinaryDataThree(bArr);
    }

    @Override
    public final Object[] newArray(int i) {
        return new BinaryDataThree[i];
    }
}
