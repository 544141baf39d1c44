/*
 * Stand-in for com.google.android.gms.wallet.wobs.CommonWalletObject of Google Play services
 * wallet, which no registry serves. app.wallet.parcel.CommonWalletObjectCreator builds it from
 * fields 2 to 20 of a parcel, in field order, and makes arrays of it; it keeps what it is given.
 */
package com.google.android.gms.wallet.wobs;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import app.wallet.parcel.LongPair;
import app.wallet.parcel.Record;
import app.wallet.parcel.StringPairList;
import app.wallet.parcel.TextPair;
import app.wallet.parcel.ValuePair;

/**
 * Unlike the library class, which is a safe-parcel object, this stub has no CREATOR and no
 * writeToParcel, so it cannot be written to or read from a parcel by itself.
 */
public final class CommonWalletObject {
    public final String stringField2;
    public final String stringField3;
    public final String stringField4;
    public final String stringField5;
    public final String stringField6;
    public final String stringField7;
    public final String stringField8;
    public final String stringField9;
    public final int intField10;
    public final ArrayList<Record> records;
    public final LongPair span;
    public final ArrayList<LatLng> locations;
    public final String stringField14;
    public final String stringField15;
    public final ArrayList<StringPairList> stringPairLists;
    public final boolean flagField17;
    public final ArrayList<ValuePair> valuePairs;
    public final ArrayList<TextPair> textPairs;
    public final ArrayList<ValuePair> extraValuePairs;

    public CommonWalletObject(String stringField2, String stringField3, String stringField4, String stringField5,
            String stringField6, String stringField7, String stringField8, String stringField9, int intField10,
            ArrayList<Record> records, LongPair span, ArrayList<LatLng> locations, String stringField14,
            String stringField15, ArrayList<StringPairList> stringPairLists, boolean flagField17,
            ArrayList<ValuePair> valuePairs, ArrayList<TextPair> textPairs, ArrayList<ValuePair> extraValuePairs) {
        this.stringField2 = stringField2;
        this.stringField3 = stringField3;
        this.stringField4 = stringField4;
        this.stringField5 = stringField5;
        this.stringField6 = stringField6;
        this.stringField7 = stringField7;
        this.stringField8 = stringField8;
        this.stringField9 = stringField9;
        this.intField10 = intField10;
        this.records = records;
        this.span = span;
        this.locations = locations;
        this.stringField14 = stringField14;
        this.stringField15 = stringField15;
        this.stringPairLists = stringPairLists;
        this.flagField17 = flagField17;
        this.valuePairs = valuePairs;
        this.textPairs = textPairs;
        this.extraValuePairs = extraValuePairs;
    }
}
