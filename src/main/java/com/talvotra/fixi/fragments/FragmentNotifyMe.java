package com.talvotra.fixi.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.talvotra.fixi.R;
import com.talvotra.fixi.helpers.HelperLogin;
import com.talvotra.fixi.helpers.HelperSettings;
import com.talvotra.fixi.helpers.PreferenceHelper;
import com.talvotra.fixi.interfaces.ICallbackAlertSignUp;

public class FragmentNotifyMe extends BaseFragment implements CompoundButton.OnCheckedChangeListener
{
	// field member widgets
	private ToggleButton tbtnStatusChange, tbtnCommentIssue, tbtnSupportIssue, tbtnNewIssueNeighbourHood;
	public static final String ACTION_SETTINGS_CHANGED = "action_settings_changed";
	//this is the callback interface to pass the call back through activity to show
	//the sign up alert.
	private ICallbackAlertSignUp iCallBackSignUp = null;

	public FragmentNotifyMe()
	{
		tbtnStatusChange = null;
		tbtnCommentIssue = null;
		tbtnSupportIssue = null;
		tbtnNewIssueNeighbourHood = null;
	}

	public static FragmentNotifyMe getInstance()
	{
		return new FragmentNotifyMe();
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		//initialize the call back through activity
		iCallBackSignUp = (ICallbackAlertSignUp)activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_notification, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		tbtnStatusChange = (ToggleButton) view.findViewById(R.id.tbtnStatusChange);
		tbtnCommentIssue = (ToggleButton) view.findViewById(R.id.tbtnCommentIssue);
		tbtnSupportIssue = (ToggleButton) view.findViewById(R.id.tbtnSupportIssue);
		tbtnNewIssueNeighbourHood = (ToggleButton) view.findViewById(R.id.tbtnNewIssueNeighbourHood);
		
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Widgets are filled from preferences before the listeners are attached, so these
		// setChecked calls do not reach onCheckedChanged.
		showSettingsInWidget();
		initCheckListener();
		registerReceiver();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Receiver and listeners are detached first, so nothing changes the toggles while they are
		// compared and uploaded.
		unregisterReceiver();
		removeCheckListener();
		
		//first check if settings has been changed then upload only.
		
		boolean isChanged = isSettingsChanged(tbtnStatusChange.isChecked(), tbtnCommentIssue.isChecked(), tbtnSupportIssue.isChecked(), tbtnNewIssueNeighbourHood.isChecked());
		
		// The upload happens only when at least one toggle differs from the stored preferences, so
		// leaving the screen unchanged sends nothing.
		if(isChanged)
			HelperSettings.uploadUserSettings(getActivity(),
					PreferenceHelper.getInteger("PREFERECE_USER_ID"), tbtnStatusChange.isChecked(),
					tbtnCommentIssue.isChecked(), tbtnSupportIssue.isChecked(),
					tbtnNewIssueNeighbourHood.isChecked());
		
	}
	/**
	 * check and return status of the settings changed or not.
	 * @param statusOwnIssue
	 * @param commentOwnIssue
	 * @param supportOwnIssue
	 * @param newIssueInNeighbourhood
	 * @return
	 */
	private boolean isSettingsChanged(boolean statusOwnIssue, boolean commentOwnIssue, boolean supportOwnIssue,
			boolean newIssueInNeighbourhood)
	{
		// Returns true on the first flag that differs from its stored preference.
		if(PreferenceHelper.getBoolean("PREFERECE_CHANGESTATUSOFOWNISSUE")!=statusOwnIssue)
			return true;
		if(PreferenceHelper.getBoolean("PREFERECE_COMMENTOWNISSUE")!=commentOwnIssue)
			return true;
		if(PreferenceHelper.getBoolean("PREFERECE_SUPPORTOWNISSUE")!=supportOwnIssue)
			return true;
		if(PreferenceHelper.getBoolean("PREFERECE_NEWISSUEINNEIGHBOURHOOD")!=newIssueInNeighbourhood)
			return true;
		return false;
	}

	/**
	 * Initialize the all Toggle button and set the states according to user's preference.
	 */
	private void showSettingsInWidget()
	{
		tbtnStatusChange.setChecked(PreferenceHelper.getBoolean("PREFERECE_CHANGESTATUSOFOWNISSUE"));
		tbtnCommentIssue.setChecked(PreferenceHelper.getBoolean("PREFERECE_COMMENTOWNISSUE"));
		tbtnSupportIssue.setChecked(PreferenceHelper.getBoolean("PREFERECE_SUPPORTOWNISSUE"));
		tbtnNewIssueNeighbourHood.setChecked(PreferenceHelper.getBoolean("PREFERECE_NEWISSUEINNEIGHBOURHOOD"));
		// The widgets now match the stored preferences, so no local edit is pending.
		PreferenceHelper.putBoolean("PREFERECE_SETTINGS_CHANGED", false);
	}

	/**
	 * set the checked listeners.
	 */
	private void initCheckListener()
	{
		tbtnStatusChange.setOnCheckedChangeListener(this);
		tbtnCommentIssue.setOnCheckedChangeListener(this);
		tbtnSupportIssue.setOnCheckedChangeListener(this);
		tbtnNewIssueNeighbourHood.setOnCheckedChangeListener(this);
	}
	/**
	 * remove the checked listeners.
	 */
	private void removeCheckListener()
	{
		tbtnStatusChange.setOnCheckedChangeListener(null);
		tbtnCommentIssue.setOnCheckedChangeListener(null);
		tbtnSupportIssue.setOnCheckedChangeListener(null);
		tbtnNewIssueNeighbourHood.setOnCheckedChangeListener(null);
	}
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		if (!HelperLogin.isLoggedIn())
		{
			//callback to activity to show the sign up alert, then revert the toggle.
			iCallBackSignUp.callBackAlertSignUp(2);
			buttonView.setChecked(isChecked?false:true);
			return;
		}
		
		
		boolean isChanged = isSettingsChanged(tbtnStatusChange.isChecked(), tbtnCommentIssue.isChecked(), tbtnSupportIssue.isChecked(), tbtnNewIssueNeighbourHood.isChecked());
		// The flag records whether there are unsaved toggle edits, and the receiver checks it so a
		// broadcast does not overwrite them.
		if(isChanged)
		{
		PreferenceHelper.putBoolean("PREFERECE_SETTINGS_CHANGED", true);
		}
		else
		{
			PreferenceHelper.putBoolean("PREFERECE_SETTINGS_CHANGED", false);
		}
		
	}
	/**
	 * register Reciever
	 */
	private void registerReceiver()
	{
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION_SETTINGS_CHANGED);
		// Registered in onResume and unregistered in onPause. The two calls must stay paired,
		// since unregistering a receiver that is not registered throws.
		getParentActivity().registerReceiver(onSettingsChangedReceived, intentFilter);
	}
	/**
	 * unregister Receiver
	 */
	private void unregisterReceiver()
	{
		getParentActivity().unregisterReceiver(onSettingsChangedReceived);
	}

	// this Broadcast Receiver used to check weather user's
	// settings has been changed so that all widget in the notification should
	// be updated UI.
	private BroadcastReceiver	onSettingsChangedReceived	= new BroadcastReceiver()
															{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// if settings has not been changed by this fragment itself
			if (!PreferenceHelper.getBoolean("PREFERECE_SETTINGS_CHANGED"))
			{
				// The widgets are refreshed only when this fragment holds no unsaved edits, with the
				// listeners detached so the refresh does not reach onCheckedChanged.
				removeCheckListener();
				showSettingsInWidget();
				initCheckListener();
			}
		}
															};

}
