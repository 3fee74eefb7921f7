/*
 * Lists the user's Facebook or Google+ friends so some can be selected and sent an invite. The
 * ARG_FRIEND_TYPE argument picks the source: 0 for Facebook, 1 for Google+. The matching helper is
 * created and fetches friends, then hands the list back through getFriendsInviteList, which builds
 * the adapter and shows the search bar and invite button. The adapter reports selections through
 * setSelectedFriends (joined ids in builder, used for Facebook) and setPersonForGooglePlus (the
 * persons list, used for Google+). The invite button sends whichever selection matches the source,
 * then clears all checks and the search text.
 */
package com.talvotra.fixi.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.InviteEvent;
import com.talvotra.fixi.R;
import com.talvotra.fixi.adapters.FriendsListAdapter;
import com.talvotra.fixi.application.FixiApplication;
import com.talvotra.fixi.helpers.CroutonUtils;
import com.talvotra.fixi.helpers.FriendsHelper;
import com.talvotra.fixi.models.ModelFriend;
import com.talvotra.fixi.socialhelpers.FacebookHelper;
import com.talvotra.fixi.socialhelpers.GooglePlusHelper;
import com.google.android.gms.plus.model.people.Person;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

public class FragmentFriendList extends BaseFragment implements FriendsHelper, FriendsListAdapter.SelectedFriendsList {

