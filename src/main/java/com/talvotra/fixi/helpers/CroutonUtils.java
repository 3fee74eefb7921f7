/*
 * Shows a short styled message bar at the top of an activity through the Crouton library, with the
 * caller choosing one of three styles by an int code; it can also cancel all croutons at once.
 */
package com.talvotra.fixi.helpers;

import android.app.Activity;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

/**
 * A push like messaging on the top of the screen.
 */
public class CroutonUtils {

    public static final int CROUTON_STYLE_INFO = 0;
    public static final int CROUTON_STYLE_ALERT = 1;
    public static final int CROUTON_STYLE_CONFIRM = 2;

    public static void showCroutonMessage(Activity activity,
                                          String croutonText,
                                          int croutonStyle) {
        switch (croutonStyle) {
            case CROUTON_STYLE_INFO:
                Crouton.makeText(activity,
                        croutonText,
                        Style.INFO).show();
                break;
            case CROUTON_STYLE_ALERT:
                Crouton.makeText(activity,
                        croutonText,
                        Style.ALERT).show();
                break;
            case CROUTON_STYLE_CONFIRM:
                Crouton.makeText(activity,
                        croutonText,
                        Style.CONFIRM).show();
                break;
            // Any code other than the three constants, such as 5, lands here and no message is
            // shown.
            default:
                break;
        }
    }

    public static void cancelAllCrouton() {
        // Takes no activity, so it clears croutons for every screen, not only the caller's.
        Crouton.cancelAllCroutons();

    }
}
