/*
 * Accepts an email only if it is non-empty and the whole string matches the platform EMAIL_ADDRESS
 * pattern.
 */
package com.talvotra.fixi.helpers;

import android.text.TextUtils;
import android.util.Patterns;

public class ValidationHelper {

    public static boolean validateEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
