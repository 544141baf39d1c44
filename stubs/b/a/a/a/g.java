// Stand-in for Play Billing's BillingResult (obfuscated name b.a.a.a.g) and its Builder (g.a_2).
package b.a.a.a;

public class g {
    /** response code */
    public int a;
    /** debug message */
    public String b = "";

    /** newBuilder */
    public static a_2 a() {
        return new a_2();
    }

    public static class a_2 {
        public int a;
        public String b = "";

        /** build */
        public g a() {
            g result = new g();
            result.a = a;
            result.b = b;
            return result;
        }
    }
}
