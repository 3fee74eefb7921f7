/*
 * Hosts an invite-friends flow in one container view by swapping an InviteFriendsFragment and a
 * FragmentFriendList, each found later by its tag. The invite fragment reports the chosen friend
 * type through the callback interface, and that type opens the list. A back press on the list
 * returns to the invite fragment instead of closing the activity. Successful activity results go
 * to the list fragment, and a matching Facebook login result goes through the active session
 * first.
 */
package com.talvotra.fixi.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.talvotra.fixi.R;
import com.talvotra.fixi.fragments.FragmentFriendList;
import com.talvotra.fixi.fragments.InviteFriendsFragment;
import com.facebook.Session;

import java.util.List;

public class ActivityInviteFriends extends BaseActivity implements
		InviteFriendsFragment.CallbackInviteFriendsType {
	
	/**
	 * Request code compared in onActivityResult to recognise a returned Facebook login; such
	 * results are handed to the active Session before the list fragment sees them.
	 */
	private final int REQUEST_CODE_FOR_FACEBOOK_LOGIN = 64206;

	/**
	 * Adds the tag "InviteFriendsFragment", which getVisibleFragment reports and onBackPressed
	 * checks. commitAllowingStateLoss lets the swap run even after state was saved, but the change
	 * is then lost if the activity is recreated.
	 */
	private void loadInviteFriend() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();

		Fragment inviteFriendFragment = new InviteFriendsFragment();

		fragmentTransaction.replace(R.id.content_frame, inviteFriendFragment,
				"InviteFriendsFragment");
		fragmentTransaction.commitAllowingStateLoss();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite_friends);
		// Runs on every creation, including recreation, so a fresh invite fragment replaces
		// whatever fragment was restored into content_frame.
		loadInviteFriend();
		initializeActionBar();
	}

	/**
	 * Called by InviteFriendsFragment with the chosen type, which reaches FragmentFriendList as
	 * the "friend_type" int argument. The "FragmentFriendList" tag is what onActivityResult and
	 * onBackPressed look up later.
	 */
	@Override
	public void setInviteFriendType(int value) {
		Bundle bundle = new Bundle();
		bundle.putInt("friend_type", value);
		Fragment fragmentFriendList = new FragmentFriendList();
		fragmentFriendList.setArguments(bundle);

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();

		fragmentTransaction.replace(R.id.content_frame, fragmentFriendList,
				"FragmentFriendList");
		fragmentTransaction.commitAllowingStateLoss();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean value = false;
		switch (item.getItemId()) {
		// The up button acts like back, so on the friend list it returns to the invite screen
		// instead of leaving.
		case android.R.id.home:
			onBackPressed();
			value = true;
			break;
		default:
			value = super.onOptionsItemSelected(item);
			break;
		}
		return value;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK results are handled; cancelled or failed ones reach neither the session
		// nor any fragment.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_CODE_FOR_FACEBOOK_LOGIN) 
			{
				// The session consumes the login result first; the list fragment then gets the
				// same result, if one is attached under its tag.
				Session.getActiveSession().onActivityResult(this, requestCode,
						resultCode, data);
				Fragment fragment = getSupportFragmentManager().findFragmentByTag(
						"FragmentFriendList");
				if (fragment instanceof FragmentFriendList) 
				{
					fragment.onActivityResult(requestCode, resultCode, data);
				}
			} 
			
			// Results for request code 0 skip the session and go straight to the list fragment;
			// the instanceof check also rules out a null lookup when no fragment has that tag.
			if (requestCode == 0 && resultCode == RESULT_OK) 
			{
				Fragment fragment = getSupportFragmentManager().findFragmentByTag(
						"FragmentFriendList");
				if (fragment instanceof FragmentFriendList) {
					fragment.onActivityResult(requestCode, resultCode, data);
				}
			}
		}
	}

	/**
	 * Returns the tag of the first visible fragment in the manager's list, or null if none is
	 * visible; null entries are skipped.
	 */
	private String getVisibleFragment() {
		FragmentManager fragmentManager =  getSupportFragmentManager();
		List<Fragment> fragments = fragmentManager.getFragments();
		String FragmentName=null;
		    for(Fragment fragment : fragments){
		        if(fragment != null && fragment.isVisible()) {
		        	FragmentName=fragment.getTag();
		        	break;
		        }
		    }
		    return FragmentName;
		}

	@Override
	public void onBackPressed() {
		String fragmentTag = getVisibleFragment();
		// When the friend list is showing, back puts the invite fragment back under its own tag.
		// On any other screen, including when no fragment is visible, the default back behaviour
		// runs.
		if ("FragmentFriendList".equals(fragmentTag)) {
			Fragment fragment = new InviteFriendsFragment();

			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager
					.beginTransaction();

			fragmentTransaction.replace(R.id.content_frame, fragment,
					"InviteFriendsFragment");
			fragmentTransaction.commitAllowingStateLoss();

		} else {
          super.onBackPressed();
		}
	}
}
