/*
 * Holds a name, a nested Measurement and a LongPair span. It writes them inside one object header
 * as tagged fields 2, 3 and 5, and EnvelopeCreator reads those same ids back into the
 * three-argument constructor.
 */
package app.wallet.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

import app.play.services.base.util.ParcelHelper;

public final class Envelope extends AbstractSafeParcelable {
    public static final Parcelable.Creator<Envelope> CREATOR = new EnvelopeCreator();
    public String name;
    public Measurement measurement;
    @Deprecated
    public LongPair span;

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // beginObjectHeader returns a start position that finishObjectHeader needs later, so every
        // field write must sit between these two calls.
        int headerStart = ParcelHelper.beginObjectHeader(parcel, 20293);
        ParcelHelper.writeString(parcel, 2, this.name, false);
        ParcelHelper.writeParcelable(parcel, 3, this.measurement, flags, false);
        // Id 4 is never written here. The reader sends any id other than 2, 3 or 5 to
        // skipUnknownField.
        ParcelHelper.writeParcelable(parcel, 5, this.span, flags, false);
        ParcelHelper.finishObjectHeader(parcel, headerStart);
    }

    public Envelope() {
    }

    public Envelope(String name, Measurement measurement, LongPair span) {
        this.name = name;
        this.measurement = measurement;
        this.span = span;
    }
}
