/*
 * Wraps the Facebook SDK's session-based login, friend loading, invites and logout for one
 * activity. Both login paths open a session with birthday, email, friends and about-me read
 * permissions and make it the SDK's active session. In loginWithFacebook, a "me" request reads the
 * name, email and id once the session opens, and passes them with two profile-picture URLs to the
 * LoggedInHelper given to loginSession. Friend loading reuses the active session, queries
 * invitable friends and hands the parsed list to the FriendsHelper given to setfriendList, so each
 * helper must be set before the matching call. Invites open an apprequests web dialog that reports
 * its outcome with a toast.
 */
package com.talvotra.fixi.socialhelpers;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.talvotra.fixi.R;
import com.talvotra.fixi.application.FixiApplication;
import com.talvotra.fixi.helpers.FriendsHelper;
import com.talvotra.fixi.helpers.LoggedInHelper;
import com.talvotra.fixi.models.ModelFriend;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookHelper {

	/**
	 * Used to build sessions, open the invite dialog and get contexts for toasts.
	 */
	Activity activity;
	/**
	 * Replaced with a new list on each friend request and filled by that request's callback.
	 */
	private ArrayList<ModelFriend> modelFriends;
	/**
	 * Receives the login result; if it is still unset when the login callback runs, the call
	 * throws inside its try and is only logged.
	 */
	LoggedInHelper login;
	/**
	 * Must be set through setfriendList before an invitable-friends response arrives.
	 */
	FriendsHelper friendsHelper;

	public FacebookHelper(Activity activity) {
		this.activity = activity;
	}

	public void loginSession(LoggedInHelper login) {
		this.login = login;
	}

	/**
	 * Opens a new session every time, with no check for a cached token; once it is open, a "me"
	 * request is sent whose user result is not read.
	 */
	public void loginToFacebookForEmailUsers() {

		Session.StatusCallback statusCallback = new Session.StatusCallback() {
			@Override
			public void call(Session session, SessionState state, Exception exception) {

				if (session.isOpened()) {
					Request.newMeRequest(session, new Request.GraphUserCallback() {
						@Override
						public void onCompleted(GraphUser user, Response response) {
						}
					}).executeAsync();
				}
			}
		};

		Session.OpenRequest op = new Session.OpenRequest(activity);
		op.setPermissions(Arrays.asList("user_birthday",
				"email", "user_friends", "user_about_me"));

		op.setCallback(statusCallback);
		Session session = new Session.Builder(activity).build();

		if (!SessionState.CREATED_TOKEN_LOADED.equals(session.getState())) {
		}
		// Registering the session as active lets getFacebookFriends and disconnectFacebook find it
		// later through Session.getActiveSession.
		Session.setActiveSession(session);
		session.openForRead(op);
	}

	public void loginWithFacebook() {

		Session.StatusCallback statusCallback = new Session.StatusCallback() {
			@Override
			public void call(Session session, SessionState state, Exception exception) {

				if (session.isOpened()) {
					Request.newMeRequest(session, new Request.GraphUserCallback() {
						@Override
						public void onCompleted(GraphUser user, Response response) {

							String name = user.getName();
							// Email is not a typed GraphUser field, so it is read from the raw map
							// and is null when the response carries no "email" key.
							String emailId = (String) user.asMap().get("email");
							String userId = user.getId();
							try {
								// Index 0 yields the normal-size picture URL and 1 the large one;
								// the constant 1 and "facebook" are passed to userLoggedIn as they
								// are.
								login.userLoggedIn(name, emailId, userId,
										getFaceBookUserImage(userId, 0), getFaceBookUserImage(userId, 1), 1, "facebook");
							} catch (Exception e) {
								Log.d("Facebook", "Login raised exception " + e.getLocalizedMessage());
							}
						}
					}).executeAsync();
				}
			}
		};
		// With allowLoginUI true the session is always opened, so the login UI can appear when no
		// token is cached.
		openActiveSession(activity, true, statusCallback);

	}

	/**
	 * Builds a fresh session on each call, but opens it and makes it active only when a cached
	 * token was loaded or login UI is allowed; otherwise the unopened session is returned and not
	 * registered.
	 */
	private Session openActiveSession(Activity activity, boolean allowLoginUI, Session.StatusCallback statusCallback) {

		Session.OpenRequest op = new Session.OpenRequest(activity);
		op.setPermissions(Arrays.asList("user_birthday",
				"email", "user_friends", "user_about_me"));

		op.setCallback(statusCallback);
		Session session = new Session.Builder(activity).build();
		/* For Sessions with token loaded from cache and check for allow login UI */
		if (SessionState.CREATED_TOKEN_LOADED.equals(session.getState())
				|| allowLoginUI) {
			Session.setActiveSession(session);
			session.openForRead(op);
		}
		return session;
	}

	public void getFacebookFriends() {

		Session session = Session.getActiveSession();
		if (session == null) {
			Session.StatusCallback callback = new Session.StatusCallback() {

				@Override
				public void call(Session session, SessionState state, Exception exception) {
				}
			};
			// With allowLoginUI false, the session opens only from a cached token; without one,
			// the returned session stays unopened.
			session = openActiveSession(activity, false, callback);
		}
		// If the session is not opened at this point, no request is sent and friendsHelper is
		// never called.
		getFacebookFriendList(session);
	}

	/**
	 * Sends an asynchronous GET for /me/invitable_friends limited to the id, name and picture
	 * fields; nothing is sent unless the session is open.
	 */
	private void getFacebookFriendList(Session session) {

		if (session.getState().isOpened()) {
			modelFriends = new ArrayList<ModelFriend>();
			Bundle params = new Bundle();
			params.putString("fields", "id,name,picture");
			com.facebook.Request requestFb = new com.facebook.Request(session,
					"/me/invitable_friends", params, HttpMethod.GET,
					new com.facebook.Request.Callback() {
						@Override
						public void onCompleted(Response response) {
							GraphObject go = null;
							try {
								go = response.getGraphObject();
								JSONObject jso = go.getInnerJSONObject();
								JSONArray arr = jso.getJSONArray("data");
								// Each entry looks like
								// {"id":..,"name":..,"picture":{"data":{"url":"u"}}}; the picture
								// value is read as a string and parsed again to reach data.url, so
								// the friend's URL becomes "u".
								for (int i = 0; i < (arr.length()); i++) {
									JSONObject json_obj = arr.getJSONObject(i);
									ModelFriend friendInfo = new ModelFriend();

									String userName = json_obj.getString("name");
									String userIdFb = json_obj.getString("id");
									String userPicFb = json_obj.getString("picture");
									JSONObject jasonFb = new JSONObject(userPicFb);
									JSONObject pictureJson = jasonFb.getJSONObject("data");
									userPicFb = pictureJson.getString("url");

									friendInfo.setId(userIdFb);
									friendInfo.setName(userName);
									friendInfo.setUrl(userPicFb);
									modelFriends.add(friendInfo);
								}
								// The list is delivered once, after the loop; a JSONException on
								// any entry skips delivery entirely.
								friendsHelper.getFriendsInviteList(modelFriends);

							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
			requestFb.executeAsync();
		}
	}

	/**
	 * To load the friendlist
	 * @param friendsHelper
	 */
	public void setfriendList(FriendsHelper friendsHelper) {
		this.friendsHelper = friendsHelper;
	}

	/**
	 * Closes the session and clears its cached token; with no active session, a new one is
	 * created, made active and cleared, so any token cached for the app is removed as well.
	 */
	public void disconnectFacebook() {
		Session session = Session.getActiveSession();
		if(session!=null){
			if (!session.isClosed()) {
				session.closeAndClearTokenInformation();
			}
		}else{

			session = new Session(activity);
			Session.setActiveSession(session);
			session.closeAndClearTokenInformation();

		}
	}

	/**
	 * The text of lst is sent unchanged as the dialog's "to" parameter, and the message comes from
	 * the invite_friend_text resource.
	 */
	public void facebookeInviteRequestDialog(StringBuilder lst,
	                                         Context applicationContext) {
		Bundle parameters = new Bundle();
		parameters.putString("to", lst.toString());
		parameters.putString("message",FixiApplication
				.getFixiApplicationContext().getString(R.string.invite_friend_text));

		// Uses whichever session is active when the method is called.
		WebDialog requestsDialog = (new WebDialog.Builder(activity,
				Session.getActiveSession(), "apprequests", parameters))
				.setOnCompleteListener(new WebDialog.OnCompleteListener() {
					@Override
					public void onComplete(Bundle values,
							FacebookException error) {
						// A returned request id shows the sent toast, while a missing id, a
						// cancellation or any other error all show the cancelled toast.
						if (error == null) {
							// When the send button is clicked, this method will be called
							final String requestId = values.getString("request");
							if (requestId != null) {
								// Toasts are shown only when the activity's base context and its
								// application context both exist.
								if (activity.getBaseContext() != null && activity.getBaseContext().getApplicationContext() != null) {
									Toast.makeText(activity.getBaseContext(), activity.getBaseContext().getString(R.string.fb_invite_sent), Toast.LENGTH_SHORT).show();
								}

							} else {
								// user clicked the "X" button
								if (activity.getBaseContext() != null && activity.getBaseContext().getApplicationContext() != null) {
									Toast.makeText(activity.getBaseContext().getApplicationContext(), activity.getBaseContext().getString(R.string.fb_request_cancelled), Toast.LENGTH_SHORT).show();
								}
							}

						} else if (error instanceof FacebookOperationCanceledException) {
							if (activity.getBaseContext() != null && activity.getBaseContext().getApplicationContext() != null) {
								Toast.makeText(activity.getBaseContext().getApplicationContext(), activity.getBaseContext().getString(R.string.fb_request_cancelled), Toast.LENGTH_SHORT).show();
							}
						} else {
							// any other error
							if (activity.getBaseContext() != null && activity.getBaseContext().getApplicationContext() != null) {
								Toast.makeText(activity.getBaseContext().getApplicationContext(), activity.getBaseContext().getString(R.string.fb_request_cancelled), Toast.LENGTH_SHORT).show();
							}

						}
					}

				}).build();

		requestsDialog.show();
	}

	public static String getFaceBookUserImage(String userIdFb, int i) {
		if (i == 0) {
			return "http://graph.facebook.com/" + userIdFb
					+ "/picture?type=normal";
		}
		return "http://graph.facebook.com/" + userIdFb
				+ "/picture?type=large";
	}
}
