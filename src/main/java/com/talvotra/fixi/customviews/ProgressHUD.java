/*
 * Builds, shows and returns a dialog with no title bar from a layout resource, and hides the
 * message view when no text is given. Callers keep the returned dialog so they can dismiss it
 * later.
 */
package com.talvotra.fixi.customviews;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.talvotra.fixi.R;

/**
 * A small modal dialog with a spinner and an optional message.
 */
public class ProgressHUD extends Dialog {

    public ProgressHUD(Context context) {
        super(context);
    }

    public static ProgressHUD show(Context context, CharSequence message, boolean indeterminate, boolean cancelable,
                                   DialogInterface.OnCancelListener cancelListener) {
        ProgressHUD dialog = new ProgressHUD(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.view_progress_hud);
        TextView txtMessage = (TextView) dialog.findViewById(R.id.txtProgressHudMessage);
        // An empty or null message collapses the text view with GONE, so no blank space follows
        // the spinner.
        if (TextUtils.isEmpty(message)) {
            txtMessage.setVisibility(View.GONE);
        } else {
            txtMessage.setText(message);
        }
        dialog.setCancelable(cancelable);
        // Touches outside the dialog never dismiss it, even when cancelable is true. In that case
        // the back key still cancels it and reaches cancelListener.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(cancelListener);
        dialog.show();
        return dialog;
    }
}
