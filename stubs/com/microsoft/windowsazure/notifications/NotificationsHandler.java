// Stand-in for the Azure notifications library (not the real SDK): the base of the app's push handler.
package com.microsoft.windowsazure.notifications;

import android.content.Context;
import android.os.Bundle;

public class NotificationsHandler {

    public NotificationsHandler() {
    }

    public void onRegistered(Context context, String gcmRegistrationId) {
    }

    public void onReceive(Context context, Bundle bundle) {
    }
}
