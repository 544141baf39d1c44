/*
 * Robolectric tests that check each parcelable reads back what it writes and consumes exactly its
 * own bytes, that CommonWalletObjectCreator reads an object laid out field by field with
 * ParcelHelper, and that readers skip unknown field ids and reject a wrong object header or field
 * size. Most checks go through roundTrip; the rest write headers by hand to build parcels that no
 * writer here produces.
 */
package app.wallet.parcel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;
import android.widget.RemoteViews;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.wallet.wobs.CommonWalletObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import app.play.services.base.util.ParcelHelper;
import wallet.internal.BinaryDataOne;
import wallet.internal.BinaryDataThree;
import wallet.internal.BinaryDataTwo;
import wallet.internal.RemoteViewsData;

/** What each parcelable writes, its creator reads back. */
@RunWith(RobolectricTestRunner.class)
public class WalletParcelTest {

    /** Writes value, reads it back with creator and checks the creator stopped where the writer did. */
    @SuppressWarnings("unchecked")
    private static <T> T roundTrip(Parcelable value, Parcelable.Creator<?> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        // The writer's end position; the reader must stop exactly here, or it read too little or
        // ran into bytes that are not its own.
        int end = parcel.dataPosition();
        // Rewinds so the creator starts at the first byte the writer wrote.
        parcel.setDataPosition(0);
        // The cast is unchecked: T comes from the variable the result is assigned to, so a wrong
        // creator fails with ClassCastException at the caller.
        T read = (T) creator.createFromParcel(parcel);
        assertEquals(end, parcel.dataPosition());
        parcel.recycle();
        return read;
    }

    @Test
    public void walletObjectModelReadsBackWhatItWrote() {
        // Every Measurement field is set except the label, which is null and must come back
        // printed as "null".
        Envelope envelope = roundTrip(new Envelope("points", new Measurement(7, "pt", 2.5, null, 99L, 3),
                new LongPair(10L, 20L)), Envelope.CREATOR);
        Measurement m = envelope.measurement;
        // Joining all values into one string shows every mismatch in a single failure message.
        assertEquals("points 7 pt 2.5 null 99 3 10 20", envelope.name + " " + m.count + " " + m.unit + " " + m.ratio
                + " " + m.label + " " + m.timestamp + " " + m.precision + " " + envelope.span.start + " " + envelope.span.end);

        Record record = roundTrip(new Record("title", "sub", new LongPair(1L, 2L), new ValuePair("k", "v"), null),
                Record.CREATOR);
        assertEquals("title sub 1 2 k v", record.title + " " + record.subtitle + " " + record.span.start + " "
                + record.span.end + " " + record.primary.key + " " + record.primary.value);
        // A null nested object stays null rather than coming back as an empty one.
        assertNull(record.secondary);

        // The second pair has a null value, checked as "null" below.
        ArrayList<StringPair> pairs = new ArrayList<>(Arrays.asList(new StringPair("a", "1"), new StringPair("b", null)));
        StringPairList list = roundTrip(new StringPairList("key", "value", pairs), StringPairList.CREATOR);
        assertEquals("key value 2 a 1 b null", list.key + " " + list.value + " " + list.pairs.size() + " "
                + list.pairs.get(0).key + " " + list.pairs.get(0).value + " " + list.pairs.get(1).key + " "
                + list.pairs.get(1).value);
        // A list left out (null) comes back empty.
        assertTrue(((StringPairList) roundTrip(new StringPairList(null, null, null), StringPairList.CREATOR)).pairs.isEmpty());

        TextPair text = roundTrip(new TextPair("x", "y"), TextPair.CREATOR);
        assertEquals("x y", text.key + " " + text.value);
    }

    @Test
    public void byteHoldersAndRemoteViewsDataReadBackWhatTheyWrote() {
        byte[] bytes = {1, 2, 3};
        // assertArrayEquals compares contents, so the bytes read back need not be the same array
        // object.
        assertArrayEquals(bytes, ((BinaryDataOne) roundTrip(new BinaryDataOne(bytes), BinaryDataOne.CREATOR)).data);
        assertArrayEquals(bytes, ((BinaryDataTwo) roundTrip(new BinaryDataTwo(bytes), BinaryDataTwo.CREATOR)).data);
        assertArrayEquals(bytes, ((BinaryDataThree) roundTrip(new BinaryDataThree(bytes), BinaryDataThree.CREATOR)).data);

        // RemoteViews needs a package name; the Robolectric application's own is used so
        // getPackage can be compared.
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        RemoteViewsData data = roundTrip(new RemoteViewsData(new String[] {"a", "b"}, new int[] {4, 5, 6},
                new RemoteViews(pkg, android.R.layout.simple_list_item_1), bytes), RemoteViewsData.CREATOR);
        assertArrayEquals(new String[] {"a", "b"}, data.names);
        assertArrayEquals(new int[] {4, 5, 6}, data.ids);
        assertEquals(pkg, data.remoteViews.getPackage());
        assertEquals(android.R.layout.simple_list_item_1, data.remoteViews.getLayoutId());
        assertArrayEquals(bytes, data.payload);
    }

