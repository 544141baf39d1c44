/*
 * Stand-in for Google Pay's com.google.android.gms.wallet.PaymentsClient. Google Pay is a payment
 * service that cannot be had here: this device answers that it is ready to pay, so the app shows
 * its Google Pay button, but every payment request ends cancelled, as if the user closed the
 * payment sheet: no payment data, no token, nothing reaches the bank.
 */
package com.google.android.gms.wallet;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PaymentsClient {
    public Task<Boolean> isReadyToPay(IsReadyToPayRequest request) {
        return Tasks.forResult(true);
    }

    public Task<PaymentData> loadPaymentData(PaymentDataRequest request) {
        return Tasks.forCanceled();
    }
}
