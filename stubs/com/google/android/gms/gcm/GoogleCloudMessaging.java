// Stand-in for Google Cloud Messaging (not the real SDK): hands out a registration id made on this
// device ("gcm-" + a random UUID), kept per sender id in the app's data, so it stays for the install.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("MISSING_SENDER");
        }
        String key = "id:" + TextUtils.join(",", senderIds);
        synchronized (GoogleCloudMessaging.class) {
            SharedPreferences prefs = context.getSharedPreferences("gcm_stand_in", Context.MODE_PRIVATE);
            String id = prefs.getString(key, null);
            if (id == null) {
                id = "gcm-" + UUID.randomUUID();
                prefs.edit().putString(key, id).commit();
            }
            return id;
        }
    }
}
