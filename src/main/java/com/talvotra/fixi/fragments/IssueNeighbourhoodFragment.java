/*
 * Shows the list of issues for the user's neighbourhood, or a sign-in panel, or a panel for
 * entering a pincode. The host activity must implement four callback interfaces, which are cast in
 * onAttach. Each view creation registers a broadcast receiver and runs initializeIssue. That
 * method either shows a panel or asks IssueHelpers to download issue type 1. The list is built
 * only when the receiver fires initIssueList, which reads type 1 issues into a new adapter.
 * Clicks, support results and activity results then update that adapter or rerun the same flow,
 * steered by the "pincode" and "PREFERENCE_IS_PINCODE_CHANGED" preferences.
 */
package com.talvotra.fixi.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvotra.fixi.R;
import com.talvotra.fixi.activities.ActivityIssueCommentsList;
import com.talvotra.fixi.activities.BaseActivity;
import com.talvotra.fixi.activities.IssueDetailActivity;
import com.talvotra.fixi.adapters.IssueListAdapter;
import com.talvotra.fixi.adapters.PartByPartScrollHelperAdapter;
import com.talvotra.fixi.application.FixiApplication;
import com.talvotra.fixi.customviews.ButteryProgressBar;
import com.talvotra.fixi.db.dao.DaoIssue;
import com.talvotra.fixi.helpers.BooleanUtils;
import com.talvotra.fixi.helpers.Commons;
import com.talvotra.fixi.helpers.CroutonUtils;
import com.talvotra.fixi.helpers.HelperLogin;
import com.talvotra.fixi.helpers.IssueHelpers;
import com.talvotra.fixi.helpers.NetworkHelper;
import com.talvotra.fixi.helpers.PreferenceHelper;
import com.talvotra.fixi.interfaces.ICallBackFragmentTags;
import com.talvotra.fixi.interfaces.ICallbackAlertSignUp;
import com.talvotra.fixi.models.ModelFixiIssue;
import com.talvotra.fixi.webservicehelper.AuthService;
import com.google.android.gms.analytics.Tracker;

import java.util.List;

public class IssueNeighbourhoodFragment extends BaseFragment {

    public static final int FLAG_COMMENT = 3;
    /**
     * FLAG_SIGNUP is what the sign-in button sends to the host through callBackFragNeighboor.
     */
    public static final int FLAG_SIGNUP = 1;
    public static final int FLAG_SUPPORT = 2;
    public final static String TAG_NEIGHBOURHOOD = "Neighbourhood";
    private final int ISSUE_LIST_NEIGHBOURHOOD_RECEIVED = 0;

    /**
     * onCreate reads "listSelected" from the arguments without a null check, so the fragment must
     * be built here and not through the bare constructor. The stored 1 becomes issueListSelected.
     */
    public static IssueNeighbourhoodFragment getInstance() {
        Bundle bundle = new Bundle();
        bundle.putInt("listSelected", 1);
        IssueNeighbourhoodFragment frag = new IssueNeighbourhoodFragment();
        frag.setArguments(bundle);
        return frag;
    }

    private ListView lstIssueDetails;
    private int issueListSelected;

    private ButteryProgressBar viewProgress;

    /**
     * The four callback fields below are all the same host activity, seen through different
     * interfaces.
     */
    private ICallBackFragmentNeighboor callBack = null;
    private ICallbackAlertSignUp callbackSupport = null;
    /**
     * Stays null until initIssueList finds a non-empty list, and is replaced by a new instance on
     * every such load.
     */
    private PartByPartScrollHelperAdapter partByPartScrollHelperAdapter = null;
    private IssueListAdapter.IActionIssue actionIssue = null;
    private DaoIssue mDaoIssue = null;
    private ICallBackFragmentTags icallBackTags = null;
    private TextView lblText;

