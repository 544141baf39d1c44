// Stand-in for Play Billing's table of ready-made BillingResults (obfuscated name b.a.a.a.x).
// Response codes as Play Billing defines them: -3 SERVICE_TIMEOUT, -2 FEATURE_NOT_SUPPORTED,
// -1 SERVICE_DISCONNECTED, 0 OK, 5 DEVELOPER_ERROR.
package b.a.a.a;

public class x {
    public static final g n = result(-1, "Service connection is disconnected.");
    public static final g m = result(0, "");
    public static final g o = result(-3, "Timeout communicating with service.");
    public static final g i = result(5, "Invalid purchase token.");
    public static final g b_4 = result(-2, "Client does not support acknowledge.");
    public static final g g_2 = result(5, "SKU type can't be empty.");
    public static final g k = result(5, "SKU can't be null.");
    public static final g l = result(5, "SKU type can't be null.");
    public static final g h = result(-2, "Client does not support extra params.");
    public static final g p = result(-2, "Client does not support subscriptions.");
    public static final g q = result(-2, "Client does not support subscriptions update.");

    private static g result(int code, String message) {
        g.a_2 builder = g.a();
        builder.a = code;
        builder.b = message;
        return builder.a();
    }
}
