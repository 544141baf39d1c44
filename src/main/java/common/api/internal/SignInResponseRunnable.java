/*
 * Hands a sign-in response to its receiver, run on the receiver's handler.
 */
package common.api.internal;

import signin.internal.SignInResponseData;

public final class SignInResponseRunnable implements Runnable {
    private final SignInCallbackReceiver receiver;
    private final SignInResponseData response;

    public SignInResponseRunnable(SignInCallbackReceiver receiver, SignInResponseData response) {
        this.receiver = receiver;
        this.response = response;
    }

    @Override
    public void run() {
        receiver.onSignInResponse(response);
    }
}
