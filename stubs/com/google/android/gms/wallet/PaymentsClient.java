/*
 * Stand-in for Google Pay's com.google.android.gms.wallet.PaymentsClient. Google Pay is a payment
 * service that cannot be had here, so this device is never ready to pay and every payment request
 * ends cancelled: no payment data, no token, nothing reaches the bank.
 */
package com.google.android.gms.wallet;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PaymentsClient {
    public Task<Boolean> isReadyToPay(IsReadyToPayRequest request) {
        return Tasks.forResult(false);
    }

    public Task<PaymentData> loadPaymentData(PaymentDataRequest request) {
        return Tasks.forCanceled();
    }
}
