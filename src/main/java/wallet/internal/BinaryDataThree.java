/*
 * Parcelable byte-array holder like BinaryDataOne, except that the array is stored as field 1,
 * which BinaryDataThreeCreator expects.
 */
package wallet.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

import app.play.services.base.util.ParcelHelper;

public final class BinaryDataThree extends AbstractSafeParcelable {

    public static final Parcelable.Creator<BinaryDataThree> CREATOR = new BinaryDataThreeCreator();

    public byte[] data;

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // Header wrapping the whole object
        int headerStart = ParcelHelper.beginObjectHeader(parcel, 20293);
        // Field 1, not 2. The writer and BinaryDataThreeCreator must agree on this number, or the
        // array is skipped on reading.
        ParcelHelper.writeByteArray(parcel, 1, data, false);
        ParcelHelper.finishObjectHeader(parcel, headerStart);
    }

    public BinaryDataThree(byte[] data) {
        this.data = data;
    }
}
