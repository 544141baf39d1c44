package app.wallet.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

import app.play.services.base.util.ParcelHelper;

/**
 * Holds two ints, a double, two strings and a long. It writes them as tagged fields 2 through 7
 * inside one object header, and MeasurementCreator decodes them by the same ids. Fixed-size values
 * use writeHeader followed by a raw write, while strings go through writeString.
 */
public final class Measurement extends AbstractSafeParcelable {
    public static final Parcelable.Creator<Measurement> CREATOR = new MeasurementCreator();
    public int precision;
    public int count;
    public double ratio;
    public String unit;
    public String label;
    public long timestamp;

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int headerStart = ParcelHelper.beginObjectHeader(parcel, 20293);
        // field id, then payload size in bytes
        ParcelHelper.writeHeader(parcel, 2, 4);
        // count goes out under id 2, although it is declared second among the fields; ids follow
        // the write order, not the declaration order.
        parcel.writeInt(this.count);
        ParcelHelper.writeString(parcel, 3, this.unit, false);
        ParcelHelper.writeHeader(parcel, 4, 8);
        parcel.writeDouble(this.ratio);
        ParcelHelper.writeString(parcel, 5, this.label, false);
        ParcelHelper.writeHeader(parcel, 6, 8);
        parcel.writeLong(this.timestamp);
        // precision is written last, under id 7, after timestamp.
        ParcelHelper.writeHeader(parcel, 7, 4);
        parcel.writeInt(this.precision);
        ParcelHelper.finishObjectHeader(parcel, headerStart);
    }

    /**
     * The no-argument constructor sets precision, count and ratio to -1. The strings stay null and
     * timestamp stays 0.
     */
    public Measurement() {
        this.precision = -1;
        this.count = -1;
        this.ratio = -1.0d;
    }

    /**
     * The parameter order count, unit, ratio, label, timestamp, precision matches field ids 2 to 7
     * and the order MeasurementCreator passes its values.
     */
    public Measurement(int count, String unit, double ratio, String label, long timestamp, int precision) {
        this.count = count;
        this.unit = unit;
        this.ratio = ratio;
        this.label = label;
        this.timestamp = timestamp;
        this.precision = precision;
    }
}
