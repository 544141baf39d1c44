/*
 * Stand-in for Google Pay's com.google.android.gms.wallet.WalletConstants: the environment code
 * the app passes to Wallet.WalletOptions.
 */
package com.google.android.gms.wallet;

public final class WalletConstants {
    public static final int ENVIRONMENT_PRODUCTION = 1;
}
