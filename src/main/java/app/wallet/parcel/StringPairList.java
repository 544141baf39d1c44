/*
 * Holds two deprecated strings and a list of StringPair objects. It writes them as ids 2, 3 and 4
 * inside one object header, and StringPairListCreator reads them back.
 */
package app.wallet.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

import java.util.ArrayList;

import app.play.services.base.util.ParcelHelper;

public final class StringPairList extends AbstractSafeParcelable {
    public static final Parcelable.Creator<StringPairList> CREATOR = new StringPairListCreator();
    @Deprecated
    public String key;
    public ArrayList<StringPair> pairs;
    @Deprecated
    public String value;

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int headerStart = ParcelHelper.beginObjectHeader(parcel, 20293);
        ParcelHelper.writeString(parcel, 2, this.key, false);
        ParcelHelper.writeString(parcel, 3, this.value, false);
        // writeTypedList stores the whole pairs list under the single id 4. The reader rebuilds it
        // with StringPair.CREATOR.
        ParcelHelper.writeTypedList(parcel, 4, this.pairs, false);
        ParcelHelper.finishObjectHeader(parcel, headerStart);
    }

    /**
     * The constructor takes key, value, pairs, while the fields are declared as key, pairs, value.
     */
    public StringPairList(String key, String value, ArrayList<StringPair> pairs) {
        this.key = key;
        this.value = value;
        this.pairs = pairs;
    }
}
