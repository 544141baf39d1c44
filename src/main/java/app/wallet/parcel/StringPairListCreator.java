/*
 * Decodes a StringPairList by reading id 2 as key, id 3 as value and id 4 as a typed list of
 * StringPair, up to the header's end offset. Other ids are skipped.
 */
package app.wallet.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import app.play.services.base.util.ParcelHelper;

public final class StringPairListCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelHelper.validateObjectHeader(parcel);
        // pairs starts as an empty list, so an object without id 4 still gets a non-null list. The
        // strings default to null.
        ArrayList pairs = new ArrayList<>();
        String key = null;
        String value = null;
        while (parcel.dataPosition() < end) {
            int readInt = parcel.readInt();
            int fieldId = 65535 & readInt;
            if (fieldId != 2) {
                if (fieldId != 3) {
                    if (fieldId != 4) {
                        ParcelHelper.skipUnknownField(parcel, readInt);
                    } else {
                        // The list payload is decoded element by element through
                        // StringPair.CREATOR.
                        pairs = ParcelHelper.createTypedList(parcel, readInt, StringPair.CREATOR);
                    }
                } else {
                    value = ParcelHelper.createString(parcel, readInt);
                }
            } else {
                key = ParcelHelper.createString(parcel, readInt);
            }
        }
        ParcelHelper.ensureAtEnd(parcel, end);
        return new StringPairList(key, value, pairs);
    }

    @Override
    public final Object[] newArray(int size) {
        return new StringPairList[size];
    }
}
