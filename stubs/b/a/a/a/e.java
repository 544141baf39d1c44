// Stand-in for Play Billing's BillingClientStateListener (obfuscated name b.a.a.a.e).
package b.a.a.a;

public interface e {
    /** onBillingSetupFinished */
    void c(g result);
}
