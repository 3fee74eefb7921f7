/*
 * Loads and lists issues for the current user, picking list type 0 when logged in and type 4
 * otherwise, and reloading when a refresh or an activity result asks for it. init runs
 * initializeIssue, which goes through getNewIssues to one of the two download methods; these start
 * a download in the IssueHelpers singleton. When an ACTION_OWN_ISSUES_LOADED broadcast arrives,
 * initIssueList reads the cached list from the singleton and either builds a new
 * PartByPartScrollHelperAdapter or shows the empty text. The PREFERENCE_DO_REFRESH flag is shared
 * state: onCreate sets it, and a started refresh download clears it. The lat, lon, sortOn and
 * sortOrder fields carry the current sort into both the download and the adapter.
 */
package com.talvotra.fixi.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvotra.fixi.R;
import com.talvotra.fixi.activities.ActivityIssueCommentsList;
import com.talvotra.fixi.activities.BaseActivity;
import com.talvotra.fixi.activities.IssueDetailActivity;
import com.talvotra.fixi.activities.NavigationDrawerActivity;
import com.talvotra.fixi.adapters.IssueListAdapter;
import com.talvotra.fixi.adapters.PartByPartScrollHelperAdapter;
import com.talvotra.fixi.application.FixiApplication;
import com.talvotra.fixi.db.dao.DaoAnonymIssues;
import com.talvotra.fixi.db.dao.DaoIssue;
import com.talvotra.fixi.helpers.Commons;
import com.talvotra.fixi.helpers.CroutonUtils;
import com.talvotra.fixi.helpers.HelperLogin;
import com.talvotra.fixi.helpers.IssueHelpers;
import com.talvotra.fixi.helpers.NetworkHelper;
import com.talvotra.fixi.helpers.PreferenceHelper;
import com.talvotra.fixi.interfaces.ICallBackFragmentTags;
import com.talvotra.fixi.interfaces.ICallbackAlertSignUp;
import com.talvotra.fixi.models.ModelFixiIssue;
import com.talvotra.fixi.models.ModelIssueCustomDetails;
import com.talvotra.fixi.webservicehelper.AuthService;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the user's own issues, or the anonymous issues when the user is not logged in.
 * Both are loaded in the same way, depending upon the user's login status.
 */
