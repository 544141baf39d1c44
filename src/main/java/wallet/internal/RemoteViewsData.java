/*
 * Parcelable bundling string names, int ids, a RemoteViews and a byte payload as fields 1 to 4 of
 * one object header. RemoteViewsDataCreator reads these fields back in whatever order they appear.
 */
package wallet.internal;

import android.os.Parcel;
import android.os.Parcelable;
import android.widget.RemoteViews;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

import app.play.services.base.util.ParcelHelper;

public final class RemoteViewsData extends AbstractSafeParcelable {

    public static final Parcelable.Creator<RemoteViewsData> CREATOR = new RemoteViewsDataCreator();

    public String[] names;

    public int[] ids;

    public RemoteViews remoteViews;

    public byte[] payload;

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // Header wrapping the whole object
        int header = ParcelHelper.beginObjectHeader(parcel, 20293);
        ParcelHelper.writeStringArray(parcel, 1, names, false);
        // The ids field is written by hand rather than through a codec helper. A null array is
        // left out entirely, so the reader finds no field 2 and keeps ids null.
        if (ids != null) {
            int idsHeader = ParcelHelper.beginObjectHeader(parcel, 2);
            parcel.writeIntArray(ids);
            ParcelHelper.finishObjectHeader(parcel, idsHeader);
        }
        // The RemoteViews is flattened with the same flags that were passed to writeToParcel.
        ParcelHelper.writeParcelable(parcel, 3, remoteViews, flags, false);
        ParcelHelper.writeByteArray(parcel, 4, payload, false);
        ParcelHelper.finishObjectHeader(parcel, header);
    }

    public RemoteViewsData() {}

    public RemoteViewsData(String[] names, int[] ids, RemoteViews remoteViews, byte[] payload) {
        this.names = names;
        this.ids = ids;
        this.remoteViews = remoteViews;
        this.payload = payload;
    }
}
