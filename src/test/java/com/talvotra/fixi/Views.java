package com.talvotra.fixi;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.Predicate;

/** Finds what a screen shows: its fragments, and views and text (croutons included) under a view or an activity's window. */
public final class Views {
    private Views() {
    }

    /** The activity's fragment of that type; fails if there is none. */
    public static Fragment fragment(FragmentActivity activity, Class<?> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f;
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The first view under root, root itself included, that matches; null if none. */
    public static View find(View root, Predicate<View> match) {
        if (match.test(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first view of the type under root; null if none. */
    public static <T extends View> T find(View root, Class<T> type) {
        return type.cast(find(root, type::isInstance));
    }

    /** Whether a text view under root shows exactly the text. */
    public static boolean shows(View root, String text) {
        return find(root, view -> view instanceof TextView && text.equals(((TextView) view).getText().toString())) != null;
    }

    /** Whether a text view under the activity's window shows exactly the text. */
    public static boolean shows(Activity activity, String text) {
        return shows(activity.getWindow().getDecorView(), text);
    }

    /** Whether a text view under the activity's window holds the text. */
    public static boolean hasText(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(),
                view -> view instanceof TextView && ((TextView) view).getText().toString().contains(text)) != null;
    }
}