    private AuthService mAuthService;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Each cast throws ClassCastException at attach time if the host activity does not
        // implement that interface.
        callBack = (ICallBackFragmentNeighboor) activity;
        callbackSupport = (ICallbackAlertSignUp) activity;
        actionIssue = (IssueListAdapter.IActionIssue) activity;
        icallBackTags = (ICallBackFragmentTags) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        issueListSelected = getArguments().getInt("listSelected");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The receiver is registered here and unregistered in onDestroyView, so each view lifetime
        // holds exactly one registration.
        mAuthService = ((FixiApplication) getParentActivity().getApplication()).getAuthService();
        mDaoIssue = new DaoIssue(FixiApplication.getFixiApplicationContext(),
                ((FixiApplication) FixiApplication.getFixiApplicationContext())
                        .getDbHelperInstance().getSQLiteDatabase());
        registerReceiver();
        return inflater.inflate(R.layout.fragment_issues, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        lstIssueDetails = (ListView) view.findViewById(R.id.lstIssueDetails);
        viewProgress = (ButteryProgressBar) view.findViewById(R.id.viewProgress);
        lblText = (TextView) view.findViewById(R.id.lblReportIssue);
        // initializeIssue needs getView(), so it can only run once the view exists, which it does
        // here.
        initializeIssue();
        // Reports the list kind (1) and this fragment's tag to the host.
        icallBackTags.fragmentTags(issueListSelected, getTag());
        lstIssueDetails.setOnItemClickListener(listener);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sets up the application's Google Analytics tracker for this screen and turns on its
        // exception reporting.
        Tracker t = ((FixiApplication) getParentActivity().getApplication()).getTracker(
        FixiApplication.TrackerName.APP_TRACKER);
        t.enableExceptionReporting(true);
        t.setScreenName("IssueNeighbourFragment");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unregister();
        removeFragment(TAG_NEIGHBOURHOOD);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * IssueHelpers calls this after the set-neighbourhood request. The flow reruns whether or not
     * the request succeeded. The isAdded guard keeps it from touching a view that is gone.
     */
    private IssueHelpers.INeighboorChangeCallback callBackNeighboor = new IssueHelpers.INeighboorChangeCallback() {

        @Override
        public void callBackNeghboorChange(boolean isSuccess) {
            if (isAdded()) {
                initializeIssue();
            }
        }
    };

    /**
     * A logged-out user only gets the sign-in panel, because the second block also checks login.
     * For a logged-in user, stored neighbourhood rows are dropped first if the pincode-changed
     * flag is set. After that, an empty pincode shows the entry panel and anything else starts a
     * refresh download.
     */
    public void initializeIssue() {

        if (!HelperLogin.isLoggedIn()) {
            initSignInView();
        } else if (PreferenceHelper.getBoolean("PREFERENCE_IS_PINCODE_CHANGED")) {
            // the pincode changed, so the stored neighbourhood issues are stale
            mDaoIssue.deleteByField(DaoIssue.COLUMN_IS_NEIGHBOOR,
                    String.valueOf(BooleanUtils.boolToInt(true)));
            PreferenceHelper.putBoolean("PREFERENCE_IS_PINCODE_CHANGED", false);
        }
        if (HelperLogin.isLoggedIn()) {
            if (TextUtils.isEmpty(PreferenceHelper.getString("pincode"))) {
                initEnterZipView();
            } else {
                callServiceDownload(true);
            }
        }
    }

    private void hideProvideZip() {
        RelativeLayout relProvideZip = (RelativeLayout) getView().findViewById(R.id.relProvideZip);
        // INVISIBLE, unlike GONE in hideSignInView, keeps the panel's space in the layout.
        relProvideZip.setVisibility(View.INVISIBLE);

    }

    private void hideSignInView() {
        getView().findViewById(R.id.sign_up_to_report_frame).setVisibility(View.GONE);
    }

    private void initSignInView() {
        RelativeLayout view = (RelativeLayout) getView().findViewById(R.id.sign_up_to_report_frame);
        view.setVisibility(View.VISIBLE);
        view.findViewById(R.id.btnSignInToReport).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                callBack.callBackFragNeighboor(FLAG_SIGNUP);
            }
        });
    }

    /**
     * Both the Go view and the editor's action key lead to onClickLienarGo. The listeners are set
     * again on every call, replacing the earlier ones.
     */
    private void initEnterZipView() {
        getView().findViewById(R.id.sign_up_to_report_frame).setVisibility(View.INVISIBLE);
        RelativeLayout relProvideZip = (RelativeLayout) getView().findViewById(R.id.relProvideZip);
        relProvideZip.setVisibility(View.VISIBLE);
        final EditText edtNeighboor = (EditText) relProvideZip.findViewById(R.id.txtSetNeighbourhood);
        View linearGo = relProvideZip.findViewById(R.id.linearGo);
        linearGo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onClickLienarGo(edtNeighboor);
            }
        });
        edtNeighboor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                onClickLienarGo(edtNeighboor);
                // Returning false leaves the action unconsumed, so the editor's default handling
                // of it still runs.
                return false;
            }
        });
    }

    /**
     * The network check comes first, so an offline user gets the toast even with a blank field.
     * Input is trimmed: "  " counts as blank and gets the error, and " 12 " is sent as "12".
     */
    private void onClickLienarGo(EditText edtNeighboor) {
        if (NetworkHelper.isOnline(getParentActivity().getBaseContext())) {
            if (edtNeighboor.getText().toString().trim().equals("")) {
                edtNeighboor.setError(getResources().getText(R.string.error_enter_pincode));
            } else {
                viewProgress.setVisibility(View.VISIBLE);
                viewProgress.start();
                IssueHelpers.getSingleTon().callSetNeighbourhoodService(getParentActivity(), viewProgress,
                        mAuthService, edtNeighboor.getText().toString().trim(), callBackNeighboor);
            }
        } else {
            NetworkHelper.noNetworkToast(getParentActivity());
        }
    }

    /**
     * The host's handler for the FLAG_ values of this fragment.
     */
    public interface ICallBackFragmentNeighboor {

        public void callBackFragNeighboor(int option);
    }

    /**
     * The tapped adapter item goes in a Bundle under "EXTRA_IMCISSUEUTILS", nested in the intent
     * extra "bundle". The detail screen is started from the host activity with request code 0. Its
     * result therefore reaches this fragment's onActivityResult only if the host passes it on.
     */
    AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            Bundle bundleIssueDetailsView = new Bundle();
            bundleIssueDetailsView.putParcelable("EXTRA_IMCISSUEUTILS",
                    partByPartScrollHelperAdapter.getItem(position));

            Intent intent = new Intent();
            intent.setClass(getParentActivity(), IssueDetailActivity.class);
            intent.putExtra("bundle", bundleIssueDetailsView);
            getParentActivity().startActivityForResult(intent, 0);

        }
    };

    /**
     * 1550 reloads one issue from the database into the adapter; 15 reruns the whole flow; 12 and
     * 13 download or ask for a pincode. 11 is checked in a separate if and ignores login. Example:
     * code 13 with the user logged out and a pincode stored fails both tests and does nothing,
     * while code 11 in the same state downloads.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 1550) {
            if (data != null && partByPartScrollHelperAdapter != null) {
                // The returned id is used to read the fresh row and replace the matching adapter
                // entry in place.
                int issueId = data.getExtras().getInt("EXTRA_ISSUE_ID");
                DaoIssue daoIssue = new DaoIssue(getParentActivity(),
                        ((FixiApplication) FixiApplication.getFixiApplicationContext())
                                .getDbHelperInstance().getSQLiteDatabase());
                ModelFixiIssue modelFixiIssue = daoIssue.findFirstByField(DaoIssue.COLUMN_ISSUE_ID,
                        String.valueOf(issueId));
                partByPartScrollHelperAdapter.set(partByPartScrollHelperAdapter.indexOf(modelFixiIssue),
                        modelFixiIssue);
                partByPartScrollHelperAdapter.notifyDataSetChanged();
            }

        } else if (resultCode == 15) {
            initializeIssue();

        } else if (resultCode == 12 || resultCode == 13) {

            if (HelperLogin.isLoggedIn() && !TextUtils.isEmpty(PreferenceHelper.getString("pincode"))) {
                callServiceDownload(true);
            } else if (TextUtils.isEmpty(PreferenceHelper.getString("pincode"))) {
                initEnterZipView();
            }
        }
        if (resultCode == 11) {
            if (!TextUtils.isEmpty(PreferenceHelper.getString("pincode"))) {
                callServiceDownload(true);
            } else if (TextUtils.isEmpty(PreferenceHelper.getString("pincode"))) {
                initEnterZipView();
            }
        }

    }

    /**
     * Drops the adapter and makes the "report issue" label the list's empty view, shown at once.
     */
    private void noIssues() {
        if (isAdded()) {
            lstIssueDetails.setAdapter(null);
            lstIssueDetails.setEmptyView(getView().findViewById(R.id.lblReportIssue));
            getView().findViewById(R.id.lblReportIssue).setVisibility(View.VISIBLE);
        }

    }

    private void showLoadingData() {
        if (isAdded()) {
            IssueHelpers.getSingleTon().showLoadingData(getView(), viewProgress);
        }
    }

    private void hideLoadingData() {
        if (isAdded()) {
            IssueHelpers.getSingleTon().hideLoadingData(getView(), viewProgress);
        }
    }

    /**
     * The 1 passed here is the same issue type that initIssueList checks and reads. With
     * isCallForRefresh true, the "PREFERENCE_DO_REFRESH" flag is cleared before the request.
     * Offline, only a toast is shown, and only while a host activity exists.
     */
    private void callServiceDownload(boolean isCallForRefresh) {
        if (isAdded()) {
            if (NetworkHelper.isOnline(getParentActivity())) {
                if (isCallForRefresh) {
                    PreferenceHelper.putBoolean("PREFERENCE_DO_REFRESH", false);
                }
                IssueHelpers.getSingleTon().callServiceDownload(
                        getView(), getParentActivity(), isCallForRefresh, 1, 0);
            } else {
                if (getParentActivity() != null) {
                    NetworkHelper.noNetworkToast(getParentActivity());
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Clears any target fragment, with request code -1, whenever state is saved.
        setTargetFragment(null, -1);
    }

    /**
     * Failed support calls are ignored. On success, a probe model carrying only the issue id is
     * used to find the adapter entry. The entry's supported count is raised, the change is handed
     * to updateIssueList and the list is redrawn.
     */
    private IssueHelpers.ISupportCallback iSupportCalback = new IssueHelpers.ISupportCallback() {

        @Override
        public void callBackSupport(int issueId, boolean isSuccess) {
            if (isSuccess) {
                ModelFixiIssue issueUtil = new ModelFixiIssue();
                issueUtil.setIssueId(issueId);
                int position = partByPartScrollHelperAdapter.indexOf(issueUtil);
                issueUtil = partByPartScrollHelperAdapter.getItem(position);
                IssueHelpers.getSingleTon().incrementSupportedCount(issueUtil);
                IssueHelpers.getSingleTon().updateIssueList(getParentActivity(), issueUtil, issueId,
                        issueListSelected, isSuccess);
                partByPartScrollHelperAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Both list buttons carry their row position in the view tag, parsed back to an int.
     */
    private View.OnClickListener onListItemButtonClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.viewIssueSupport) {
                int position = Integer.parseInt(String.valueOf(v.getTag()));
                // Status 3 blocks support with an info message. This is checked before the network
                // and login checks, so the message appears even offline.
                if (partByPartScrollHelperAdapter.getItem(position)
                        .getStatus() == 3) {
                    CroutonUtils.showCroutonMessage(getParentActivity(), getResources().getString(
                            R.string.crouton_text_cannot_support_resolved_issue), CroutonUtils.CROUTON_STYLE_INFO);
                } else {
                    if (NetworkHelper.isOnline(getParentActivity())) {
                        if (HelperLogin.isLoggedIn()) {

                            int issueId = partByPartScrollHelperAdapter.getItem(position)
                                    .getIssueId();

                            IssueHelpers.getSingleTon().webserviceSupport(issueId,
                                    mAuthService, getParentActivity(), iSupportCalback);

                        } else {
                            // A logged-out user gets the sign-up alert, with 0 for support and 1
                            // for comments.
                            callbackSupport.callBackAlertSignUp(0);
                        }
                    } else {
                        NetworkHelper.noNetworkToast(getParentActivity());
                    }
                }
            } else if (v.getId() == R.id.viewIssueComment) {
                if (NetworkHelper.isOnline(getParentActivity())) {
                    if (HelperLogin.isLoggedIn()) {
                        // Opens the comments screen for the tapped issue, through the BaseActivity
                        // helper, with request code 0.
                        int position = Integer.parseInt(String.valueOf(v.getTag()));
                        ((BaseActivity) getParentActivity()).loadActivityForResult(getParentActivity(),
                                ActivityIssueCommentsList.class,
                                0,
                                ActivityIssueCommentsList.getBundle(partByPartScrollHelperAdapter.getItem(position)));
                    } else {
                        callbackSupport.callBackAlertSignUp(1);
                    }
                } else {
                    NetworkHelper.noNetworkToast(getParentActivity());
                }
            }

        }
    };

    /**
     * Every broadcast with the neighbourhood-loaded action rebuilds the list from what
     * IssueHelpers holds.
     */
    private BroadcastReceiver receiverIssueLoaded = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            initIssueList();
        }
    };

    /**
     * The receiver is tied to the host activity, not the application, so the host must still exist
     * at unregister time.
     */
    private void registerReceiver() {
        if (getParentActivity() != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Commons.ReceiverConstants.ACTION_NEIGHBOOR_ISSUES_LOADED);
            getParentActivity().registerReceiver(receiverIssueLoaded, filter);
        }
    }

    private void unregister() {
        if (getParentActivity() != null) {
            getParentActivity().unregisterReceiver(receiverIssueLoaded);
        }
    }

    /**
     * Both panels are hidden first, whatever the outcome. While type 1 is still loading, only the
     * progress view is shown. Otherwise a non-empty list gets a new adapter, with an empty string
     * as its last argument and background running off. The pincode-changed flag is cleared only
     * after a non-empty list is shown; a null or empty list shows the empty label instead.
     */
    private void initIssueList() {
        hideProvideZip();
        hideSignInView();
        if (IssueHelpers.getSingleTon().isIssuesLoading(1)) {
            showLoadingData();
        } else {
            hideLoadingData();
            List<ModelFixiIssue> issueList = IssueHelpers.getSingleTon().readIssuesType(1);
            if (issueList != null && !issueList.isEmpty()) {
                partByPartScrollHelperAdapter = new PartByPartScrollHelperAdapter(getParentActivity(),
                        mAuthService, issueList, issueListSelected, onListItemButtonClick,
                        actionIssue, "");
                lstIssueDetails.setAdapter(partByPartScrollHelperAdapter);
                partByPartScrollHelperAdapter.setRunInBackground(false);
                partByPartScrollHelperAdapter.onDataReady();
                PreferenceHelper.putBoolean("PREFERENCE_IS_PINCODE_CHANGED", false);
            } else {
                noIssues();
            }
        }

    }
}
