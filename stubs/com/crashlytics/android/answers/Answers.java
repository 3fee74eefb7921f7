// Stand-in for the Answers kit (not the real SDK): accepts the events, sends nothing.
package com.crashlytics.android.answers;

import io.fabric.sdk.android.Kit;

public class Answers extends Kit {

    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logCustom(CustomEvent event) {
    }

    public void logShare(ShareEvent event) {
    }

    public void logSignUp(SignUpEvent event) {
    }

    public void logLogin(LoginEvent event) {
    }

    public void logInvite(InviteEvent event) {
    }
}
