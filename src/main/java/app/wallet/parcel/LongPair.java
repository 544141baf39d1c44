/*
 * Holds two long values written as tagged fields 2 and 3 in one object header; LongPairCreator
 * reads them back.
 */
package app.wallet.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

import app.play.services.base.util.ParcelHelper;

public final class LongPair extends AbstractSafeParcelable {
    public static final Parcelable.Creator<LongPair> CREATOR = new LongPairCreator();
    public long start;
    public long end;

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int headerStart = ParcelHelper.beginObjectHeader(parcel, 20293);
        // Each raw writeLong follows a writeHeader that declares 8 bytes, the size of a long. The
        // header size and the write that follows must agree.
        ParcelHelper.writeHeader(parcel, 2, 8);
        parcel.writeLong(this.start);
        ParcelHelper.writeHeader(parcel, 3, 8);
        parcel.writeLong(this.end);
        ParcelHelper.finishObjectHeader(parcel, headerStart);
    }

    public LongPair() {
    }

    /**
     * Arguments are stored as given; nothing checks that start is not greater than end.
     */
    public LongPair(long start, long end) {
        this.start = start;
        this.end = end;
    }
}
