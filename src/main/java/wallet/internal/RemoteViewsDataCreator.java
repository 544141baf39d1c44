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
        byte[] bArr = null;
        int end = ParcelHelper.validateObjectHeader(parcel);
        String[] strArr = null;
        RemoteViews remoteViews = null;
        int[] iArr = null;
        while (parcel.dataPosition() < end) {
            int readInt = parcel.readInt();
            switch (65535 & readInt) {
                case 1:
                    strArr = ParcelHelper.createStringArray(parcel, readInt);
                    break;
                case 2:
                    // readFieldSize gives the field's byte length. The start position is saved
                    // because the bytes createIntArray consumes need not equal that length.
                    int y = ParcelHelper.readFieldSize(parcel, readInt);
                    readInt = parcel.dataPosition();
                    if (y != 0) {
                        iArr = parcel.createIntArray();
                        // Jumping to the start plus the size lands on the next header even if
                        // padding follows the array. For example, a size of 12 starting at 40
                        // resumes at 52.
                        parcel.setDataPosition(readInt + y);
                        break;
                    }
                    // A zero-length field decodes as null, not as an empty array.
                    iArr = null;
                    break;
                case 3:
                    remoteViews = ParcelHelper.createParcelable(parcel, readInt, RemoteViews.CREATOR);
                    break;
                case 4:
                    bArr = ParcelHelper.createByteArray(parcel, readInt);
                    break;
                default:
                    ParcelHelper.skipUnknownField(parcel, readInt);
                    break;
            }
        }
        ParcelHelper.ensureAtEnd(parcel, end);
        return new RemoteViewsData(strArr, iArr, remoteViews, bArr);
    }

    @Override
    public final Object[] newArray(int i) {
        return new RemoteViewsData[i];
    }
}
