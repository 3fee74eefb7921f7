package com.talvotra.fixi.helpers;

import android.widget.Toast;

import com.talvotra.fixi.application.FixiApplication;

public class ToastUtils {

    /**
     * Shows a short toast through the application context.
     */
    public static void showToast(String message) {
        Toast.makeText(FixiApplication.getFixiApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }
}
