/*
 * Parcelable holder for one byte array, written as field 2 inside an object header and read back
 * by BinaryDataOneCreator.
 */
package wallet.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

import app.play.services.base.util.ParcelHelper;

public final class BinaryDataOne extends AbstractSafeParcelable {

    public static final Parcelable.Creator<BinaryDataOne> CREATOR = new BinaryDataOneCreator();

    public byte[] data;

    public BinaryDataOne() {
        // Starts empty so the no-arg instance never holds null. The creator may still pass null
        // when field 2 is missing.
        data = new byte[0];
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // Header wrapping the whole object
        int headerStart = ParcelHelper.beginObjectHeader(parcel, 20293);
        ParcelHelper.writeByteArray(parcel, 2, data, false);
        ParcelHelper.finishObjectHeader(parcel, headerStart);
    }

    public BinaryDataOne(byte[] data) {
        this.data = data;
    }
}
