// Stand-in for Play Billing's acknowledge call (obfuscated name b.a.a.a.i0). The stand-in never delivers a
// purchase, so no token handed to it is one to acknowledge: it answers "invalid purchase token".
package b.a.a.a;

import java.util.concurrent.Callable;

public class i0 implements Callable<Void> {
    final d client;
    final a_2 params;
    final b_2 listener;

    public i0(d client, a_2 params, b_2 listener) {
        this.client = client;
        this.params = params;
        this.listener = listener;
    }

    @Override
    public Void call() {
        client.handler.post(() -> listener.b(x.i));
        return null;
    }
}
