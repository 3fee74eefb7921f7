/*
 * Wraps a GoogleApiClient with the Plus API and login scope for Google sign-in, friend loading,
 * share invites and sign-out. connectGooglePlus stores the login receiver and connects. A failure
 * that has a resolution is stored, and because mSignInClicked starts true, its resolution activity
 * is launched with REQUEST_CODE_RESOLVE_ERR. On connection, the current person and account name go
 * to the LoggedInHelper when GET_ACCOUNTS is granted. Friend loading registers this object as the
 * callback for visible people, converts the results to ModelFriend objects and passes them to the
 * FriendsHelper.
 */
package com.talvotra.fixi.socialhelpers;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Bundle;

import com.talvotra.fixi.R;
import com.talvotra.fixi.application.FixiApplication;
import com.talvotra.fixi.easyPermissions.EasyPermissions;
import com.talvotra.fixi.helpers.FriendsHelper;
import com.talvotra.fixi.helpers.LoggedInHelper;
import com.talvotra.fixi.helpers.ToastUtils;
import com.talvotra.fixi.models.ModelFriend;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.PlusShare;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.util.ArrayList;
import java.util.List;

public class GooglePlusHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
		ResultCallback<People.LoadPeopleResult> {

	/**
	 * Used to build the client, launch resolutions, show dialogs and toasts, and start the share
	 * intent.
	 */
	Activity activity;

	/* Request code for the sign-in error resolution activity */
	public static final int REQUEST_CODE_RESOLVE_ERR = 0;
	/**
	 * Built by the constructor and rebuilt by getGooglePlusFriends when it is null.
	 */
	public GoogleApiClient mPlusClient;
	/* Whether a failed connection should immediately start its resolution */
	private boolean mSignInClicked = true;

	/**
	 * Holds the latest resolvable failure, stored by onConnectionFailed and read by
	 * loginWithGooglePlus.
	 */
	private ConnectionResult mConnectionResult;

	/**
	 * True while a resolution activity runs; connectGooglePlus and a failed launch reset it.
	 */
	private boolean mIntentInProgress;

	LoggedInHelper loginHelper;
	FriendsHelper friendsHelper;

	public GooglePlusHelper(Activity activity) {
		this.activity = activity;
		initializeGooglePlus();
	}

	public void initializeGooglePlus() {
		mPlusClient = new GoogleApiClient.Builder(activity)
				.addConnectionCallbacks(this).addOnConnectionFailedListener(this)
				.addApi(Plus.API).addScope(Plus.SCOPE_PLUS_LOGIN).build();
	}

	/**
	 * Does nothing while a connection attempt is running; otherwise it launches the stored
	 * failure's resolution, and if the launch fails it clears the flag and reconnects, which can
	 * report a new failure to onConnectionFailed.
	 */
	public void loginWithGooglePlus() {
		if (!mPlusClient.isConnecting()) {
			mSignInClicked = true;
			if (mConnectionResult.hasResolution()) {
				try {
					mIntentInProgress = true;
					mConnectionResult.startResolutionForResult(activity,
							REQUEST_CODE_RESOLVE_ERR);
				} catch (IntentSender.SendIntentException e) {
					mIntentInProgress = false;
					mPlusClient.connect();
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onConnected(Bundle bundle) {
		String accountName;
		String userIdGplus;
		// When there is no current person, nothing is reported.
		Person currentUser = Plus.PeopleApi.getCurrentPerson(mPlusClient);
		if (currentUser != null) {
			String perm = android.Manifest.permission.GET_ACCOUNTS;

			String userImage;
			String userImageBig;

			// Reading the account name needs GET_ACCOUNTS; without it, only a toast is shown and
			// no login is reported.
			if (EasyPermissions.hasPermissions(activity, perm)) {
				accountName = Plus.AccountApi.getAccountName(mPlusClient);
				userIdGplus = currentUser.getId();
				String userNameGplus = currentUser.getDisplayName();
				// The profile image URL is turned into 200- and 100-size variants.
				userImageBig = getGoogleImageBig(currentUser.getImage().getUrl());
				userImage = getGoogleUserImage(currentUser.getImage().getUrl());

				try {
					if (loginHelper != null) {
						// The constant 3 and "google" are passed to userLoggedIn as they are.
						loginHelper.userLoggedIn(userNameGplus, accountName, userIdGplus, userImage, userImageBig, 3, "google");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				ToastUtils.showToast(activity.getResources().getString(R.string.permission_account_denied_message));
			}
		}
	}


	@Override
	public void onConnectionSuspended(int i) {
		mPlusClient.connect();
    /* Google APIs suspended,
    * try to reconnect automatically
    */
	}


	/**
	 * To load the friendslist
	 * @param friendsHelper
	 */
	public void setfriendList(FriendsHelper friendsHelper) {
		this.friendsHelper = friendsHelper;
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// With no resolution, the Play services error dialog is shown with request code 0, and the
		// failure is not stored.
		if (!result.hasResolution()) {
			GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(),
					activity, 0).show();
			return;
		}

		// Failures that arrive while a resolution activity runs are ignored.
		if (!mIntentInProgress) {

			mConnectionResult = result;
			if (mSignInClicked) {
				loginWithGooglePlus();
			}
		}
	}

	public void disconnectGooglePlus() {
		if(mPlusClient!=null&&mPlusClient.isConnected()){
			Plus.AccountApi.clearDefaultAccount(mPlusClient);
			mPlusClient.disconnect();
		}
	}

	/**
	 * Sets the receiver that onConnected reports to, then starts a new connection.
	 */
	public void connectGooglePlus(LoggedInHelper loginHelper) {
		this.loginHelper = loginHelper;
		// A new connection is only started once no resolution activity runs any more.
		mIntentInProgress = false;
		mPlusClient.connect();
	}

	/**
	 * Recreates the client if it is null and starts connecting if it is not connected; the people
	 * request is then issued at once with a null page token, meaning the first page.
	 */
	public void getGooglePlusFriends() {

		if(mPlusClient==null)
		{
			initializeGooglePlus();
		}
		if(!mPlusClient.isConnected()){
			mPlusClient.connect();
		}
		// Results arrive in onResult because this object is the registered callback.
		Plus.PeopleApi.loadVisible(mPlusClient, null).setResultCallback(this);
	}

	@Override
	public void onResult(final People.LoadPeopleResult peopleData) {
		// On a non-success status, nothing is delivered to the FriendsHelper.
		if (peopleData.getStatus().getStatusCode() == CommonStatusCodes.SUCCESS) {
			PersonBuffer personBuffer = peopleData.getPersonBuffer();
			try {
				int count = personBuffer.getCount();
				ArrayList<ModelFriend> friendsData = new ArrayList<ModelFriend>();
				for (int i = 0; i < count; i++) {
					Person person = personBuffer.get(i);
					ModelFriend friendInfo = new ModelFriend();
					String userId = person.getId();
					String userName = person.getDisplayName();
					Person.Image imageObj = person.getImage();
					String userImage = imageObj.getUrl();
					friendInfo.setId(userId);
					friendInfo.setName(userName);
					friendInfo.setUrl(userImage);

					// Keeps the Person object so googlePlusInviteRequestDialog can be given it as
					// a recipient.
					friendInfo.setPerson(person);
					friendsData.add(friendInfo);
				}
				friendsHelper.getFriendsInviteList(friendsData);
			} finally {
				// The buffer is closed in finally, even when building or delivering the list
				// throws.
				personBuffer.close();
			}
		}
	}

	/**
	 * Starts a share intent addressed to the recipients, carrying the invite text and the store
	 * link from resources.
	 */
	public void googlePlusInviteRequestDialog(List<Person> recipients) {
		Person currentPerson = Plus.PeopleApi.getCurrentPerson(mPlusClient);

		Intent shareIntent = new PlusShare.Builder(activity)
				.setRecipients(currentPerson, recipients)
				.setType("text/plain")
				.setText(activity.getResources().getText(R.string.invite_friend_text))
				.setContentUrl(
						Uri.parse(FixiApplication.getFixiApplicationContext()
								.getString(R.string.playstore_link))).getIntent();
		activity.startActivity(shareIntent);
	}

	public boolean isConnecting() {
		return mPlusClient.isConnecting();
	}

	/*
	 * Replaces the last five characters of the image URL with a size parameter
	 */
	public static String getGoogleUserImage(String imageG) {
		return imageG.substring(0, imageG.length() - 5) + "sz=100";
	}

	/**
	 * Same trimming as getGoogleUserImage, but it appends "sz=200" for the larger image.
	 */
	public static String getGoogleImageBig(String imageG) {
		return imageG.substring(0, imageG.length() - 5) + "sz=200";
	}

}
