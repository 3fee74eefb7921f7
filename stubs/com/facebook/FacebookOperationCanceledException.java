// Stand-in for the Facebook SDK v3 (not the real SDK): a sign-in or dialog the user cancelled.
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {

    public FacebookOperationCanceledException(String message) {
        super(message);
    }
}
