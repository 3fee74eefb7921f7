/*
 * Fades a view out or in with an alpha animation of the given length, passing the caller's
 * listener so it can act when the fade ends.
 */
package com.talvotra.fixi.helpers;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class HelperAnimations {

	//animation methods
	public static void fadeOut(View currentView, long duration, Animation.AnimationListener animListener) {

		// No fillAfter is set, so after the fade the view draws at its own alpha again unless the
		// listener changes it.
		AlphaAnimation alhaAnim = new AlphaAnimation(1.0f, 0.0f);
		alhaAnim.setDuration(duration);
		alhaAnim.setAnimationListener(animListener);
		currentView.startAnimation(alhaAnim);
	}

	//animation methods
	public static void fadeIn(View currentView, long duration, Animation.AnimationListener animListener) {

		AlphaAnimation alhaAnim = new AlphaAnimation(0.0f, 1.0f);
		alhaAnim.setDuration(duration);
		alhaAnim.setAnimationListener(animListener);
		currentView.startAnimation(alhaAnim);
	}

}
