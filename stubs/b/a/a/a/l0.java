// Stand-in for Play Billing's acknowledge timeout (obfuscated name b.a.a.a.l0).
package b.a.a.a;

public class l0 implements Runnable {
    final b_2 listener;

    public l0(b_2 listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.b(x.o);
    }
}
