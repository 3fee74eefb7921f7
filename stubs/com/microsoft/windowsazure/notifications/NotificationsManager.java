// Stand-in for the Azure notifications library (not the real SDK): remembers the app's handler
// class, registers with the GCM stand-in and calls onRegistered on the main looper. No push
// service exists here: deliver (for tests) hands a push bundle to the handler's onReceive.
package com.microsoft.windowsazure.notifications;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class NotificationsManager {

    private static final String PREFS = "notifications_stand_in";
    private static final String KEY_HANDLER = "handlerClass";

    private NotificationsManager() {
    }

    public static void handleNotifications(Context context, final String gcmSenderId,
                                           Class<? extends NotificationsHandler> handlerClass) {
        final Context app = context.getApplicationContext();
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_HANDLER, handlerClass.getName()).commit();
        final NotificationsHandler handler = newHandler(app);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    String id = GoogleCloudMessaging.getInstance(app).register(gcmSenderId);
                    handler.onRegistered(app, id);
                } catch (Exception e) {
                    Log.e("NotificationsManager", "GCM registration failed", e);
                }
            }
        });
    }

    /** For tests: a push bundle arrives; the registered handler's onReceive gets it. */
    public static void deliver(Context context, Bundle bundle) {
        Context app = context.getApplicationContext();
        NotificationsHandler handler = newHandler(app);
        if (handler == null) {
            Log.w("NotificationsManager", "push dropped: no handler registered");
            return;
        }
        handler.onReceive(app, bundle);
    }

    private static NotificationsHandler newHandler(Context app) {
        String name = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_HANDLER, null);
        if (name == null) {
            return null;
        }
        try {
            return (NotificationsHandler) Class.forName(name).newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("cannot create " + name, e);
        }
    }
}
