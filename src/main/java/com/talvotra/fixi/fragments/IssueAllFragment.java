/*
 * Shows the issue list of type 2 from the shared IssueHelpers singleton in a swipe-to-refresh
 * list, and lets the user open an issue, support it or view its comments. A download is started
 * through IssueHelpers with the current lat, lon, sortOn and sortOrder. The list is rebuilt from
 * the helper's cached rows when an ACTION_ALL_ISSUES_LOADED broadcast arrives or when the helper
 * starts no download. The "PREFERENCE_DO_REFRESH" preference decides whether opening the view
 * forces a refresh. Activity result codes update one row, rebuild the list, or change the sort and
 * coordinates and download again.
 */
package com.talvotra.fixi.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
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

import java.util.List;

/**
 * The host activity must implement ICallbackAlertSignUp, IssueListAdapter.IActionIssue and
 * ICallBackFragmentTags, because onAttach casts it to all three.
 */
public class IssueAllFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Stays null until initIssueList reads a non-empty list, and is replaced by a new adapter on
     * each such read; the click handlers and the support callback read items from it.
     */
    private PartByPartScrollHelperAdapter partByPartScrollHelperAdapter = null;
    private ICallbackAlertSignUp icallBackSupport = null;
    private ICallBackFragmentTags icallBackTags = null;
    private IssueListAdapter.IActionIssue actionIssue = null;
    private ListView lstIssueDetails;
    /**
     * Start at 0 and are replaced by the HOME_LAT and HOME_LONG preferences; together with sortOn
     * and sortOrder they are passed to every download and adapter build.
     */
    private double lat = 0, lon = 0;
    private String sortOn = "location", sortOrder = "asc";

    private AuthService mAuthService;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Comes from the "listSelected" argument, which getInstance sets to 1, and is reported to the
     * activity with this fragment's tag in onViewCreated.
     */
    private int tabSelected;

    public static final String TAG_ALL = "All";

    public static IssueAllFragment getInstance() {
        Bundle bundle = new Bundle();
        bundle.putInt("listSelected", 1);
        IssueAllFragment frag = new IssueAllFragment();
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            try {
                lat = Double.parseDouble(PreferenceHelper.getString("HOME_LAT"));
                lon = Double.parseDouble(PreferenceHelper.getString("HOME_LONG"));
                sortOn = "location";
                sortOrder = "asc";
            } catch (Exception exception) {
                Log.e("AllIssue", "setUserVisibleHint raised " + exception.getLocalizedMessage());
            }
        }
    }


    /*This is listener of issue list item click*/
    AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

        // The tapped item goes into a bundle under "EXTRA_IMCISSUEUTILS". The detail screen is
        // started from the parent activity with request code 0, so its result reaches the activity
        // rather than this fragment directly.
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {

            Bundle bundle = new Bundle();
            bundle.putParcelable("EXTRA_IMCISSUEUTILS", partByPartScrollHelperAdapter.getItem(position));

            Intent intent = new Intent();

            intent.setClass(getParentActivity(), IssueDetailActivity.class);
            intent.putExtra("bundle", bundle);
            getParentActivity().startActivityForResult(intent, 0);

        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        icallBackSupport = (ICallbackAlertSignUp) activity;
        actionIssue = (IssueListAdapter.IActionIssue) activity;
        icallBackTags = (ICallBackFragmentTags) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tabSelected = getArguments().getInt("listSelected");
        PreferenceHelper.putBoolean("PREFERENCE_DO_REFRESH", true);
        if (!TextUtils.isEmpty(PreferenceHelper.getString("HOME_LAT"))) {
            lat = Double.parseDouble(PreferenceHelper.getString("HOME_LAT"));
        }

        if (!TextUtils.isEmpty(PreferenceHelper.getString("HOME_LONG"))) {
            lon = Double.parseDouble(PreferenceHelper.getString("HOME_LONG"));
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        registerReceiver();
        mAuthService = ((FixiApplication) getParentActivity().getApplication()).getAuthService();
        return inflater.inflate(R.layout.fragment_issues, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        lstIssueDetails = (ListView) view.findViewById(R.id.lstIssueDetails);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.issue_closed, R.color.issue_in_progress, R.color.issue_open);
        if (PreferenceHelper.getBoolean("PREFERENCE_DO_REFRESH"))
            loadingIssues();
        callServiceDownload(PreferenceHelper.getBoolean("PREFERENCE_DO_REFRESH"));
        lstIssueDetails.setOnItemClickListener(listener);
        icallBackTags.fragmentTags(tabSelected, getTag());
    }

    /**
     * Makes the report label the list's empty view and shows the loading text in it while the
     * spinner runs.
     */
    private void loadingIssues() {
        swipeRefreshLayout.setRefreshing(true);
        lstIssueDetails.setEmptyView(getView().findViewById(R.id.lblReportIssue));
        getView().findViewById(R.id.lblReportIssue).setVisibility(View.VISIBLE);
        ((TextView) getView().findViewById(R.id.lblReportIssue)).setText(getParentActivity().getResources().getString(R.string.lblloadingText));
    }

    @Override
    public void onResume() {
        super.onResume();

    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unregister();
        removeFragment(TAG_ALL);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
        Tracker t = ((FixiApplication) getParentActivity().getApplication())
                .getTracker(
                        FixiApplication.TrackerName.APP_TRACKER);
        t.enableExceptionReporting(true);
        // Set screen name.
        t.setScreenName("IssueAllFragment");
    }

    /**
     * Clearing the adapter lets the empty view show the "report an issue" text. The isAdded check
     * guards calls from the broadcast after the fragment has left its activity.
     */
    private void noIssues() {
        if (isAdded()) {
            lstIssueDetails.setAdapter(null);
            lstIssueDetails.setEmptyView(getView().findViewById(R.id.lblReportIssue));
            getView().findViewById(R.id.lblReportIssue).setVisibility(View.VISIBLE);
            ((TextView) getView().findViewById(R.id.lblReportIssue)).setText(getParentActivity().getResources().getString(R.string.lblReportIssue_text_all));
        }
    }

    private void showLoadingData() {
        if (isAdded()) {
            swipeRefreshLayout.setRefreshing(true);
        }
    }

    private void hideLoadingData() {
        if (isAdded()) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        setTargetFragment(null, -1);
    }

    /**
     * Listens only for ACTION_ALL_ISSUES_LOADED. Without a parent activity nothing is registered.
     */
    private void registerReceiver() {
        if (getParentActivity() != null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Commons.ReceiverConstants.ACTION_ALL_ISSUES_LOADED);
            getParentActivity().registerReceiver(receiverIssueLoaded, intentFilter);
        }
    }

    private void unregister() {
        if (getParentActivity() != null) {
            getParentActivity().unregisterReceiver(receiverIssueLoaded);
        }
    }

    /**
     * While the helper reports type 2 as still loading, only the spinner shows and the list is
     * left as it is. Otherwise a null or empty cache shows the empty text. A non-empty cache gets
     * a fresh adapter built with the current coordinates and sort, so a new sort takes effect only
     * here. setRunInBackground(false) is set before onDataReady.
     */
    public void initIssueList() {
        if (IssueHelpers.getSingleTon().isIssuesLoading(2)) {
            showLoadingData();
        } else {
            hideLoadingData();
            List<ModelFixiIssue> issueList = IssueHelpers.getSingleTon().readIssuesType(2);
            if (issueList == null || issueList.isEmpty()) {
                noIssues();
            } else {
                partByPartScrollHelperAdapter = new PartByPartScrollHelperAdapter(getParentActivity(), mAuthService, issueList, 2,
                        lat, lon, sortOn, sortOrder, onListItemButtonClick, actionIssue, "");
                lstIssueDetails.setAdapter(partByPartScrollHelperAdapter);
                partByPartScrollHelperAdapter.setRunInBackground(false);
                partByPartScrollHelperAdapter.onDataReady();
            }
        }
    }


    /**
     * Does nothing once the fragment is detached. Offline, the spinner is stopped and a toast is
     * shown instead of downloading. A refresh clears the preference flag, so later view creations
     * do not force another download.
     */
    private void callServiceDownload(boolean isCallForRefresh) {

        if (isAdded()) {

            if (NetworkHelper.isOnline(getParentActivity())) {
                if (isCallForRefresh) {
                    showLoadingData();
                    PreferenceHelper.putBoolean("PREFERENCE_DO_REFRESH", false);
                }
                // Without a refresh, cached rows suppress the download and its broadcast, so they are shown here.
                if (!IssueHelpers.getSingleTon().callServiceDownload(getParentActivity(), isCallForRefresh, 2,
                        lat, lon, sortOn, sortOrder, 0)) {
                    initIssueList();
                }
            } else {
                if (getParentActivity() != null) {
                    swipeRefreshLayout.setRefreshing(false);
                    NetworkHelper.noNetworkToast(getParentActivity());
                }
            }

        }
    }

    @Override
    public void onRefresh() {
        callServiceDownload(true);
    }

    /**
     * Each load broadcast rebuilds the list from the helper's cache with the current sort.
     */
    private BroadcastReceiver receiverIssueLoaded = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            initIssueList();
        }
    };
    /*This on click listener is used for support issue or view issue comments*/
    private View.OnClickListener onListItemButtonClick = new View.OnClickListener() {

        // The row position comes from the button's tag, parsed as an int. A status of 3 blocks
        // support with a message. Support needs a network and a login; without a login the sign-up
        // alert gets 0. Comments need the same, and the alert gets 1 instead.
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.viewIssueSupport) {

                int pos = Integer.parseInt(String.valueOf(v.getTag()));

                if (partByPartScrollHelperAdapter.getItem(pos).getStatus() == 3) {
                    CroutonUtils.showCroutonMessage(getParentActivity(), getResources().getString(R.string.crouton_text_cannot_support_resolved_issue), CroutonUtils.CROUTON_STYLE_INFO);
                } else {
                    if (NetworkHelper.isOnline(getParentActivity())) {
                        if ((HelperLogin.isLoggedIn())) {
                            int issueId = partByPartScrollHelperAdapter.getItem(pos).getIssueId();
                            IssueHelpers.getSingleTon().webserviceSupport(issueId, mAuthService, getParentActivity(), iSupportCalback);
                        } else {
                            icallBackSupport.callBackAlertSignUp(0);
                        }
                    } else {
                        NetworkHelper.noNetworkToast(getParentActivity());
                    }
                }
            } else if (v.getId() == R.id.viewIssueComment) {
                if (NetworkHelper.isOnline(getParentActivity())) {

                    if (HelperLogin.isLoggedIn()) {
                        int pos = Integer.parseInt(String.valueOf(v.getTag()));
                        ((BaseActivity) getParentActivity()).loadActivityForResult(getParentActivity(), ActivityIssueCommentsList.class, 0,
                                ActivityIssueCommentsList.getBundle(partByPartScrollHelperAdapter.getItem(pos)));
                    } else {
                        icallBackSupport.callBackAlertSignUp(1);
                    }
                } else {
                    NetworkHelper.noNetworkToast(getParentActivity());
                }

            }
        }
    };

    /**
     * Only a successful support changes anything. The row is found by handing indexOf a model that
     * carries just the issue id. Its count is incremented, the type 2 list is updated through
     * IssueHelpers, and the list is redrawn.
     */
    private IssueHelpers.ISupportCallback iSupportCalback = new IssueHelpers.ISupportCallback() {

        @Override
        public void callBackSupport(int issueId, boolean success) {
            if (success) {
                ModelFixiIssue temp = new ModelFixiIssue();
                temp.setIssueId(issueId);
                int index = partByPartScrollHelperAdapter.indexOf(temp);
                temp = partByPartScrollHelperAdapter.getItem(index);
                IssueHelpers.getSingleTon().incrementSupportedCount(temp);
                IssueHelpers.getSingleTon().updateIssueList(getParentActivity(), temp, issueId, 2, success);
                partByPartScrollHelperAdapter.notifyDataSetChanged();
            }
        }
    };


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 1550) {
            if (data != null && partByPartScrollHelperAdapter != null) {
                int issueId = data.getExtras().getInt("EXTRA_ISSUE_ID");
                DaoIssue daoIssue = new DaoIssue(getParentActivity(), ((FixiApplication) FixiApplication.getFixiApplicationContext()).getDbHelperInstance().getSQLiteDatabase());
                // The changed issue is looked up by its id column, so the row shows the stored
                // values rather than those held in the adapter.
                ModelFixiIssue changedIssue = daoIssue.findFirstByField(DaoIssue.COLUMN_ISSUE_ID, String.valueOf(issueId));
                partByPartScrollHelperAdapter.set(partByPartScrollHelperAdapter.indexOf(changedIssue), changedIssue);
                partByPartScrollHelperAdapter.notifyDataSetChanged();
            }
        } else if (resultCode == 15) {
            initIssueList();
        } else if (resultCode == 12
                || resultCode == 13) {
            callServiceDownload(true);
        } else if (resultCode == 11) {
            callServiceDownload(true);
            // Running loadingIssues after the download starts sets the loading text as the empty
            // view while the spinner runs.
            loadingIssues();
        } else if (resultCode == 2571) {
            ModelIssueCustomDetails modelIssueCustomDetails = new ModelIssueCustomDetails();
            modelIssueCustomDetails = data.getExtras().getBundle("bundle").getParcelable(NavigationDrawerActivity.EXTRA_ISSUE_CUSTOM_FILTER);
            // Coordinates are cleared first, so any branch that sets none downloads with 0.
            lat = 0;
            lon = 0;
            // Example: a child sort of "location" takes the filter's latitude and longitude and
            // sorts ascending. Any other child sort sorts descending with coordinates 0.
            if (modelIssueCustomDetails.issueSortSelected()) {
                sortOn = modelIssueCustomDetails.getChildSortType();
                if (modelIssueCustomDetails.getChildSortType().equals("location")) {
                    lat = modelIssueCustomDetails.getValSortByLat();
                    lon = modelIssueCustomDetails.getValSortByLon();
                    sortOrder = "asc";
                } else {
                    sortOrder = "desc";
                    lat = 0;
                    lon = 0;
                }
            } else {
                // With no sort chosen, the sort returns to location ascending around home. A
                // missing or empty preference is read as "0".
                sortOn = "location";
                String sLat = PreferenceHelper.getString("HOME_LAT"), sLon = PreferenceHelper.getString("HOME_LONG");
                sLat = TextUtils.isEmpty(sLat) ? "0" : sLat;
                lat = Double.parseDouble(sLat);
                sLon = TextUtils.isEmpty(sLon) ? "0" : sLon;
                lon = Double.parseDouble(sLon);
                sortOrder = "asc";
            }
            callServiceDownload(true);

        } else if (resultCode == 2568) {
            // Only the coordinates go back to home; sortOn and sortOrder keep their current
            // values. An empty preference becomes "0", which parses to 0.0.
            String sLat = PreferenceHelper.getString("HOME_LAT"), sLon = PreferenceHelper.getString("HOME_LONG");
            sLat = TextUtils.isEmpty(sLat) ? "0" : sLat;
            lat = Double.parseDouble(sLat);
            sLon = TextUtils.isEmpty(sLon) ? "0" : sLon;
            lon = Double.parseDouble(sLon);
            callServiceDownload(true);

        }
    }
}
