// Stand-in for the Azure Notification Hubs client (not the real SDK): keeps this device's
// registration per hub in memory; no hub service is called. getRegistration is for tests.
package com.microsoft.windowsazure.messaging;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class NotificationHub {

    private static final Map<String, Registration> REGISTRATIONS = new HashMap<>();

    private final String hubName;

    public NotificationHub(String hubName, String connectionString, Context context) {
        this.hubName = hubName;
    }

    public Registration register(String pnsHandle, String... tags) throws Exception {
        if (TextUtils.isEmpty(pnsHandle)) {
            throw new IllegalArgumentException("pnsHandle");
        }
        Registration registration = new Registration(UUID.randomUUID().toString(), pnsHandle,
                tags == null ? new String[0] : tags);
        synchronized (REGISTRATIONS) {
            REGISTRATIONS.put(hubName, registration);
        }
        return registration;
    }

    public void unregister() throws Exception {
        synchronized (REGISTRATIONS) {
            REGISTRATIONS.remove(hubName);
        }
    }

    /** For tests: this device's registration with the named hub, or null. */
    public static Registration getRegistration(String hubName) {
        synchronized (REGISTRATIONS) {
            return REGISTRATIONS.get(hubName);
        }
    }
}
