/*
 * Gates debug output behind the static isDebugBuild flag, which starts false, so every method here
 * does nothing until some code sets it true. When enabled, d, w and e write to Logcat with
 * "FIXI_DEBUGGER: " put before the tag. showTestDpi posts a notification naming the screen density
 * and a server name taken from the application object.
 */
package com.talvotra.fixi.helpers;

import android.content.Context;
import android.util.Log;

import com.talvotra.fixi.application.FixiApplication;

/**
 * This class is useful to show the log messages for
 * debug purpose only.
 */
public class DebugHelper {

    //the log messages will be shown only if this flag is true
    public static boolean isDebugBuild = false;

    public static void showTestDpi(Context context) {

        if (isDebugBuild) {

            int dpi = context.getResources().getDisplayMetrics().densityDpi;

            String densityLabel = "un identified";

            // Only exact density values match; 320 gives "XHDPI", while a value between listed
            // ones, such as 300, keeps "un identified".
            switch (dpi) {
                case 120:
                    densityLabel = "LDPI";
                    break;
                case 160:
                    densityLabel = "MDPI";
                    break;
                case 213:
                    densityLabel = "tv";
                    break;
                case 240:
                    densityLabel = "HDPI";
                    break;
                case 320:
                    densityLabel = "XHDPI";
                    break;
                case 400:
                    densityLabel = "above_400";
                    break;
                case 480:
                    densityLabel = "XXHDPI";
                    break;
                case 560:
                    densityLabel = "above_560";
                    break;
                case 640:
                    densityLabel = "XXXHDPI";
                    break;
                default:
                    break;
            }

            // The application context must be a FixiApplication or the cast throws; the text joins
            // the raw dpi, the label and the server name.
            String message = context.getResources().getDisplayMetrics().densityDpi + " " + densityLabel + "-server:"
                    + ((FixiApplication) FixiApplication.getFixiApplicationContext()).getServerName(3004);
            HelperNotification.showNotification(context, null, "-DPI:", message, -1);
        }
    }

    public static void d(String tag, String message) {
        if (isDebugBuild) {
            // A tag "Main" is logged as "FIXI_DEBUGGER: Main"; w and e use the same prefix.
            Log.d("FIXI_DEBUGGER: " + tag, message);
        }
    }

    public static void w(String tag, String message) {
        if (isDebugBuild) {
            Log.w("FIXI_DEBUGGER: " + tag, message);
        }
    }

    public static void e(String tag, String message) {
        if (isDebugBuild) {
            Log.e("FIXI_DEBUGGER: " + tag, message);
        }
    }
}
