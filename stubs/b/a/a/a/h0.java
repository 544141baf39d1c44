// Stand-in for Play Billing's consume call (obfuscated name b.a.a.a.h0). The stand-in never delivers a
// purchase, so no token handed to it is one to consume: it answers "invalid purchase token".
package b.a.a.a;

import java.util.concurrent.Callable;

public class h0 implements Callable<Void> {
    final d client;
    final h params;
    final i listener;

    public h0(d client, h params, i listener) {
        this.client = client;
        this.params = params;
        this.listener = listener;
    }

    @Override
    public Void call() {
        client.handler.post(() -> listener.d(x.i, params.a));
        return null;
    }
}
