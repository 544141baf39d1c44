/*
 * Rebuilds a CommonWalletObject from a Parcel by reading tagged fields until it reaches the end
 * offset taken from the object header. Each field header int is masked to its low 16 bits to get a
 * field id. The id chooses how ParcelHelper decodes the payload: eleven strings, an int, a
 * boolean, a nested LongPair, or typed lists of Record, LatLng, StringPairList, ValuePair and
 * TextPair. Unknown ids are skipped. Any field missing from the parcel keeps its local default,
 * and all values go positionally into the CommonWalletObject constructor.
 */
package app.wallet.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.wallet.wobs.CommonWalletObject;

import java.util.ArrayList;

import app.play.services.base.util.ParcelHelper;

public final class CommonWalletObjectCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // validateObjectHeader returns the position where this object's data ends, and the loop
        // below stops once dataPosition reaches it.
        int end = ParcelHelper.validateObjectHeader(parcel);
        // The lists start empty rather than null, so a parcel that lacks ids 11, 13, 16, 18, 19 or
        // 20 still gives the constructor non-null lists.
        ArrayList records = new ArrayList<>();
        ArrayList locations = new ArrayList<>();
        ArrayList stringPairLists = new ArrayList<>();
        ArrayList valuePairs = new ArrayList<>();
        ArrayList textPairs = new ArrayList<>();
        ArrayList extraValuePairs = new ArrayList<>();
        String stringField2 = null;
        String stringField3 = null;
        String stringField4 = null;
        String stringField5 = null;
        String stringField6 = null;
        String stringField7 = null;
        String stringField8 = null;
        String stringField9 = null;
        LongPair span = null;
        String stringField14 = null;
        String stringField15 = null;
        // The int and boolean default to 0 and false when ids 10 and 17 are absent.
        int intField10 = 0;
        boolean flagField17 = false;
        while (parcel.dataPosition() < end) {
            int readInt = parcel.readInt();
            // Only the low 16 bits choose the case; for example, a header int of 0x00080002 masked
            // with 65535 gives 2. The whole int is still passed to each helper.
            switch (65535 & readInt) {
                case 2:
                    stringField2 = ParcelHelper.createString(parcel, readInt);
                    continue;
                case 3:
                    stringField3 = ParcelHelper.createString(parcel, readInt);
                    continue;
                case 4:
                    stringField4 = ParcelHelper.createString(parcel, readInt);
                    continue;
                case 5:
                    stringField5 = ParcelHelper.createString(parcel, readInt);
                    continue;
                case 6:
                    stringField6 = ParcelHelper.createString(parcel, readInt);
                    continue;
                case 7:
                    stringField7 = ParcelHelper.createString(parcel, readInt);
                    continue;
                case 8:
                    stringField8 = ParcelHelper.createString(parcel, readInt);
                    continue;
                case 9:
                    stringField9 = ParcelHelper.createString(parcel, readInt);
                    continue;
                case 10:
                    intField10 = ParcelHelper.readInt(parcel, readInt);
                    continue;
                case 11:
                    records = ParcelHelper.createTypedList(parcel, readInt, Record.CREATOR);
                    continue;
                case 12:
                    span = ParcelHelper.createParcelable(parcel, readInt, LongPair.CREATOR);
                    continue;
                case 13:
                    locations = ParcelHelper.createTypedList(parcel, readInt, LatLng.CREATOR);
                    continue;
                case 14:
                    stringField14 = ParcelHelper.createString(parcel, readInt);
                    continue;
                case 15:
                    stringField15 = ParcelHelper.createString(parcel, readInt);
                    continue;
                case 16:
                    stringPairLists = ParcelHelper.createTypedList(parcel, readInt, StringPairList.CREATOR);
                    continue;
                case 17:
                    flagField17 = ParcelHelper.readBoolean(parcel, readInt);
                    continue;
                case 18:
                    valuePairs = ParcelHelper.createTypedList(parcel, readInt, ValuePair.CREATOR);
                    continue;
                case 19:
                    textPairs = ParcelHelper.createTypedList(parcel, readInt, TextPair.CREATOR);
                    continue;
                case 20:
                    // Ids 18 and 20 both decode ValuePair lists but feed different constructor
                    // arguments, so mixing up these two cases would silently swap the lists.
                    extraValuePairs = ParcelHelper.createTypedList(parcel, readInt, ValuePair.CREATOR);
                    continue;
                default:
                    // Skipping unrecognised ids lets a parcel that carries extra fields still
                    // decode the ids handled here.
                    ParcelHelper.skipUnknownField(parcel, readInt);
                    continue;
            }
        }
        // Called once the loop has consumed fields up to end, before the object is built.
        ParcelHelper.ensureAtEnd(parcel, end);
        // The argument order is positional and must match the CommonWalletObject constructor
        // exactly, including span between records and locations.
        return new CommonWalletObject(stringField2, stringField3, stringField4, stringField5, stringField6,
                stringField7, stringField8, stringField9, intField10, records, span, locations, stringField14,
                stringField15, stringPairLists, flagField17, valuePairs, textPairs, extraValuePairs);
    }

    @Override
    public final Object[] newArray(int size) {
        // Lets the Parcelable machinery allocate typed arrays of CommonWalletObject.
        return new CommonWalletObject[size];
    }
}
