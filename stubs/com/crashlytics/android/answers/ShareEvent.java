// Stand-in for the Answers kit (not the real SDK): a share event.
package com.crashlytics.android.answers;

public class ShareEvent {

    private String method;

    public ShareEvent putMethod(String method) {
        this.method = method;
        return this;
    }
}
