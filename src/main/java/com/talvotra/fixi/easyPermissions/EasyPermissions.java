/*
 * Static helpers for runtime permissions. hasPermissions checks the grants. requestPermissions
 * asks the system whether any permission needs an explanation; if so, it shows a dialog that
 * cannot be dismissed, and it then forwards to the Activity or support Fragment request API. The
 * outcome reaches the host through its own onRequestPermissionsResult; only the dialog's cancel
 * button calls the callbacks directly.
 */
package com.talvotra.fixi.easyPermissions;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import java.util.Arrays;

/**
 * Checks and requests runtime permissions, explaining why first when the system advises it.
 */
public class EasyPermissions {

    public interface PermissionCallbacks extends ActivityCompat.OnRequestPermissionsResultCallback {
        void onPermissionsGranted(int requestCode, java.util.List<String> perms);

        void onPermissionsDenied(int requestCode, java.util.List<String> perms);
    }

    /**
     * Stops at the first permission not granted. With no permissions passed, the loop is skipped
     * and the result is true.
     */
    public static boolean hasPermissions(Context context, String... perms) {
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Requests the permissions from an Activity or support Fragment host; the result arrives in
     * the host's onRequestPermissionsResult. A declined rationale reports onPermissionsDenied.
     */
    public static void requestPermissions(final Object host, final PermissionCallbacks callbacks,
                                          @StringRes int rationaleTitle, @StringRes int rationaleMessage,
                                          @DrawableRes int icon, final int requestCode, final String... perms) {
        // For a Fragment host this is its activity, which both the rationale check and the dialog
        // need.
        Activity activity = getActivity(host);
        boolean showRationale = false;
        for (String perm : perms) {
            // OR-ing the results means one permission that needs a rationale is enough to show the
            // dialog for the whole set. For example, false for one permission and true for another
            // gives true.
            showRationale |= ActivityCompat.shouldShowRequestPermissionRationale(activity, perm);
        }
        // No explanation is advised, so the request goes out at once.
        if (!showRationale) {
            executePermissionsRequest(host, perms, requestCode);
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(rationaleTitle)
                .setMessage(rationaleMessage)
                .setIcon(icon)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The system request runs only after the user accepts the explanation.
                        executePermissionsRequest(host, perms, requestCode);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining reports every requested permission as denied, and no system
                        // prompt is shown.
                        callbacks.onPermissionsDenied(requestCode, Arrays.asList(perms));
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * A support Fragment host requests through the fragment, so the result reaches the fragment's
     * onRequestPermissionsResult rather than the activity's. Any other host is cast to Activity,
     * which throws ClassCastException if it is not one.
     */
    private static void executePermissionsRequest(Object host, String[] perms, int requestCode) {
        if (host instanceof Fragment) {
            ((Fragment) host).requestPermissions(perms, requestCode);
        } else {
            ActivityCompat.requestPermissions((Activity) host, perms, requestCode);
        }
    }

    private static Activity getActivity(Object host) {
        // The same cast rule applies: a host that is neither a support Fragment nor an Activity
        // throws ClassCastException.
        return host instanceof Fragment ? ((Fragment) host).getActivity() : (Activity) host;
    }
}
