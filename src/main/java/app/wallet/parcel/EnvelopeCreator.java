/*
 * Decodes an Envelope from a Parcel by walking tagged fields up to the header's end offset. Id 2
 * becomes the name string, id 3 a Measurement and id 5 a LongPair, and any other id is skipped.
 * Fields not present stay null.
 */
package app.wallet.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import app.play.services.base.util.ParcelHelper;

public final class EnvelopeCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelHelper.validateObjectHeader(parcel);
        String name = null;
        Measurement measurement = null;
        LongPair span = null;
        // Fields may arrive in any order, because each iteration dispatches on its own header.
        while (parcel.dataPosition() < end) {
            int readInt = parcel.readInt();
            int fieldId = 65535 & readInt;
            // These nested inequality checks work as a switch on the field id. The innermost else
            // branch handles every id other than 2, 3 and 5.
            if (fieldId != 2) {
                if (fieldId != 3) {
                    if (fieldId != 5) {
                        ParcelHelper.skipUnknownField(parcel, readInt);
                    } else {
                        // Measurement and LongPair are decoded through their own CREATOR objects,
                        // which read a nested object header of their own.
                        span = ParcelHelper.createParcelable(parcel, readInt, LongPair.CREATOR);
                    }
                } else {
                    measurement = ParcelHelper.createParcelable(parcel, readInt, Measurement.CREATOR);
                }
            } else {
                name = ParcelHelper.createString(parcel, readInt);
            }
        }
        ParcelHelper.ensureAtEnd(parcel, end);
        // An Envelope built from an empty object has a null name, measurement and span.
        return new Envelope(name, measurement, span);
    }

    @Override
    public final Object[] newArray(int size) {
        return new Envelope[size];
    }
}
