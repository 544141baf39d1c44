/*
 * Receives sign-in callbacks on a local binder and handles a sign-in response on the thread of
 * its handler: AuthCallbackStub posts a SignInResponseRunnable there for code 8.
 */
package common.api.internal;

import android.os.Handler;

import auth.signin.service.AuthCallbackStub;
import signin.internal.SignInCallbacks;
import signin.internal.SignInResponseData;

public abstract class SignInCallbackReceiver extends AuthCallbackStub implements SignInCallbacks {
    public final Handler handler;

    public SignInCallbackReceiver(Handler handler) {
        super("com.google.android.gms.signin.internal.ISignInCallbacks");
        this.handler = handler;
    }

    public abstract void onSignInResponse(SignInResponseData response);
}