    @Test
    public void commonWalletObjectCreatorReadsAWrittenObject() {
        Parcel parcel = Parcel.obtain();
        // Writes the object header 20293 with a placeholder size that finishObjectHeader fills
        // once all fields are written.
        int start = ParcelHelper.beginObjectHeader(parcel, 20293);
        // Fields 2 to 9 are the strings s2 to s9.
        for (int id = 2; id <= 9; id++) {
            ParcelHelper.writeString(parcel, id, "s" + id, false);
        }
        // A fixed-size field: header (4 << 16) | 10 = 0x0004000A, then the int payload the caller
        // writes itself.
        ParcelHelper.writeHeader(parcel, 10, 4);
        parcel.writeInt(42);
        ParcelHelper.writeTypedList(parcel, 11, Collections.singletonList(new Record("r", null, null, null, null)), false);
        ParcelHelper.writeParcelable(parcel, 12, new LongPair(5L, 6L), 0, false);
        ParcelHelper.writeTypedList(parcel, 13, Arrays.asList(new LatLng(), new LatLng()), false);
        ParcelHelper.writeString(parcel, 14, "s14", false);
        ParcelHelper.writeString(parcel, 15, "s15", false);
        ParcelHelper.writeTypedList(parcel, 16, Collections.singletonList(new StringPairList("l", null, null)), false);
        // Field 17 holds the int 1, which the creator reads as the flag true in the expected text.
        ParcelHelper.writeHeader(parcel, 17, 4);
        parcel.writeInt(1);
        ParcelHelper.writeTypedList(parcel, 18, Collections.singletonList(new ValuePair("v", "1")), false);
        ParcelHelper.writeTypedList(parcel, 19, Collections.singletonList(new TextPair("t", "2")), false);
        // field 20 is left out
        ParcelHelper.finishObjectHeader(parcel, start);
        parcel.setDataPosition(0);

        // With field 20 absent, extraValuePairs is expected as an empty list of size 0, not null.
        CommonWalletObject o = (CommonWalletObject) new CommonWalletObjectCreator().createFromParcel(parcel);
        assertEquals("s2 s3 s4 s5 s6 s7 s8 s9 42 r 5 6 2 s14 s15 l true v t 0", o.stringField2 + " "
                + o.stringField3 + " " + o.stringField4 + " " + o.stringField5 + " " + o.stringField6 + " "
                + o.stringField7 + " " + o.stringField8 + " " + o.stringField9 + " " + o.intField10 + " "
                + o.records.get(0).title + " " + o.span.start + " " + o.span.end + " " + o.locations.size() + " "
                + o.stringField14 + " " + o.stringField15 + " " + o.stringPairLists.get(0).key + " " + o.flagField17
                + " " + o.valuePairs.get(0).key + " " + o.textPairs.get(0).key + " " + o.extraValuePairs.size());
        // The creator must stop at the end of the object, which here is also the end of the
        // parcel.
        assertEquals(parcel.dataSize(), parcel.dataPosition());
    }

    @Test
    public void unknownFieldsAreSkipped() {
        Parcel parcel = Parcel.obtain();
        int start = ParcelHelper.beginObjectHeader(parcel, 20293);
        // Field 2 of size 8 holds the long 11, and field 99 sits between it and field 3.
        ParcelHelper.writeHeader(parcel, 2, 8);
        parcel.writeLong(11L);
        ParcelHelper.writeString(parcel, 99, "newer field", false);
        ParcelHelper.writeHeader(parcel, 3, 8);
        parcel.writeLong(12L);
        ParcelHelper.finishObjectHeader(parcel, start);
        parcel.setDataPosition(0);
        // The creator passes over field 99 by the size in its header and still reads field 3.
        LongPair pair = LongPair.CREATOR.createFromParcel(parcel);
        assertEquals(11L, pair.start);
        assertEquals(12L, pair.end);
        // BinaryDataThree keeps its bytes in field 1, which BinaryDataOne's creator skips.
        assertNull(((BinaryDataOne) roundTrip(new BinaryDataThree(new byte[] {1}), BinaryDataOne.CREATOR)).data);
    }

    @Test
    public void malformedObjectsAreRefused() {
        Parcel wrongHeader = Parcel.obtain();
        // Object id 20294 instead of 20293, with an empty body.
        ParcelHelper.finishObjectHeader(wrongHeader, ParcelHelper.beginObjectHeader(wrongHeader, 20294));
        wrongHeader.setDataPosition(0);
        // The header check throws; RuntimeException covers whichever runtime exception type the
        // reader uses.
        assertThrows(RuntimeException.class, () -> ValuePair.CREATOR.createFromParcel(wrongHeader));

        // An int where the reader expects a long
        Parcel wrongSize = Parcel.obtain();
        int start = ParcelHelper.beginObjectHeader(wrongSize, 20293);
        // Header (4 << 16) | 2 = 0x00040002 gives four bytes, while reading a long needs eight.
        ParcelHelper.writeHeader(wrongSize, 2, 4);
        wrongSize.writeInt(1);
        ParcelHelper.finishObjectHeader(wrongSize, start);
        wrongSize.setDataPosition(0);
        assertThrows(RuntimeException.class, () -> LongPair.CREATOR.createFromParcel(wrongSize));
    }
}
