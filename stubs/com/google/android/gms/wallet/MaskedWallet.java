/*
 * Stand-in for com.google.android.gms.wallet.MaskedWallet of Google Play services wallet, which no registry serves.
 * Only CREATOR is called (wallet.internal.WalletCallbackStub reads and drops it for callback code 1), so it is a safe-parcel object without fields of its own;
 * reading one passes over the whole object, whatever fields the sender put in it.
 */
package com.google.android.gms.wallet;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class MaskedWallet extends AbstractSafeParcelable {
    public static final Parcelable.Creator<MaskedWallet> CREATOR = new Parcelable.Creator<MaskedWallet>() {
        @Override
        public MaskedWallet createFromParcel(Parcel parcel) {
            parcel.setDataPosition(SafeParcelReader.validateObjectHeader(parcel));
            return new MaskedWallet();
        }

        @Override
        public MaskedWallet[] newArray(int size) {
            return new MaskedWallet[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        SafeParcelWriter.finishObjectHeader(parcel, SafeParcelWriter.beginObjectHeader(parcel));
    }
}
