// Stand-in for Play Billing's ProxyBillingActivity (com.android.billingclient.api), the screen that would
// show the store's buy dialog. The billing stand-in ends every buy before a buy intent exists, so nothing starts it.
package com.android.billingclient.api;

import android.app.Activity;

public class ProxyBillingActivity extends Activity {
}
