/*
 * Rebuilds a RemoteViewsData by reading field headers until the object end, dispatching on the
 * field number and skipping unknown fields. Any field absent from the parcel stays null.
 */
package wallet.internal;

import android.os.Parcel;
import android.os.Parcelable;
import android.widget.RemoteViews;

import app.play.services.base.util.ParcelHelper;

public final class RemoteViewsDataCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        byte[] payload = null;
        int end = ParcelHelper.validateObjectHeader(parcel);
        String[] names = null;
        RemoteViews remoteViews = null;
        int[] ids = null;
        while (parcel.dataPosition() < end) {
            int readInt = parcel.readInt();
            switch (65535 & readInt) {
                case 1:
                    names = ParcelHelper.createStringArray(parcel, readInt);
                    break;
                case 2:
                    // readFieldSize gives the field's byte length. The start position is saved
                    // because the bytes createIntArray consumes need not equal that length.
                    int size = ParcelHelper.readFieldSize(parcel, readInt);
                    int start = parcel.dataPosition();
                    if (size != 0) {
                        ids = parcel.createIntArray();
                        // Jumping to the start plus the size lands on the next header even if
                        // padding follows the array. For example, a size of 12 starting at 40
                        // resumes at 52.
                        parcel.setDataPosition(start + size);
                        break;
                    }
                    // A zero-length field decodes as null, not as an empty array.
                    ids = null;
                    break;
                case 3:
                    remoteViews = ParcelHelper.createParcelable(parcel, readInt, RemoteViews.CREATOR);
                    break;
                case 4:
                    payload = ParcelHelper.createByteArray(parcel, readInt);
                    break;
                default:
                    ParcelHelper.skipUnknownField(parcel, readInt);
                    break;
            }
        }
        ParcelHelper.ensureAtEnd(parcel, end);
        return new RemoteViewsData(names, ids, remoteViews, payload);
    }

    @Override
    public final Object[] newArray(int size) {
        return new RemoteViewsData[size];
    }
}
