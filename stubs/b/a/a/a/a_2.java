// Stand-in for Play Billing's AcknowledgePurchaseParams (obfuscated name b.a.a.a.a).
package b.a.a.a;

public class a_2 {
    /** developer payload */
    public String a;
    /** purchase token */
    public String b;

    public a_2(Object unused) {
    }
}
