/*
 * Decodes a Record from a Parcel by dispatching on field ids 2 through 6 up to the header's end
 * offset. Ids 2 and 3 become the strings, id 4 a LongPair, and ids 5 and 6 ValuePair objects; any
 * other id is skipped. Fields not present stay null.
 */
package app.wallet.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import app.play.services.base.util.ParcelHelper;

public final class RecordCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelHelper.validateObjectHeader(parcel);
        String title = null;
        String subtitle = null;
        ValuePair primary = null;
        ValuePair secondary = null;
        LongPair span = null;
        while (parcel.dataPosition() < end) {
            int readInt = parcel.readInt();
            // The nested checks below test ids 2, 3, 4, 5 and 6 in turn, and the deepest else
            // branch skips everything else.
            int fieldId = 65535 & readInt;
            if (fieldId != 2) {
                if (fieldId != 3) {
                    if (fieldId != 4) {
                        if (fieldId != 5) {
                            if (fieldId != 6) {
                                ParcelHelper.skipUnknownField(parcel, readInt);
                            } else {
                                // Ids 5 and 6 both decode a ValuePair, so only the id decides
                                // whether the value lands in secondary or primary.
                                secondary = ParcelHelper.createParcelable(parcel, readInt, ValuePair.CREATOR);
                            }
                        } else {
                            primary = ParcelHelper.createParcelable(parcel, readInt, ValuePair.CREATOR);
                        }
                    } else {
                        span = ParcelHelper.createParcelable(parcel, readInt, LongPair.CREATOR);
                    }
                } else {
                    subtitle = ParcelHelper.createString(parcel, readInt);
                }
            } else {
                title = ParcelHelper.createString(parcel, readInt);
            }
        }
        ParcelHelper.ensureAtEnd(parcel, end);
        // The constructor order is title, subtitle, span, primary, secondary, which differs from
        // the order the locals are declared in.
        return new Record(title, subtitle, span, primary, secondary);
    }

    @Override
    public final Object[] newArray(int size) {
        return new Record[size];
    }
}
