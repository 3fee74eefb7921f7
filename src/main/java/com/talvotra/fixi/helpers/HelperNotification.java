/*
 * Posts local notifications on one fixed channel and registers or unregisters the device with an
 * Azure Notification Hub on a pool thread. getHub builds a new hub client from the Commons
 * constants for each operation. Registration uses the registration id stored through
 * PreferenceHelper and tags it with the user id. Failures on the worker thread are only logged,
 * and the caller is never told.
 */
package com.talvotra.fixi.helpers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.microsoft.windowsazure.messaging.NotificationHub;

/**
 * Posts local notifications and (un)registers this device with the notification hub, tagged with
 * the user id.
 */
public class HelperNotification {

    /**
     * On Android 8 and later, every notification from this class is posted to this one channel.
     */
    private static final String CHANNEL_ID = "fixi";

    public static void showNotification(Context context, Intent intent, String title, String message, int id) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created on each call and named after this notification's title.
            // Re-creating an existing channel id only updates it, so the user-visible channel name
            // follows the most recent title.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT));
        }
        // Falls back to a platform icon when the application declares no icon, which reads as 0.
        int icon = context.getApplicationInfo().icon != 0 ? context.getApplicationInfo().icon : android.R.drawable.stat_notify_chat;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(true);
        if (intent != null) {
            // Using id as the request code keeps one PendingIntent per notification id.
            // FLAG_UPDATE_CURRENT replaces the extras of an earlier intent with the same id.
            builder.setContentIntent(PendingIntent.getActivity(context, id, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        // Posting again with an id that is already shown replaces that notification.
        manager.notify(id, builder.build());
    }

    /**
     * Registers the stored GCM id with the hub, tagged with the user id, off the UI thread.
     */
    public static void registerToNotificationHub(final Context context, final String userId) {
        // The id is read under the key "gsmRegistrationID", so whatever stores it must use the
        // same string.
        final String gcmRegistrationId = PreferenceHelper.getString("gsmRegistrationID");
        // When no registration id is stored (null or empty), the method returns at once without
        // scheduling any work.
        if (TextUtils.isEmpty(gcmRegistrationId)) {
            return;
        }
        // The worker holds the application context rather than the caller's context, so no
        // activity is kept alive by the task.
        final Context appContext = context.getApplicationContext();
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // register makes a blocking network call, which is why it runs on the pool
                    // thread.
                    getHub(appContext).register(gcmRegistrationId, userId);
                } catch (Exception e) {
                    DebugHelper.e("HelperNotification", "register: " + e);
                }
            }
        });
    }

    public static void unRegisterToNotificationHubAsync(Context context, String userId, String gcmRegistrationId) {
        final Context appContext = context.getApplicationContext();
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    getHub(appContext).unregister();
                } catch (Exception e) {
                    DebugHelper.e("HelperNotification", "unregister: " + e);
                }
            }
        });
    }

    private static NotificationHub getHub(Context context) {
        return new NotificationHub(Commons.UrlClass.NOTIFICATION_HUB_NAME,
                Commons.UrlClass.NOTIFICATION_HUB_CONNECTION_STRING, context);
    }
}
