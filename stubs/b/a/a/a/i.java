// Stand-in for Play Billing's ConsumeResponseListener (obfuscated name b.a.a.a.i).
package b.a.a.a;

public interface i {
    /** onConsumeResponse */
    void d(g result, String purchaseToken);
}
