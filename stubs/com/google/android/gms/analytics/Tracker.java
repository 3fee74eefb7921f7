// Stand-in for Google Analytics (not the real SDK): keeps the screen name, sends nothing.
package com.google.android.gms.analytics;

public class Tracker {

    private String screenName;
    private boolean exceptionReporting;

    Tracker() {
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void enableExceptionReporting(boolean enable) {
        exceptionReporting = enable;
    }
}
