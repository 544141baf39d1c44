// Stand-in for Play Billing's AcknowledgePurchaseResponseListener (obfuscated name b.a.a.a.b).
package b.a.a.a;

public interface b_2 {
    /** onAcknowledgePurchaseResponse */
    void b(g result);
}
