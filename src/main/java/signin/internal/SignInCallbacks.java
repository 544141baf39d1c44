/*
 * The sign-in callbacks interface that an AuthCallbackStub subclass implements.
 */
package signin.internal;

import android.os.IInterface;

public interface SignInCallbacks extends IInterface {
}
