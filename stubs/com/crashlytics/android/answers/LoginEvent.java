// Stand-in for the Answers kit (not the real SDK): a login event.
package com.crashlytics.android.answers;

public class LoginEvent {

    private String method;
    private boolean success;

    public LoginEvent putMethod(String method) {
        this.method = method;
        return this;
    }

    public LoginEvent putSuccess(boolean success) {
        this.success = success;
        return this;
    }
}
