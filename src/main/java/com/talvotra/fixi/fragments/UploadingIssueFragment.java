/*
 * Shows the uploading-issue layout with its progress bar set to a fixed value once the view
 * exists.
 */
package com.talvotra.fixi.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.talvotra.fixi.R;

public class UploadingIssueFragment extends BaseFragment{
    private int progressStatus = 0;
    private ProgressBar uploadIssueProgress ;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_uploading_issue, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        uploadIssueProgress = (ProgressBar) view.findViewById(R.id.prgUploadIssue);
        // Sets 30 once when the view is created; nothing in this class changes it afterwards.
        uploadIssueProgress.setProgress(30);
    }
}
