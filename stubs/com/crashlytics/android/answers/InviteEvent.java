// Stand-in for the Answers kit (not the real SDK): an invite event.
package com.crashlytics.android.answers;

public class InviteEvent {

    private String method;

    public InviteEvent putMethod(String method) {
        this.method = method;
        return this;
    }
}
