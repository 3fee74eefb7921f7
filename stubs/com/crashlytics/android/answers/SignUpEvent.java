// Stand-in for the Answers kit (not the real SDK): a sign-up event.
package com.crashlytics.android.answers;

public class SignUpEvent {

    private String method;
    private boolean success;

    public SignUpEvent putMethod(String method) {
        this.method = method;
        return this;
    }

    public SignUpEvent putSuccess(boolean success) {
        this.success = success;
        return this;
    }
}
