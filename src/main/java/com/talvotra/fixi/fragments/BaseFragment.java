/*
 * Shared base for the app's fragments: a progress dialog, a way to reach the hosting activity,
 * string lookup by name and removal by tag. One field holds the dialog. startProgressbarHUD sets
 * it and stopProgressBarHUD dismisses whatever it holds. The cancel listener ties a user cancel to
 * both dismissing the dialog and going back.
 */
package com.talvotra.fixi.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.talvotra.fixi.customviews.ProgressHUD;
import com.talvotra.fixi.webservicehelper.AuthService;

public abstract class BaseFragment extends Fragment {
    AuthService mAuthService;
    ProgressHUD progressHUD;

    /**
     * Cancelling the dialog dismisses it and then acts as a back press on the hosting activity,
     * which leaves the screen.
     */
    DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            stopProgressBarHUD(getParentActivity());
            getParentActivity().onBackPressed();
        }
    };

    protected int getResourcebyName(String[] stringMessage) {
        int message = 0;
        // Only the first array element is used as the name, and an empty array throws;
        // getIdentifier returns 0 when no string resource has that name.
        message = getActivity().getResources().getIdentifier(stringMessage[0], "string", getActivity().getPackageName());
        return message;
    }

    protected void stopProgressBarHUD(Context context) {
        if (progressHUD != null) {
            progressHUD.dismiss();
        }
    }

    protected void startProgressbarHUD(Context context, String message, boolean cancellable) {
        // Overwrites the stored reference, so a later stop dismisses only the most recently shown
        // dialog.
        progressHUD = ProgressHUD.show(context, message, true, cancellable, onCancelListener);
    }

    protected FragmentActivity getParentActivity() {
        FragmentActivity activity;
        if (getParentFragment() != null) {
            activity = getParentFragment().getActivity();
        } else {
            activity = getActivity();
        }
        return activity;
    }

    protected void removeFragment(String Tag) {
        FragmentManager fragmentManager = null;

        if (getFragmentManager() != null) {
            fragmentManager = getFragmentManager();
        } else {
            fragmentManager = getChildFragmentManager();
        }

        if (fragmentManager != null) {
            Fragment frag = fragmentManager.findFragmentByTag(Tag);
            if (frag != null) {
                // commitAllowingStateLoss lets the removal go through even after the activity has
                // saved its state, where commit would throw.
                fragmentManager.beginTransaction().remove(frag).commitAllowingStateLoss();
            }
        }
    }
}