    public static final String TAG = FragmentFriendList.class.getSimpleName();
    public static final String ARG_FRIEND_TYPE = "friend_type";
    Activity activity;
    private ListView listView;
    FriendsListAdapter adapter;
    private Button btnInvite;
    /**
     * Stays -1 until onViewCreated reads the arguments; any value other than 0 or 1 starts no
     * fetch and sends no invite.
     */
    int invite_from = -1;
    FacebookHelper facebookHelper;
    GooglePlusHelper googlePlusHelper;
    /**
     * Latest id list from the adapter; the Facebook invite reads the joined form in builder rather
     * than this list.
     */
    ArrayList<String> friendsUserId;
    private TextView textEmptyView;
    private EditText txtSearchFriend;
    private RelativeLayout relativeSearchFriends;
    View.OnClickListener addOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnInvite:
                    // A non-empty selection of either kind lets the invite proceed; builder is
                    // rebuilt on each adapter callback, so an empty string means the last callback
                    // carried no ids.
                    if (persons.size() > 0 || builder.toString().length() > 0) {
                        if (invite_from == 0) {
                            if (builder != null) {
                                facebookHelper.facebookeInviteRequestDialog(builder, getParentActivity().getBaseContext());
                            }
                        } else if (invite_from == 1) {
                            googlePlusHelper.googlePlusInviteRequestDialog(persons);
                        }
                        // Clearing the search text fires afterTextChanged with an empty filter, so
                        // the list returns to its unfiltered rows with nothing checked.
                        adapter.unCheckAllItem();
                        txtSearchFriend.setText("");
                        adapter.notifyDataSetChanged();
                    } else {

                        CroutonUtils.showCroutonMessage(getActivity(), getActivity().getString(R.string.crouton_select_friend), CroutonUtils.CROUTON_STYLE_INFO);

                    }
                    // The event is logged on every tap, including the branch that only shows the
                    // prompt; any source other than 0 is reported as Google+.
                    String methodType = "Invite Via Google plus";
                    if (invite_from == 0)
                        methodType = "Invite Via Fb";
                    Answers.getInstance().logInvite(new InviteEvent().putMethod(methodType));
                    break;
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_friend_list, container, false);

    }

    @Override
    public void onStart() {
        super.onStart();
        // The cast throws ClassCastException unless the application object is a FixiApplication.
        FixiApplication application = (FixiApplication) getActivity().getApplication();
        application.getTracker(
                FixiApplication.TrackerName.APP_TRACKER).setScreenName("FriendListFragment");
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onStop() {
        super.onStop();
        // googlePlusHelper is only created on the Google+ path, so it is null for Facebook.
        if (googlePlusHelper != null)
            googlePlusHelper.disconnectGooglePlus();

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initView must come before showFriendList, since the helper callbacks write to listView,
        // relativeSearchFriends and btnInvite.
        initView(view);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // Bundle.getInt returns 0 for a missing key, which selects Facebook.
            invite_from = bundle.getInt(ARG_FRIEND_TYPE);
        }
        showFriendList(invite_from);
    }

    /**
     * to invite google plus and facebook friends
     */

    private void showFriendList( int invite_from) {
        // Facebook only logs in here; its friends are fetched later in onActivityResult. Google+
        // connects and requests friends at once.
        if (invite_from == 0) {
            facebookHelper = new FacebookHelper(getParentActivity());
            facebookHelper.loginToFacebookForEmailUsers();
        } else if (invite_from == 1) {
            inviteGoogleCircles();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // facebookHelper exists only on the Facebook path.
        if (facebookHelper != null)
            facebookHelper.disconnectFacebook();
    }

    /**
     * initialize the views
     *
     * @param view
     */
    private void initView(View view) {
        relativeSearchFriends = (RelativeLayout) view.findViewById(R.id.relativeSearchFriends);
        listView = (ListView) view.findViewById(R.id.listViewInviteFriends);
        btnInvite = (Button) view.findViewById(R.id.btnInvite);
        txtSearchFriend = (EditText) view.findViewById(R.id.txtSearchFriend);
        textEmptyView = (TextView) getView().findViewById(R.id.lblEmptyView);
        btnInvite.setOnClickListener(addOnClickListener);
        // The loader stays up until the friend list arrives, or onPause or onActivityResult hides
        // it.
        showProgressBar(getResources().getString(R.string.lbl_invite_friends_loading));
        // The ListView shows textEmptyView whenever it has no rows, including before any adapter
        // is set.
        listView.setEmptyView(textEmptyView);
        txtSearchFriend.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            public void afterTextChanged(Editable s) {
                // The query is lower-cased with the default locale; before the list arrives
                // adapter is null and typing filters nothing.
                String text = txtSearchFriend.getText().toString()
                        .toLowerCase(Locale.getDefault());
                if (adapter != null) {
                    adapter.filter(text);
                }
                // The no-match text stays set after rows return, but the empty view is only
                // visible while the list has no rows.
                if (listView.getCount() == 0) {
                    textEmptyView.setText(getResources().getString(R.string.invite_frnd_no_name));
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        hideProgressBar();
    }

    /**
     * to show the loader
     */
    private void showProgressBar(String msg) {
        startProgressbarHUD(getParentActivity(), msg, true);
    }

    /**
     * to stop the loader
     */
    private void hideProgressBar() {
        stopProgressBarHUD(getParentActivity());
    }

    /**
     * invite google plus friends
     */

    private void inviteGoogleCircles() {
        googlePlusHelper = new GooglePlusHelper(getActivity());
        // The fragment registers as the list receiver before asking for friends.
        googlePlusHelper.connectGooglePlus(null);
        googlePlusHelper.setfriendList(this);
        googlePlusHelper.getGooglePlusFriends();
    }

    @Override
    public void getFriendsInviteList(ArrayList<ModelFriend> friendList) {
        // Each delivery creates a new adapter, replacing the earlier rows and their check state;
        // it also gets the source type.
        adapter = new FriendsListAdapter(getActivity(), friendList, invite_from);
        adapter.setCallbackReference(this);
        listView.setAdapter(adapter);
        relativeSearchFriends.setVisibility(View.VISIBLE);
        btnInvite.setVisibility(View.VISIBLE);
        hideProgressBar();
    }


    @Override
    public void setSelectedFriends(ArrayList<String> friendsUserId) {
        this.friendsUserId = friendsUserId;
        // A fresh builder on every call; ids "a" and "b" give "a,b," with a trailing comma.
        builder = new StringBuilder();
        for (int i = 0; i < friendsUserId.size(); i++) {
            builder.append(friendsUserId.get(i)).append(",");
        }
    }

    ArrayList<Person> persons = new ArrayList<Person>();

    @Override
    public void setPersonForGooglePlus(Map<String, Person> mpersons) {
        // Cleared and refilled from the map's values, so keys are dropped and the order is the
        // map's iteration order.
        persons.clear();
        for (Map.Entry<String, Person> entry : mpersons.entrySet()) {
            persons.add(entry.getValue());
        }
    }

    /**
     * Starts empty so the length check in the invite handler works before any selection arrives.
     */
    StringBuilder builder = new StringBuilder();

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only calls super; setHasOptionsMenu is on, but this fragment adds no items.
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        hideProgressBar();
        // Request code 0 reconnects Google+ unless a connection is
        // already in progress; any other code is taken as Facebook login finishing and fetches the
        // friends.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 0) {
                if (googlePlusHelper != null && !googlePlusHelper.isConnecting()) {
                    googlePlusHelper.connectGooglePlus(null);
                }
            } else {
                facebookHelper.setfriendList(this);
                facebookHelper.getFacebookFriends();
            }
        }
    }
}
