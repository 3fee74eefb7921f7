/*
 * Shows a report upload screen with a progress bar, a random fact and either an in-progress panel
 * or a thank-you panel. newInstance stores the starting progress and view type, onCreate reads
 * them, and onCreateView inflates the layout, chooses the panel and then applies the progress. The
 * public setProgress lets the host push later updates and switches to the thank-you panel once the
 * bar reaches its maximum.
 */
package com.talvotra.fixi.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talvotra.fixi.R;

import java.util.Random;

public class FragmentUploadingReport extends Fragment {
    public final static int TYPE_VIEW_DUPLICATES = 0;
    public final static int TYPE_VIEW_JUSTTHEIR = 1;
    public final static int TYPE_VIEW_THANK = 2;
    public final static String EXTRA_TYPE_VIEW = "extra_type_view";
    public final static String EXTRA_PROGRESS = "extra_progress";
    public static String TAG = "FragmentUploadingReport";
    private String[] strArrayFacts = null;
    private ProgressBar prgBar = null;
    private View viewJustTheir = null;
    private View viewThankYou = null;
    private TextView txtFacts = null;
    private TextView lblUploadIssueSubHeader = null;

    /**
     * -1 means no arguments were given. With -1 or TYPE_VIEW_DUPLICATES the switch leaves the
     * panels as the layout defines them.
     */
    private int mTypeView = -1;
    private int mProgress = 0;

    public static FragmentUploadingReport newInstance(int progress, int typeView) {
        Bundle args = new Bundle();
        args.putInt(EXTRA_PROGRESS, progress);
        args.putInt(EXTRA_TYPE_VIEW, typeView);
        FragmentUploadingReport fragment = new FragmentUploadingReport();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initBundleValues(getArguments());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_uploading_issue, null);
        initView(view);

        switch (mTypeView) {
            case TYPE_VIEW_JUSTTHEIR:
                showJustTheir();
                break;
            case TYPE_VIEW_THANK:
                showThankYou();
                break;
            default:
                break;
        }
        // This runs after the panel switch, so a progress already at the maximum overrides it. For
        // example, if the bar's max is 100, newInstance(100, TYPE_VIEW_JUSTTHEIR) ends on the
        // thank-you panel.
        setProgress(mProgress);
        setFact();
        return view;
    }

    private void initView(View view) {
        prgBar = (ProgressBar) view.findViewById(R.id.prgUploadIssue);
        viewJustTheir = view.findViewById(R.id.viewUploadingIssue);
        viewThankYou = view.findViewById(R.id.viewThankYouForUploadingIssue);
        txtFacts = (TextView) view.findViewById(R.id.txtFacts);
        strArrayFacts = getResources().getStringArray(R.array.interesting_facts);
        lblUploadIssueSubHeader = (TextView) view.findViewById(R.id.lblUploadIssueSubHeader);
    }

    private void initBundleValues(Bundle bundle) {
        if (bundle != null) {
            // Missing keys read as 0, which equals TYPE_VIEW_DUPLICATES.
            mTypeView = bundle.getInt(EXTRA_TYPE_VIEW);
            mProgress = bundle.getInt(EXTRA_PROGRESS);
        }
    }

    private void showJustTheir() {
        lblUploadIssueSubHeader.setText(getResources().getString(R.string.upload_issue_sub_header));
        viewJustTheir.setVisibility(View.VISIBLE);
        viewThankYou.setVisibility(View.INVISIBLE);
    }

    private void showThankYou() {
        viewJustTheir.setVisibility(View.INVISIBLE);
        viewThankYou.setVisibility(View.VISIBLE);
    }

    /**
     * Works only after onCreateView has run initView, since prgBar is null before that. If max is
     * 100, a value of 100 shows the thank-you panel and 99 does not. A lower value never switches
     * back.
     */
    public void setProgress(int value) {
        prgBar.setProgress(value);
        if (value >= prgBar.getMax()) {
            showThankYou();
        }
    }

    private void setFact() {
        // Picks indices 0 to 4 with equal chance, so the facts array needs at least five entries.
        txtFacts.setText(strArrayFacts[new Random().nextInt(5)]);
    }

}
