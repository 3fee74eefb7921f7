/*
 * Shows the about screen: a version label plus two tappable views whose clicks all come back to
 * this fragment's own onClick. Tapping the news label starts the news activity inside the app.
 * Tapping the logo hands a fixed web address to whatever app handles ACTION_VIEW, usually a
 * browser. The fragment keeps no state beyond the view references it looks up while inflating.
 */
package com.talvotra.fixi.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvotra.fixi.R;
import com.talvotra.fixi.activities.ActivityNews;
import com.talvotra.fixi.helpers.HelperAndroidVersion;

public class AboutFragment extends BaseFragment implements View.OnClickListener {

    private ImageView imgTalvotraLogo;

    private RelativeLayout relBtnFacebook = null;
    private RelativeLayout relBtnTwitter = null;

    Activity mActivity = null;

    /**
     * Factory with no arguments; every call returns a new fragment, and nothing is read from a
     * bundle.
     */
    public static AboutFragment getInstance() {
        return new AboutFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View aboutFragmentView = inflater.inflate(R.layout.fragment_aboutus, container, false);

        TextView lblVersion = (TextView) aboutFragmentView.findViewById(R.id.lblVersion);
        // The text is the localized prefix, one space, then the verbose version read from the base
        // context.
        lblVersion.setText(getParentActivity().getResources().getString(R.string.setting_version) + " " + HelperAndroidVersion.getVerboseVersion(getActivity().getBaseContext()));

        imgTalvotraLogo = (ImageView) aboutFragmentView.findViewById(R.id.imgTalvotraLogo);
        imgTalvotraLogo.setOnClickListener(this);

        TextView newsTextView = (TextView) aboutFragmentView.findViewById(R.id.about_news_button);
        newsTextView.setOnClickListener(this);

        return aboutFragmentView;
    }

    @Override
    public void onClick(View v) {
        // Both views register this fragment as their listener, so the view id picks the action;
        // any other id falls through with no effect.
        switch (v.getId()) {
            case R.id.about_news_button:
                Intent newsIntent = new Intent();
                newsIntent.setClass(getContext(), ActivityNews.class);
                startActivity(newsIntent);
                break;
            case R.id.imgTalvotraLogo:
                Intent intentBrowser = new Intent(Intent.ACTION_VIEW);
                intentBrowser.setData(Uri.parse("https://www.vendor-site.example/en/"));
                startActivity(intentBrowser);
                break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
}
