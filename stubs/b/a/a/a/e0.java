// Stand-in for Play Billing's SKU details query timeout (obfuscated name b.a.a.a.e0).
package b.a.a.a;

public class e0 implements Runnable {
    final k listener;

    public e0(k listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.f(x.o, null);
    }
}
