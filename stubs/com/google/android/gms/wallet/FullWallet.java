/*
 * Stand-in for com.google.android.gms.wallet.FullWallet of Google Play services wallet, which no registry serves.
 * Only CREATOR is called (wallet.internal.WalletCallbackStub reads and drops it for callback code 2), so it is a safe-parcel object without fields of its own;
 * reading one passes over the whole object, whatever fields the sender put in it.
 */
package com.google.android.gms.wallet;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class FullWallet extends AbstractSafeParcelable {
    public static final Parcelable.Creator<FullWallet> CREATOR = new Parcelable.Creator<FullWallet>() {
        @Override
        public FullWallet createFromParcel(Parcel parcel) {
            parcel.setDataPosition(SafeParcelReader.validateObjectHeader(parcel));
            return new FullWallet();
        }

        @Override
        public FullWallet[] newArray(int size) {
            return new FullWallet[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        SafeParcelWriter.finishObjectHeader(parcel, SafeParcelWriter.beginObjectHeader(parcel));
    }
}
