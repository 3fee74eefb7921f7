/*
 * A chooser with two buttons that reports the tapped option to the host activity as an integer.
 * The host is captured in onAttach and must implement CallbackInviteFriendsType.
 */
package com.talvotra.fixi.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talvotra.fixi.R;

/**
 * Lets the user choose where to invite friends from: Facebook (0) or Google+ (1).
 */
public class InviteFriendsFragment extends BaseFragment implements View.OnClickListener {

    public interface CallbackInviteFriendsType {
        void setInviteFriendType(int value);
    }

    private CallbackInviteFriendsType callback;

    /**
     * An empty public constructor lets the framework recreate the fragment.
     */
    public InviteFriendsFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        callback = (CallbackInviteFriendsType) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_invite_friends, container, false);
        view.findViewById(R.id.btnInviteFacebook).setOnClickListener(this);
        view.findViewById(R.id.btnInviteGooglePlus).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Any click that is not from btnInviteFacebook maps to 1, so a new button added to this
        // listener would also report 1.
        callback.setInviteFriendType(v.getId() == R.id.btnInviteFacebook ? 0 : 1);
    }
}
