/*
 * Boots the app inside Robolectric against the local stub backend and prints its first screen as
 * text. It starts TestBackend first, grants storage write permission, and asks the package manager
 * for the launcher activity of this package the way a home screen would. It then builds that
 * activity through its lifecycle and lets queued main-looper work run. Finally it prints the
 * title, every visible text and button, and any activity the screen started next.
 */
package com.talvotra.fixi;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README: mvn -B -Pstart test), kept out of the test run: starts the stub server on this machine, resolves
 * the launcher activity from the manifest, creates it through the real FixiApplication and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Has to come first: it resets the singletons earlier tests left behind and makes sure a
        // server answers before the activity sends any request.
        TestBackend.start();
        System.out.println("Server: " + System.getProperty("fixi.server.url"));
        // Granted before the activity is built, so a permission check in its creation already sees
        // it as granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Resolves ACTION_MAIN with CATEGORY_LAUNCHER, limited to this package, to the activity
        // the manifest marks as launcher. If none exists the result is null, and the next lines
        // fail.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        System.out.println("Launcher: " + launcher.activityInfo.name);
        Activity activity = Robolectric.buildActivity(
                Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup().get();
        // The condition is true at once, so this runs exactly one 50 ms round of main-looper tasks
        // before the screen is read.
        TestBackend.waitFor("the first screen", () -> true);
        // Read after that round, so it also catches an activity started from a posted task, not
        // only one started directly during creation.
        Intent next = shadowOf(activity).getNextStartedActivity();
        System.out.println("Title: " + activity.getTitle());
        print(activity.getWindow().getDecorView(), "  ");
        if (next != null) {
            System.out.println("Then starts: " + next.getComponent().getClassName());
        }
    }

    private static void print(View view, String indent) {
        // A hidden view, or one with no area on screen, is skipped together with its whole
        // subtree.
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String kind = view instanceof Button ? "Button" : "Text";
            System.out.println(indent + kind + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children get the same indent as their parent, so the output is a flat list in
                // tree order.
                print(group.getChildAt(i), indent);
            }
        }
    }
}
