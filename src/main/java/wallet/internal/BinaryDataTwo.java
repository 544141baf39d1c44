/*
 * Parcelable byte-array holder laid out like BinaryDataOne, with the array stored as field 2 and
 * decoded by BinaryDataTwoCreator.
 */
package wallet.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

import app.play.services.base.util.ParcelHelper;

public final class BinaryDataTwo extends AbstractSafeParcelable {
    public static final Parcelable.Creator<BinaryDataTwo> CREATOR = new BinaryDataTwoCreator();

    public byte[] data;

    public BinaryDataTwo() {
        // The no-arg form holds an empty array, not null. BinaryDataTwoCreator passes null when
        // the parcel lacks field 2.
        data = new byte[0];
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // Header wrapping the whole object
        int headerStart = ParcelHelper.beginObjectHeader(parcel, 20293);
        ParcelHelper.writeByteArray(parcel, 2, data, false);
        ParcelHelper.finishObjectHeader(parcel, headerStart);
    }

    public BinaryDataTwo(byte[] data) {
        this.data = data;
    }
}
