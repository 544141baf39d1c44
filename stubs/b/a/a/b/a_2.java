// Stand-in for Play Billing's BillingHelper (obfuscated name b.a.a.b.a): reads the reply bundles and logs.
package b.a.a.b;

import android.os.Bundle;
import android.util.Log;

public class a_2 {
    /** The reply's response code; 6 (ERROR) when there is no reply. */
    public static int d(Bundle bundle, String tag) {
        return bundle == null ? 6 : bundle.getInt("RESPONSE_CODE", 6);
    }

    /** The reply's debug message. */
    public static String c(Bundle bundle, String tag) {
        return bundle == null ? "" : bundle.getString("DEBUG_MESSAGE", "");
    }

    public static void e(String tag, String message) {
        Log.v(tag, message);
    }

    public static void f(String tag, String message) {
        Log.w(tag, message);
    }
}
