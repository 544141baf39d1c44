/*
 * Holds a title, a subtitle, a LongPair span and two ValuePair entries. It writes them as tagged
 * fields 2 through 6 inside one object header. RecordCreator reads the same ids, and
 * CommonWalletObjectCreator decodes lists of Record through its CREATOR.
 */
package app.wallet.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

import app.play.services.base.util.ParcelHelper;

public final class Record extends AbstractSafeParcelable {
    public static final Parcelable.Creator<Record> CREATOR = new RecordCreator();
    public String title;
    public String subtitle;
    public LongPair span;
    @Deprecated
    public ValuePair primary;
    @Deprecated
    public ValuePair secondary;

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // Every field write must come after beginObjectHeader and before finishObjectHeader, which
        // uses headerStart.
        int headerStart = ParcelHelper.beginObjectHeader(parcel, 20293);
        ParcelHelper.writeString(parcel, 2, this.title, false);
        ParcelHelper.writeString(parcel, 3, this.subtitle, false);
        ParcelHelper.writeParcelable(parcel, 4, this.span, flags, false);
        // The deprecated primary and secondary fields are still written under ids 5 and 6, so
        // readers of those ids keep getting their values.
        ParcelHelper.writeParcelable(parcel, 5, this.primary, flags, false);
        ParcelHelper.writeParcelable(parcel, 6, this.secondary, flags, false);
        ParcelHelper.finishObjectHeader(parcel, headerStart);
    }

    /**
     * The only constructor takes all five values, in the same order RecordCreator passes them.
     */
    public Record(String title, String subtitle, LongPair span, ValuePair primary, ValuePair secondary) {
        this.title = title;
        this.subtitle = subtitle;
        this.span = span;
        this.primary = primary;
        this.secondary = secondary;
    }

}
