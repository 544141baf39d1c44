// Stand-in for Play Billing's consume timeout (obfuscated name b.a.a.a.g0).
package b.a.a.a;

public class g0 implements Runnable {
    final i listener;

    public g0(i listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.d(x.o, null);
    }
}
