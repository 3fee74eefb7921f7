/*
 * Shows a confirmation after an issue has been reported and passes the user's next choice back to
 * the hosting activity. The issue arrives as a parcelable argument from newInstance, is read in
 * onCreate and supplies the category shown in the message. The activity must implement
 * SelectedActionOnIssueReportedCallback, since onAttach casts it. The two visible buttons then
 * report FRAG_OPERATION_VIEW_LIST or FRAG_OPERATION_VIEW_ISSUE_DETAILS through it. initView hides
 * the link, copy and anonymous parts and shows the info text and the button panel.
 */
package com.talvotra.fixi.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvotra.fixi.R;
import com.talvotra.fixi.helpers.HelperAndroidVersion;
import com.talvotra.fixi.helpers.ToastUtils;
import com.talvotra.fixi.models.ModelFixiIssue;

/**
 * Class responsible to show a just created issue and returns some action on the issue.
 */
public class FragmentConfirmIssueReported extends BaseFragment {
    /**
     * Bundle key under which newInstance stores the issue and onCreate reads it back.
     */
    public static String EXTRA_MODEL_REPORTED_ISSUE = "extra_model_reported_issue";

    public static String TAG = "FragmentConfirmIssueReported";

    /**
     * Operation codes sent to the activity callback: 0 asks for the issue list and 1 for the
     * details of the issue just reported.
     */
    public static int FRAG_OPERATION_VIEW_LIST = 0;
    public static int FRAG_OPERATION_VIEW_ISSUE_DETAILS = 1;

    TextView lblIssueReportedLinkText;
    TextView lblIssueReportedText;

    ImageView imgReportedIssueCopyUrl;

    private ModelFixiIssue reportedIssue;

    SelectedActionOnIssueReportedCallback selectedActionOnIssueReportedCallback;

    /**
     * Keeping the issue in the arguments rather than only in a field lets the system recreate the
     * fragment with the same issue.
     */
    public static FragmentConfirmIssueReported newInstance(ModelFixiIssue reportedIssue) {

        Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_MODEL_REPORTED_ISSUE, reportedIssue);
        FragmentConfirmIssueReported fragment = new FragmentConfirmIssueReported();

        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The cast throws ClassCastException if the activity does not implement the callback, so
        // any host must implement it.
        selectedActionOnIssueReportedCallback = ((SelectedActionOnIssueReportedCallback) activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        // Arguments are expected to be set by newInstance; if none were set, getArguments returns
        // null and this line throws.
        reportedIssue = bundle.getParcelable(EXTRA_MODEL_REPORTED_ISSUE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_confirm_issue_reported, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
    }

    //initialize views
    private void initView(View view) {
        imgReportedIssueCopyUrl = (ImageView) view.findViewById(R.id.imgReportedIssueCopyUrl);


        lblIssueReportedLinkText = (TextView) view.findViewById(R.id.lblIssueReportedLinkText);

        lblIssueReportedText = (TextView) view.findViewById(R.id.lblIssueReportedText);
        // The category is turned into text with String.valueOf and fills the placeholder of the
        // reported-issue string.
        lblIssueReportedText.setText(getParentActivity().getString(R.string.lbl_issue_reported_text, String.valueOf(reportedIssue.getCategory())));

        TextView lblIssueReportedAnonymouslyText = (TextView) view.findViewById(R.id.lblIssueReportedAnonymouslyText);
        // The lines below fix what is visible: the anonymous text, save-url hint, copy icon, link
        // and anonymous details button are hidden, while the info text and button panel are shown.
        lblIssueReportedAnonymouslyText.setVisibility(View.GONE);

        TextView lblSaveUrlForIssueReported = (TextView) view.findViewById(R.id.lblSaveUrlForIssueReported);
        lblSaveUrlForIssueReported.setVisibility(View.GONE);
        imgReportedIssueCopyUrl.setVisibility(View.GONE);
        lblIssueReportedLinkText.setVisibility(View.GONE);

        TextView lblIssueReportedInfoText = (TextView) view.findViewById(R.id.lblIssueReportedInfoText);
        lblIssueReportedInfoText.setVisibility(View.VISIBLE);

        Button btnAnonIssueDetails = (Button) view.findViewById(R.id.btnAnonIssueDetails);
        btnAnonIssueDetails.setVisibility(View.GONE);

        LinearLayout linLayButtonPanel = (LinearLayout) view.findViewById(R.id.lin_button_panel_issue_reported);
        linLayButtonPanel.setVisibility(View.VISIBLE);

        Button btnViewIssueList = (Button) view.findViewById(R.id.btnViewIssueList);
        btnViewIssueList.setOnClickListener(onClickListener);

        Button btnViewIssueDetails = (Button) view.findViewById(R.id.btnViewIssueDetails);
        btnViewIssueDetails.setOnClickListener(onClickListener);
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both details buttons map to the same operation, so the activity cannot tell which
            // one was pressed.
            switch (v.getId()) {
                case R.id.imgReportedIssueCopyUrl:
                    copyIssueUrlToClipboard();
                    break;
                case R.id.btnViewIssueList:
                    selectedActionOnIssueReportedCallback.setSelectedActionOnIssueReportedCallback(FRAG_OPERATION_VIEW_LIST);
                    break;
                case R.id.btnViewIssueDetails:
                case R.id.btnAnonIssueDetails:
                    selectedActionOnIssueReportedCallback.setSelectedActionOnIssueReportedCallback(FRAG_OPERATION_VIEW_ISSUE_DETAILS);
                    break;
            }
        }
    };

    //Copies the url on click of copy btn
    @SuppressLint("NewApi")
    private void copyIssueUrlToClipboard() {
        String issueURL = lblIssueReportedLinkText.getText().toString();

        // Older platforms only have the text clipboard service; newer ones get a ClipData whose
        // label carries the issue id.
        if (HelperAndroidVersion.isBeforeHoneyComb()) {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getParentActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(issueURL);
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getParentActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("issue: " + reportedIssue.getIssueId(), issueURL);
            clipboard.setPrimaryClip(clip);
        }

        ToastUtils.showToast(getParentActivity().getResources().getString(R.string.toast_url_copied));

        // Disabling the icon after a copy keeps it from being used again on this screen.
        imgReportedIssueCopyUrl.setEnabled(false);
    }

    //interface to return value as result
    public interface SelectedActionOnIssueReportedCallback {
        /**
         * Receives one of the FRAG_OPERATION_* codes chosen on this screen.
         */
        void setSelectedActionOnIssueReportedCallback(int operation);
    }
}
