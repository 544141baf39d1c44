/*
 * Stand-in for Google Pay's com.google.android.gms.wallet.PaymentData: the payment the user chose,
 * read from a result intent. The stand-in client never yields one, so there is none to read.
 */
package com.google.android.gms.wallet;

import android.content.Intent;

public final class PaymentData {
    private final String json;

    private PaymentData(String json) {
        this.json = json;
    }

    public static PaymentData getFromIntent(Intent intent) {
        return null;
    }

    public String toJson() {
        return json;
    }
}
