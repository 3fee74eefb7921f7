/*
 * Shows the signed-in user's own issues in a swipe-to-refresh list, or a sign-in prompt when no
 * one is logged in. Loading is indirect: callServiceDownload asks the IssueHelpers singleton to
 * fetch issue type 0. A broadcast with the own-issues-loaded action then runs initIssueList, which
 * reads that list back from the same singleton and builds a fresh adapter. The sort field, sort
 * order and coordinates are fragment state passed to both the download and the adapter; they reset
 * to date/desc whenever the page becomes visible and change when a filter result arrives. A stored
 * PREFERENCE_DO_REFRESH flag is set on create and cleared once an online refreshing download
 * starts; it decides whether a load shows the spinner.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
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

public class IssueOwnFragment extends BaseFragment implements
        View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener {
    /**
     * Tag handed to removeFragment when the view is destroyed.
     */
    public static final String TAG_OWN = "Own";
    /**
     * Action code sent to the host through callBackFragOwnIssue when the sign-in button is
     * pressed.
     */
    public static final int FLAG_LOGIN = 1;
    private ICallBackFragmentOwnIssue iCallback = null;
    /**
     * Stays null until the first broadcast that finds a non-empty list; each later such broadcast
     * replaces it with a new adapter.
     */
    private PartByPartScrollHelperAdapter partByPartScrollHelperAdapter = null;
    private ICallbackAlertSignUp callbackSupport = null;
    private IssueListAdapter.IActionIssue actionIssue = null;
    private ListView lstIssueDetails;
    private TextView lblText;
    private ICallBackFragmentTags icallBackTags = null;
    /**
     * Read from the "listSelected" argument, which getInstance always sets to 0, and reported to
     * the host in init.
     */
    private int tabSelected;
    /**
     * Coordinates are non-zero only after a filter result that sorts by location; every other path
     * sets them back to 0.0.
     */
    private double lat = 0.0;
    private double lon = 0.0;
    private String sortOn = "date";
    private String sortOrder = "desc";
    private AuthService mAuthService;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Opens the detail screen for the tapped row, parcelling that issue under a nested "bundle"
     * extra; because the parent activity starts it with request code 0, the result reaches the
     * activity's onActivityResult first.
     */
    AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("EXTRA_IMCISSUEUTILS",
                    partByPartScrollHelperAdapter.getItem(position));
            Intent intent = new Intent();
            intent.setClass(getParentActivity(), IssueDetailActivity.class);
            intent.putExtra("bundle", bundle);
            getParentActivity().startActivityForResult(intent, 0);
        }
    };

    public IssueOwnFragment() {

    }

    /**
     * Use this rather than the bare constructor, because onCreate reads "listSelected" from the
     * arguments and a fragment without arguments would fail there.
     */
    public static IssueOwnFragment getInstance() {
        Bundle bundle = new Bundle();
        bundle.putInt("listSelected", 0);
        IssueOwnFragment frag = new IssueOwnFragment();
        frag.setArguments(bundle);
        return frag;

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Each time the page becomes visible, any custom sort from a filter is dropped; this alone
        // does not reload the list.
        if (isVisibleToUser) {
            lat = 0.0;
            lon = 0.0;
            sortOn = "date";
            sortOrder = "desc";
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tabSelected = getArguments().getInt("listSelected");
        // Forcing the flag to true makes the first initializeIssue show the loading label and
        // request a refreshing download.
        PreferenceHelper.putBoolean("PREFERENCE_DO_REFRESH", true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The auth service must be set before any support call or adapter construction, both of
        // which pass it on.
        mAuthService = ((FixiApplication) getParentActivity()
                .getApplication()).getAuthService();
        // Registered here and unregistered in onDestroyView, so the receiver lives exactly as long
        // as the view.
        registerReceiver();
        return inflater.inflate(R.layout.fragment_issues, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init(view);

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Each cast throws ClassCastException if the host activity does not implement that
        // interface.
        iCallback = (ICallBackFragmentOwnIssue) activity;
        callbackSupport = (ICallbackAlertSignUp) activity;
        actionIssue = (IssueListAdapter.IActionIssue) activity;
        icallBackTags = (ICallBackFragmentTags) activity;
    }

    private void init(View view) {
        lstIssueDetails = (ListView) view.findViewById(R.id.lstIssueDetails);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(
                R.color.issue_closed,
                R.color.issue_in_progress,
                R.color.issue_open);
        lblText = (TextView) view.findViewById(R.id.lblReportIssue);
        // Tells the host which tab index maps to this fragment's tag.
        icallBackTags.fragmentTags(tabSelected, getTag());
        lstIssueDetails.setOnItemClickListener(listener);
        // Must run after the views above are found, because initializeIssue and its helpers use
        // them through getView().
        initializeIssue();
    }

    @Override
    public void onStart() {
        super.onStart();
        Tracker t = ((FixiApplication) getParentActivity().getApplication())
                .getTracker(FixiApplication.TrackerName.APP_TRACKER);
        // Enables exception reporting and sets the screen name on the app tracker each time the
        // fragment starts.
        t.enableExceptionReporting(true);
        t.setScreenName("IssueFragment");


    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unregister();
        removeFragment(TAG_OWN);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Logged-out users get the sign-up frame and no download. Logged-in users get the list: the
     * loading label appears only while the refresh flag is set, and the same flag tells the
     * download whether this is a refresh.
     */
    public void initializeIssue() {
        if (!HelperLogin.isLoggedIn()) {
            showSignUpToReportView(getView());
        } else {
            getView().findViewById(R.id.sign_up_to_report_frame).setVisibility(View.GONE);        
            if (PreferenceHelper.getBoolean("PREFERENCE_DO_REFRESH")) {
                loadingIssuesView();
            }           
            // The flag is read again here; callServiceDownload clears it only when online, so an
            // offline attempt leaves a refresh pending for the next call.
            callServiceDownload(PreferenceHelper.getBoolean("PREFERENCE_DO_REFRESH"));
        }
    }

    private void loadingIssuesView() {
        swipeRefreshLayout.setRefreshing(true);
        // The loading label becomes the list's empty view, so it stays visible until an adapter
        // with rows is attached.
        lstIssueDetails.setEmptyView(getView().findViewById(R.id.lblReportIssue));
        getView().findViewById(R.id.lblReportIssue).setVisibility(View.VISIBLE);
        ((TextView) getView().findViewById(R.id.lblReportIssue)).
                setText(getParentActivity().getResources().getString(R.string.lblloadingText));

    }

    private void hideLoginView() {
        getView().findViewById(R.id.sign_up_to_report_frame).setVisibility(View.GONE);
    }

    private void showSignUpToReportView(View view) {
        // Making the sign-up frame the empty view keeps it showing in place of the list while no
        // rows exist.
        lstIssueDetails.setEmptyView(view.findViewById(R.id.sign_up_to_report_frame));
        view.findViewById(R.id.sign_up_to_report_frame).setVisibility(View.VISIBLE);
        TextView lblText = (TextView) view.findViewById(R.id.lblSignIn);
        lblText.setText(getResources().getText(R.string.lblSignIn_text));
        Button btnSignUpToReport = (Button) view
                .findViewById(R.id.btnSignInToReport);
        btnSignUpToReport.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the sign-in button is handled; other ids fall through without effect.
        switch (v.getId()) {
            case R.id.btnSignInToReport:
                iCallback.callBackFragOwnIssue(FLAG_LOGIN);
                break;

            default:
                break;
        }

    }

    private void noIssues() {
        // The isAdded guard matters because this runs from a broadcast that can arrive after the
        // fragment has left its activity.
        if (isAdded()) {
            lblText.setText(getResources().getText(
                    R.string.lblReportIssue_text_own));
            // Clearing the adapter empties the list so the own-issues message set above shows as
            // the empty view.
            lstIssueDetails.setAdapter(null);
            lstIssueDetails.setEmptyView(lblText);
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
        // Clears any target fragment when state is saved.
        setTargetFragment(null, -1);
    }

    private IssueHelpers.ISupportCallback iSupportCalback = new IssueHelpers.ISupportCallback() {
        @Override
        public void callBackSupport(int issueId, boolean isSuccess) {
            // A failed support does nothing. On success, the issue is located with a probe model
            // that carries only the id, the stored row is fetched, its support count is
            // incremented, and the shared list is updated before the rows are redrawn.
            if (isSuccess) {
                ModelFixiIssue issueUtil = new ModelFixiIssue();
                issueUtil.setIssueId(issueId);
                int indexOf = partByPartScrollHelperAdapter.indexOf(issueUtil);
                issueUtil = partByPartScrollHelperAdapter.getItem(indexOf);
                IssueHelpers.getSingleTon().incrementSupportedCount(issueUtil);
                IssueHelpers.getSingleTon().updateIssueList(
                        getParentActivity(),
                        issueUtil, issueId,
                        0, isSuccess);
                partByPartScrollHelperAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Handles the support and comment buttons inside rows; each button's tag holds its row
     * position, which is parsed back from text.
     */
    private View.OnClickListener onListItemButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (v.getId() == R.id.viewIssueSupport) {
                int position = Integer.parseInt(String.valueOf(v.getTag()));
                // An issue whose status is 3 cannot be supported; the user gets an info message
                // and no request is sent.
                if (partByPartScrollHelperAdapter.getItem(position).getStatus() == 3) {
                    CroutonUtils.showCroutonMessage(getParentActivity(), getResources()
                            .getString(R.string.crouton_text_cannot_support_resolved_issue), CroutonUtils.CROUTON_STYLE_INFO);
                } else {
                    if (NetworkHelper.isOnline(getParentActivity())) {
                        if (HelperLogin.isLoggedIn()) {
                            int issueId = partByPartScrollHelperAdapter
                                    .getItem(position).getIssueId();
                            IssueHelpers.getSingleTon().webserviceSupport(
                                    issueId, mAuthService, getParentActivity(),
                                    iSupportCalback);
                        } else {
                            // The argument 0 tells the host the sign-up alert came from a support
                            // attempt; the comment path below passes 1.
                            callbackSupport.callBackAlertSignUp(0);
                        }
                    } else {
                        NetworkHelper.noNetworkToast(getParentActivity());
                    }
                }
            } else if (v.getId() == R.id.viewIssueComment) {
                if (NetworkHelper.isOnline(getParentActivity())) {
                    if (HelperLogin.isLoggedIn()) {
                        // Comments open through the base activity with request code 0 and a bundle
                        // built from the row's issue.
                        int position = Integer.parseInt(String.valueOf(v.getTag()));
                        ((BaseActivity) getParentActivity()).loadActivityForResult(
                                getParentActivity(),
                                ActivityIssueCommentsList.class, 0,
                                ActivityIssueCommentsList.getBundle(
                                        partByPartScrollHelperAdapter.getItem(position)
                                )
                        );
                    } else {
                        callbackSupport.callBackAlertSignUp(1);
                    }
                } else {
                    NetworkHelper.noNetworkToast(getParentActivity());
                }

            }

        }
    };

    private BroadcastReceiver receiverIssueLoaded = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every own-issues-loaded broadcast rebuilds the list from the singleton's current
            // data.
            initIssueList();
        }

    };

    // --- UTILITY : REGISTER-UNREGISTER RECEIVERS
    private void registerReceiver() {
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

    private void initIssueList() {
        // While the singleton still reports type 0 as loading, only the spinner is shown; a later
        // broadcast finishes the job.
        if (IssueHelpers.getSingleTon().isIssuesLoading(0)) {
            showLoadingData();
        } else {
            hideLoadingData();
            List<ModelFixiIssue> issueList = IssueHelpers.getSingleTon()
                    .readIssuesType(0);
            if (issueList == null || issueList.isEmpty()) {
                noIssues();
            } else {
                // The adapter takes the current coordinates and sort settings, so a filter change
                // takes effect on the next broadcast after the download.
                partByPartScrollHelperAdapter = new PartByPartScrollHelperAdapter(
                        getParentActivity(), mAuthService, issueList, 0, lat, lon, sortOn,
                        sortOrder, onListItemButtonClick, actionIssue , "");
                lstIssueDetails.setAdapter(partByPartScrollHelperAdapter);
                // Background running is switched off before onDataReady is called on the new
                // adapter.
                partByPartScrollHelperAdapter.setRunInBackground(false);
                partByPartScrollHelperAdapter.onDataReady();
            }
        }
    }

    private void callServiceDownload(boolean isCallForRefresh) {
        // Skipped when the fragment is not added, since the network helper and toast need the
        // parent activity.
        if (isAdded()) {
            if (NetworkHelper.isOnline(getParentActivity())) {
                // Only a refreshing call shows the spinner and clears the stored flag, so the next
                // non-forced initialize does not refresh again.
                if (isCallForRefresh) {
                    showLoadingData();
                    PreferenceHelper.putBoolean("PREFERENCE_DO_REFRESH", false);
                }
                IssueHelpers.getSingleTon().callServiceDownload(getParentActivity(), isCallForRefresh,
                        0, lat, lon, sortOn,
                        sortOrder, 0);
            } else {
                if (getParentActivity() != null) {
                    // Offline, the spinner a pull gesture started is stopped and a no-network
                    // toast appears instead.
                    swipeRefreshLayout.setRefreshing(false);
                    NetworkHelper.noNetworkToast(getParentActivity());
                }
            }
        }
    }

    @Override
    public void onRefresh() {
        // Pulling to refresh while logged out starts no download.
        if (HelperLogin.isLoggedIn()) {
            callServiceDownload(true);
        }
    }

    /**
     * Callback of fragment
     */
    public interface ICallBackFragmentOwnIssue {
        void callBackFragOwnIssue(int action);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result 1550 reloads one issue from the local database by EXTRA_ISSUE_ID and puts it back
        // at the index the adapter reports for it; this is skipped when there is no data or no
        // adapter yet.
        if (resultCode == 1550) {
            if (data != null && partByPartScrollHelperAdapter != null) {
                int issueId = data.getExtras().getInt("EXTRA_ISSUE_ID");
                ModelFixiIssue modelFixiIssue = new DaoIssue(
                        getParentActivity(),
                        ((FixiApplication) FixiApplication
                                .getFixiApplicationContext()).getDbHelperInstance()
                                .getSQLiteDatabase())
                        .findFirstByField(DaoIssue.COLUMN_ISSUE_ID,
                                String.valueOf(issueId));
                partByPartScrollHelperAdapter.set(
                        partByPartScrollHelperAdapter.indexOf(modelFixiIssue),
                        modelFixiIssue);
                partByPartScrollHelperAdapter.notifyDataSetChanged();

            }
        } else if (resultCode == 15) {
            initializeIssue();
        } else if (resultCode == 12 || resultCode == 13) {
            if (HelperLogin.isLoggedIn()) {
                callServiceDownload(true);
            }
        } else if (resultCode == 11) {
            this.hideLoginView();
            this.loadingIssuesView();
            callServiceDownload(true);
        } else if (resultCode == 2571) {
            ModelIssueCustomDetails modelIssueCustomDetails = new ModelIssueCustomDetails();

            modelIssueCustomDetails = (ModelIssueCustomDetails) data.getExtras()
                    .getBundle("bundle").getParcelable(NavigationDrawerActivity.EXTRA_ISSUE_CUSTOM_FILTER);
            lat = 0.0;
            lon = 0.0;
            if (modelIssueCustomDetails.issueSortSelected()) {
                sortOn = modelIssueCustomDetails.getChildSortType();
                if (modelIssueCustomDetails.getChildSortType().equals(
                        "location")) {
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
            // The new sort settings are sent with the download here and are applied to the list by
            // the adapter built on the next loaded broadcast.
            if (HelperLogin.isLoggedIn()) {
                callServiceDownload(true);
            }

        }

    }
}
