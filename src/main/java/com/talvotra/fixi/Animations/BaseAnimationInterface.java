package com.talvotra.fixi.Animations;

import android.view.View;

/**
 * All the animation related function will be declared in this interface
 * 
 */
public interface BaseAnimationInterface {
	/**
	 * This method will be called when the next item appears
	 * 
	 * @param v
	 *            {@link View}
	 */
	void onNextItemAppear(View v);

	/**
	 * This method will be called when the current item is disappearing
	 * 
	 * @param v
	 *            {@link View}
	 */
	void onCurrentItemDisappear(View v);

	/**
	 * This method is called when current item is ready to leave the screen
	 * 
	 * @param v
	 *            {@link View}
	 */
	void onPrepareCurrentItemLeaveScreen(View v);

	/**
	 * This method is called when next item is ready and is about to be shown in
	 * the screen
	 * 
	 * @param v
	 *            {@link View}
	 */
	void onPrepareNextItemShowInScreen(View v);

}
