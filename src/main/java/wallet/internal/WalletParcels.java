/*
 * Typed objects in binder calls: an int 0 for null, else an int 1 followed by the object as it
 * writes itself. Parcel.readTypedObject does the same, but only from API 23.
 */
package wallet.internal;

import android.os.Parcel;
import android.os.Parcelable;

public final class WalletParcels {
    private WalletParcels() {
    }

    public static <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> creator) {
        return parcel.readInt() == 0 ? null : creator.createFromParcel(parcel);
    }

    public static void writeTypedObject(Parcel parcel, Parcelable value) {
        if (value == null) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(1);
            value.writeToParcel(parcel, 0);
        }
    }
}
