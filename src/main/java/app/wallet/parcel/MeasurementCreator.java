/*
 * Decodes a Measurement from a Parcel by reading tagged fields 2 through 7 up to the header's end
 * offset and skipping other ids. The values go to the six-argument constructor in id order.
 */
package app.wallet.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import app.play.services.base.util.ParcelHelper;

public final class MeasurementCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelHelper.validateObjectHeader(parcel);
        String label = null;
        String unit = null;
        double ratio = 0.0d;
        long timestamp = 0;
        // When ids are absent, count defaults to 0 and precision defaults to -1. An empty object
        // therefore yields count 0, ratio 0.0 and precision -1.
        int count = 0;
        int precision = -1;
        while (parcel.dataPosition() < end) {
            int readInt = parcel.readInt();
            switch (65535 & readInt) {
                case 2:
                    count = ParcelHelper.readInt(parcel, readInt);
                    // break only leaves the switch, so the while loop goes on to the next field
                    // just as continue does in the other cases.
                    break;
                case 3:
                    unit = ParcelHelper.createString(parcel, readInt);
                    continue;
                case 4:
                    ratio = ParcelHelper.readDouble(parcel, readInt);
                    continue;
                case 5:
                    label = ParcelHelper.createString(parcel, readInt);
                    continue;
                case 6:
                    timestamp = ParcelHelper.readLong(parcel, readInt);
                    continue;
                case 7:
                    precision = ParcelHelper.readInt(parcel, readInt);
                    continue;
                default:
                    ParcelHelper.skipUnknownField(parcel, readInt);
                    continue;
            }
        }
        ParcelHelper.ensureAtEnd(parcel, end);
        // Arguments follow field ids 2 through 7; for example, a parcel holding only id 7 with
        // value 3 yields precision 3 and count 0.
        return new Measurement(count, unit, ratio, label, timestamp, precision);
    }

    @Override
    public final Object[] newArray(int size) {
        return new Measurement[size];
    }
}