public class MyIssueFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Passed to callBackAlertSignUp when a comment button is tapped while logged out; the support
     * button passes 0 instead.
     */
    public static final int FLAG_LOGIN = 1;
    /**
     * Tag that onDestroyView passes to removeFragment.
     */
    public static final String TAG_OWN = "Own";
    private TextView lblText;
    /**
     * Stays null until initIssueList finds a non-empty list, and is replaced by a new adapter on
     * each such load.
     */
    private PartByPartScrollHelperAdapter partByPartScrollHelperAdapter = null;
    private ICallbackAlertSignUp callbackSupport = null;
    private IssueListAdapter.IActionIssue actionIssue = null;
    private ICallBackFragmentTags icallBackTags = null;
    /**
     * Both start at 0.0. They become non-zero only when a filter result picks the "location" sort.
     */
    private double lat, lon = 0.0;
    /**
     * Read from the "listSelected" argument, which getInstance always sets to 0, and reported to
     * the host in init.
     */
    private int tabSelected;
    private String sortOn = "date";
    private String sortOrder = "desc";
    private SwipeRefreshLayout swipeRefreshLayout;
    private ListView lstIssueDetails;
    private AuthService mAuthService;

    /**
     * Use this factory rather than the constructor, because onCreate reads getArguments() without
     * a null check.
     */
    public static MyIssueFragment getInstance() {
        Bundle bundle = new Bundle();
        bundle.putInt("listSelected", 0);
        MyIssueFragment frag = new MyIssueFragment();
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public void onStart() {
        super.onStart();

        Tracker t = ((FixiApplication) getParentActivity().getApplication()).getTracker(FixiApplication.TrackerName.APP_TRACKER);
        t.enableExceptionReporting(true);
        t.setScreenName("IssueFragment");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement all three interfaces, or these casts throw
        // ClassCastException.
        callbackSupport = (ICallbackAlertSignUp) context;
        actionIssue = (IssueListAdapter.IActionIssue) context;
        icallBackTags = (ICallBackFragmentTags) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tabSelected = getArguments().getInt("listSelected");
        // Setting the flag here makes the first initializeIssue show the loading view and request
        // a refreshed download.
        PreferenceHelper.putBoolean("PREFERENCE_DO_REFRESH", true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mAuthService = ((FixiApplication) getParentActivity().getApplication()).getAuthService();
        // Registered each time a view is created, and paired with unregister in onDestroyView.
        registerReceiver();
        return inflater.inflate(R.layout.fragment_issues, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        init(view);


    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Becoming visible resets the sort to newest-first with no location. This does not reload
        // anything; the next download just uses these values.
        if (isVisibleToUser) {
            lat = 0.0;
            lat = 0.0;
            lon = 0.0;
            sortOn = "date";
            sortOrder = "desc";
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Clears any target fragment reference before state is saved.
        setTargetFragment(null, -1);
    }

    /**
     * Takes over only on success. A probe model holding just the issue id goes to indexOf, so
     * finding the row depends on how models compare. The adapter's own instance then gets its
     * support count raised, is pushed back to the shared list for type 0, and the list redraws.
     */
    private IssueHelpers.ISupportCallback iSupportCalback = new IssueHelpers.ISupportCallback() {

        @Override
        public void callBackSupport(int issueId, boolean isSuccess) {
            if (isSuccess) {
                ModelFixiIssue issueUtil = new ModelFixiIssue();
                issueUtil.setIssueId(issueId);
                int indexOf = partByPartScrollHelperAdapter.indexOf(issueUtil);
                issueUtil = partByPartScrollHelperAdapter.getItem(indexOf);
                IssueHelpers.getSingleTon().incrementSupportedCount(issueUtil);
                IssueHelpers.getSingleTon().updateIssueList(getParentActivity(), issueUtil, issueId,
                        0, isSuccess);
                partByPartScrollHelperAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1550 replaces one row from the database; 15 runs initialization again; 12 and 13 reload
        // through the login-dependent path; 11 loads the logged-in list directly; 2571 applies a
        // filter and reloads.
        if (resultCode == 1550) {
            if (data != null && partByPartScrollHelperAdapter != null) {
                int issueId = data.getExtras().getInt("EXTRA_ISSUE_ID");
                // Reads the first stored issue whose issue-id column equals the returned id,
                // compared as a string.
                ModelFixiIssue modelFixiIssue = new DaoIssue(getParentActivity(), ((FixiApplication) FixiApplication.getFixiApplicationContext())
                        .getDbHelperInstance().getSQLiteDatabase()).findFirstByField(DaoIssue.COLUMN_ISSUE_ID, String.valueOf
                        (issueId));
                // Puts the fresh model back at the index where the adapter already holds a
                // matching issue.
                partByPartScrollHelperAdapter.set(partByPartScrollHelperAdapter.indexOf(modelFixiIssue), modelFixiIssue);
                partByPartScrollHelperAdapter.notifyDataSetChanged();
            }
        } else if (resultCode == 15) {
            initializeIssue();
        } else if (resultCode == 12 || resultCode == 13) {
            new DaoAnonymIssues(FixiApplication.getFixiApplicationContext()
                    , ((FixiApplication) FixiApplication.getFixiApplicationContext()).getDbHelperInstance().getSQLiteDatabase());
            getNewIssues(true);
        } else if (resultCode == 11) {
            // Uses the logged-in download no matter what the login state is, unlike getNewIssues.
            loadingIssuesView();
            callServiceDownload(true);
        } else if (resultCode == 2571) {
            //for filter issues
            ModelIssueCustomDetails modelIssueCustomDetails = new ModelIssueCustomDetails();
            // This result must carry a "bundle" extra holding the filter parcelable; nothing here
            // checks for null.
            Bundle bundle = data.getExtras().getBundle("bundle");
            modelIssueCustomDetails = bundle.getParcelable(NavigationDrawerActivity.EXTRA_ISSUE_CUSTOM_FILTER);
            // Worked cases: sort selected with child type "location" gives that sort, the filter's
            // lat and lon, and "asc". Any other child type gives "desc" with lat and lon at 0. No
            // sort selected gives "date" and "desc".
            lat = 0.0;
            lon = 0.0;
            if (modelIssueCustomDetails.issueSortSelected()) {
                sortOn = modelIssueCustomDetails.getChildSortType();
                if (modelIssueCustomDetails.getChildSortType().equals("location")) {
                    lat = modelIssueCustomDetails.getValSortByLat();
                    lon = modelIssueCustomDetails.getValSortByLon();
                    sortOrder = "asc";
                } else {
                    sortOrder = "desc";
                    lat = 0.0;
                    lon = 0.0;
                }
            } else {
                sortOn = "date";
                sortOrder = "desc";
            }
            loadingIssuesView();
            getNewIssues(true);
        }
    }

    /**
     * Picks list type 0 or 4 from the login state at the moment of the call.
     */
    private void getNewIssues(boolean isRefresh) {
        if (HelperLogin.isLoggedIn()) {
            callServiceDownload(isRefresh);
        } else {
            callServiceDownloadForAnonymIssues(isRefresh);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The receiver is dropped before the fragment is removed under TAG_OWN.
        unregister();
        removeFragment(TAG_OWN);
    }

    /**
     * Any matching broadcast rebuilds the list from the singleton's current data.
     */
    private BroadcastReceiver receiverIssueLoaded = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            initIssueList();
        }
    };

    private void registerReceiver() {
        // Skips registration when no parent activity is available.
        if (getParentActivity() != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Commons.ReceiverConstants.ACTION_OWN_ISSUES_LOADED);
            getParentActivity().registerReceiver(receiverIssueLoaded, filter);
        }
    }

    private void unregister() {
        if (getParentActivity() != null) {
            getParentActivity().unregisterReceiver(receiverIssueLoaded);
        }
    }

    private void init(View view) {
        lstIssueDetails = (ListView) view.findViewById(R.id.lstIssueDetails);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        // A swipe gesture calls onRefresh, which forces a reload.
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.issue_closed, R.color
                .issue_in_progress, R.color.issue_open);
        lblText = (TextView) view.findViewById(R.id.lblReportIssue);
        // Tells the host this page's tab index and fragment tag.
        icallBackTags.fragmentTags(tabSelected, getTag());
        lstIssueDetails.setOnItemClickListener(listener);
        // Runs last, because initializeIssue uses the view and the widgets bound above.
        initializeIssue();
    }

    public void initializeIssue() {
        // Needs a non-null view. This matters because onActivityResult also calls this public
        // method.
        getView().findViewById(R.id.sign_up_to_report_frame).setVisibility(View.GONE);
        if (PreferenceHelper.getBoolean("PREFERENCE_DO_REFRESH")) {
            loadingIssuesView();
        }
        // The flag is passed as the refresh argument: true right after onCreate, false once a
        // refresh download has started.
        getNewIssues(PreferenceHelper.getBoolean("PREFERENCE_DO_REFRESH"));
    }

    /**
     * Reads the downloaded issues and shows them in the list, or the empty text if there are none.
     */
    private void initIssueList() {
        // Checks the loading state of list type 0 in both login states. While it reports loading,
        // the spinner stays on.
        if (IssueHelpers.getSingleTon().isIssuesLoading(0)) {
            loadingIssuesView();
        } else {
            hideLoadingData();
            List<ModelFixiIssue> issueList = new ArrayList<>();
            if (HelperLogin.isLoggedIn()) {
                // Type 0 is read when logged in and type 4 when anonymous, the same choice
                // getNewIssues makes.
                issueList = IssueHelpers.getSingleTon().readIssuesType(0);
            } else {
                issueList = IssueHelpers.getSingleTon().readIssuesType(4);
            }
            // A null list and an empty list both lead to the empty-text state.
            if (issueList != null && !issueList.isEmpty()) {
                setPartbyPartLoadingForOwnIssues(issueList);
            } else {
                noIssues();
            }
        }
    }

    /**
     * This is used to populate and bind the data onto the adapter(partbyPartadapter)
     */
    private void setPartbyPartLoadingForOwnIssues(List<ModelFixiIssue> issueList) {
        int issueListSelected = 4;
        if (HelperLogin.isLoggedIn()) {
            issueListSelected = 0;
        }
        // Each load builds a new adapter with the current sort and location values, so the list
        // reflects the latest filter.
        partByPartScrollHelperAdapter = new PartByPartScrollHelperAdapter(getParentActivity(), mAuthService, issueList,
                issueListSelected, lat, lon, sortOn, sortOrder, onListItemButtonClick, actionIssue, "");
        lstIssueDetails.setAdapter(partByPartScrollHelperAdapter);
        // The background setting is made before onDataReady so it applies to the data just passed
        // in.
        partByPartScrollHelperAdapter.setRunInBackground(false);
        partByPartScrollHelperAdapter.onDataReady();
    }

    private void loadingIssuesView() {
        // Guards against calls after detach, since getView and the resources are used below.
        if (isAdded()) {
            swipeRefreshLayout.setRefreshing(true);
            // The label acts as the list's empty view, so the loading text shows while there are
            // no rows.
            lstIssueDetails.setEmptyView(getView().findViewById(R.id.lblReportIssue));
            getView().findViewById(R.id.lblReportIssue).setVisibility(View.VISIBLE);
            ((TextView) getView().findViewById(R.id.lblReportIssue)).setText(
                    getParentActivity().getResources().getString(R.string
                            .lblloadingText));

        }
    }

    private void noIssues() {
        if (isAdded()) {
            lblText.setText(getResources().getText(R.string.lblReportIssue_text_own));
            // With the adapter removed, the list has no rows and shows the empty view.
            lstIssueDetails.setAdapter(null);
            lstIssueDetails.setEmptyView(lblText);
        }
    }

    private void callServiceDownload(boolean isCallForRefresh) {
        if (isAdded()) {
            // When offline, the spinner stops and a toast appears. The refresh flag stays as it
            // was, so a later initializeIssue still asks for a refresh.
            if (NetworkHelper.isOnline(getParentActivity())) {
                if (isCallForRefresh) {
                    loadingIssuesView();
                    // Clearing the flag means later initializeIssue calls skip the loading view
                    // and pass false, until onCreate sets it again.
                    PreferenceHelper.putBoolean("PREFERENCE_DO_REFRESH", false);
                }
                // Logged-in download of list type 0 using the current location and sort values.
                IssueHelpers.getSingleTon().callServiceDownload(getParentActivity(), isCallForRefresh, 0,
                        lat, lon, sortOn, sortOrder, 0);
            } else {
                if (getParentActivity() != null) {
                    swipeRefreshLayout.setRefreshing(false);
                    NetworkHelper.noNetworkToast(getParentActivity());
                }
            }
        }
    }

    private void callServiceDownloadForAnonymIssues(boolean isRefresh) {
        if (isAdded()) {
            if (NetworkHelper.isOnline(getParentActivity())) {
                if (isRefresh) {
                    loadingIssuesView();
                    PreferenceHelper.putBoolean("PREFERENCE_DO_REFRESH", false);
                }
                // The anonymous download of list type 4 takes the root view and none of the sort
                // fields.
                IssueHelpers.getSingleTon().callServiceDownload(getView(), getParentActivity(), isRefresh,
                        4, 0);
            } else {
                if (getParentActivity() != null) {
                    swipeRefreshLayout.setRefreshing(false);
                    NetworkHelper.noNetworkToast(getParentActivity());
                }
            }
        }
    }

    private void hideLoadingData() {
        if (isAdded()) {
            // Only stops the pull-to-refresh indicator; the list's contents are left unchanged.
            swipeRefreshLayout.setRefreshing(false);
        }
    }


    /**
     * Opens the detail screen with the tapped issue as a parcelable. The parent activity starts
     * it, so the activity receives the result first.
     */
    AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("EXTRA_IMCISSUEUTILS", partByPartScrollHelperAdapter.getItem(position));
            Intent intent = new Intent();
            intent.setClass(getParentActivity(), IssueDetailActivity.class);
            intent.putExtra("bundle", bundle);
            getParentActivity().startActivityForResult(intent, 0);
        }
    };

    /**
     * Each button's tag holds its row position as a value whose string form must parse as an int.
     */
    private View.OnClickListener onListItemButtonClick = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            if (v.getId() == R.id.viewIssueSupport) {
                int position = Integer.parseInt(String.valueOf(v.getTag()));
                // An issue with status 3 only shows an info message; no request is sent.
                if (partByPartScrollHelperAdapter.getItem(position).getStatus() == 3) {
                    CroutonUtils.showCroutonMessage(getParentActivity(), getResources().getString(R.string
                            .crouton_text_cannot_support_resolved_issue), CroutonUtils.CROUTON_STYLE_INFO);
                } else {
                    if (NetworkHelper.isOnline(getParentActivity())) {
                        // Logged-in users send the support request; anonymous users get the
                        // sign-up alert with 0.
                        if (HelperLogin.isLoggedIn()) {
                            int issueId = partByPartScrollHelperAdapter.getItem(position).getIssueId();
                            IssueHelpers.getSingleTon().webserviceSupport(issueId, mAuthService, getParentActivity(),
                                    iSupportCalback);
                        } else {
                            callbackSupport.callBackAlertSignUp(0);
                        }
                    } else {
                        NetworkHelper.noNetworkToast(getParentActivity());
                    }
                }
            } else if (v.getId() == R.id.viewIssueComment) {
                // Opening comments needs the network and a login; anonymous users get the sign-up
                // alert with FLAG_LOGIN.
                if (NetworkHelper.isOnline(getParentActivity())) {
                    if (HelperLogin.isLoggedIn()) {
                        int position = Integer.parseInt(String.valueOf(v.getTag()));
                        ((BaseActivity) getParentActivity()).loadActivityForResult(getParentActivity(),
                                ActivityIssueCommentsList.class, 0, ActivityIssueCommentsList.getBundle
                                        (partByPartScrollHelperAdapter.getItem
                                                (position)));
                    } else {
                        callbackSupport.callBackAlertSignUp(FLAG_LOGIN);
                    }
                } else {
                    NetworkHelper.noNetworkToast(getParentActivity());
                }
            }
        }
    };

    /**
     * Pull-to-refresh always forces a reload, through the path that matches the login state.
     */
    @Override
    public void onRefresh() {
        getNewIssues(true);
    }
}
