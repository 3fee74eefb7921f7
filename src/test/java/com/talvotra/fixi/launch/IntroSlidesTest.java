/*
 * Robolectric tests of the launcher's slide screen, checked against what the screen starts next.
 * On a first run the screen shows four slides, and both the skip label and the last slide's
 * get-started button start municipality detection exactly once, for a result. Feeding that result
 * back makes the screen start the main screen. A user already flagged as existing and as having a
 * detected municipality skips the slides and is sent straight to the main screen. Each test first
 * starts the test backend and grants storage write permission.
 */
package com.talvotra.fixi.launch;

import android.Manifest;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.talvotra.fixi.R;
import com.talvotra.fixi.TestBackend;
import com.talvotra.fixi.activities.ActivityDetectMunicipality;
import com.talvotra.fixi.activities.NavigationDrawerActivity;
import com.talvotra.fixi.activities.ScreenSlideActivity;
import com.talvotra.fixi.helpers.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher's intro slides, and where it leads. */
@RunWith(RobolectricTestRunner.class)
public class IntroSlidesTest {

    @Before
    public void setUp() {
        TestBackend.start();
        // Granted before any activity is built, so the screen already has external storage write
        // access when it is created.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void firstRunShowsFourSlidesAndSkipOpensMunicipalityDetectionOnce() {
        ScreenSlideActivity activity = Robolectric.buildActivity(ScreenSlideActivity.class).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(4, pager.getAdapter().getCount());
        // Expects the frameSwipe container to hold as many children as the adapter has pages.
        assertEquals(4, ((android.view.ViewGroup) activity.findViewById(R.id.frameSwipe)).getChildCount());
        // Pages are attached to the pager only after layout work runs, so the skip label cannot be
        // looked up until one page is in the view tree.
        TestBackend.waitFor("slides", () -> pager.findViewById(R.id.lblInfoScreenSkipButton) != null);

        pager.findViewById(R.id.lblInfoScreenSkipButton).performClick();

        // The shadow pops started-for-result intents from a queue, so the next call returning null
        // proves skip started nothing else.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ActivityDetectMunicipality.class.getName(), started.intent.getComponent().getClassName());
        assertNull("Skip starts the next screen once", shadowOf(activity).getNextStartedActivityForResult());
        // Skipping the slides also marks the user as existing, which the returning-user test below
        // relies on.
        assertTrue(PreferenceHelper.getBoolean("PREFERENCE_IS_EXISTING_USER"));

        // Hands the detection screen's result back under request code 2568 with an empty intent;
        // the screen reacts by starting the main screen.
        shadowOf(activity).receiveResult(started.intent, 2568, new Intent());
        assertEquals(NavigationDrawerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void lastSlideOffersGetStartedInsteadOfSkip() {
        ScreenSlideActivity activity = Robolectric.buildActivity(ScreenSlideActivity.class).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // Jumps with no smooth scroll to index 3, the fourth and last of pages 0 to 3.
        pager.setCurrentItem(3, false);
        TestBackend.waitFor("last slide", () -> lastPage(pager) != null);
        View page = lastPage(pager);
        // On the last page the skip label is gone; get-started takes its place.
        assertEquals(View.GONE, page.findViewById(R.id.lblInfoScreenSkipButton).getVisibility());

        page.findViewById(R.id.btnGetStarted).performClick();

        assertEquals(ActivityDetectMunicipality.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    /**
     * Scans only the pages the pager has attached as children and returns the first whose
     * get-started button is visible, or null if none is. Every attached page must contain
     * btnGetStarted, or findViewById returns null and the visibility call throws.
     */
    private static View lastPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.findViewById(R.id.btnGetStarted).getVisibility() == View.VISIBLE) {
                return page;
            }
        }
        return null;
    }

    @Test
    public void returningUserWithMunicipalityGoesStraightToMainScreen() {
        // Both flags are stored before the activity is built, so the screen sees them when it is
        // created.
        PreferenceHelper.putBoolean("PREFERENCE_IS_EXISTING_USER", true);
        PreferenceHelper.putBoolean("PREFERENCE_IS_MUNICIPALITY_DETECTED", true);
        ScreenSlideActivity activity = Robolectric.buildActivity(ScreenSlideActivity.class).setup().get();
        assertEquals(NavigationDrawerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The slide screen finishes itself, so back from the main screen does not return to it.
        assertTrue(activity.isFinishing());
    }
}
