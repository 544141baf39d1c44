// Stand-in for Play Billing's ConsumeParams (obfuscated name b.a.a.a.h).
package b.a.a.a;

public class h {
    /** purchase token */
    public String a;
    /** developer payload */
    public String b;

    public h(Object unused) {
    }
}
