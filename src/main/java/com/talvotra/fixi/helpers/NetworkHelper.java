/*
 * Reports whether an active network is connected, and shows a short toast saying there is none.
 */
package com.talvotra.fixi.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.talvotra.fixi.R;

public class NetworkHelper {

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both count as offline.
        NetworkInfo networkInfo = cm == null ? null : cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static void noNetworkToast(Context context) {
        // Needs a context that can show a toast, on a thread with a Looper.
        Toast.makeText(context, context.getString(R.string.no_network_connection), Toast.LENGTH_SHORT).show();
    }
}
