/*
 * Shows the sign-in choices (Facebook, Google+ and mail) plus an optional report-anonymously
 * button, and forwards each tap to the hosting activity as an integer flag. newInstance writes the
 * caller flag and an allow-anonymous switch into the arguments. onCreateView finds the views and
 * then reads those arguments to decide whether the anonymous button and its divider are visible.
 * They show only when the caller flag equals FLAG_FROM_REPORT and allow-anonymous is true. The
 * host activity must implement ICallBackFragmentReportAnon, which is cast in onAttach.
 */
package com.talvotra.fixi.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.talvotra.fixi.R;

public class FragmentReportAnonym extends Fragment implements View.OnClickListener {

    /**
     * Caller flag stored under EXTRA_FLAG_FROM. It tells who opened the screen and lives apart
     * from the callback flags below, so sharing the value 3 with FLAG_GOOGLEPLUS_LOGIN_START
     * causes no clash.
     */
    public static int FLAG_FROM_REPORT = 3;
    public static String EXTRA_FLAG_FROM = "extra_login_from";
    public static String EXTRA_FLAG_ALLOW_ANONYMOUS = "extra_flag_Allow_anonymous";

    public static final int FLAG_REPORT_ANON = 1;
    public static final int FLAG_FACEBOOK_LOGIN_START = 2;
    public static final int FLAG_GOOGLEPLUS_LOGIN_START = 3;
    public static final int FLAG_EMAIL_LOGIN = 4;


    public static final int FLAG_SIGNUP = 5;

    public static final String TAG = "FragmentReportAnonym";

    /**
     * Stays -1 when there are no arguments; with arguments but no flag key, getInt yields 0.
     * Neither value equals FLAG_FROM_REPORT, so both hide the anonymous button.
     */
    private int flagFrom = -1;

    private Button btnReportAnon = null;
    private ImageView imgFacebook = null;
    private ImageView imgGooglePlus = null;
    private ImageView imgMail = null;
    private View viewDividerBottom = null;

    private Bundle bundleSocialLogin = null;

    private ICallBackFragmentReportAnon iCallBack;

    /**
     * A non-null args bundle is written into directly, so the caller's bundle also gains both
     * keys.
     */
    public static FragmentReportAnonym newInstance(Bundle args, int flagFrom, boolean isAllowAnonymous) {

        if (args == null) {
            args = new Bundle();
        }

        args.putInt(EXTRA_FLAG_FROM, flagFrom);
        args.putBoolean(EXTRA_FLAG_ALLOW_ANONYMOUS, isAllowAnonymous);

        FragmentReportAnonym fragmentReportAnonym = new FragmentReportAnonym();

        fragmentReportAnonym.setArguments(args);

        return fragmentReportAnonym;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.fragment_social_sign_in, null);
        initViews(view);
        // Must follow initViews, because it changes the visibility of views found there.
        initBundle();
        return view;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the activity does not implement the callback interface.
        iCallBack = (ICallBackFragmentReportAnon) activity;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void initBundle() {
        Bundle bundleArgs = getArguments();
        boolean isAllowAnonymous = false;
        if (bundleArgs != null) {
            flagFrom = bundleArgs.getInt(EXTRA_FLAG_FROM);
            isAllowAnonymous = bundleArgs.getBoolean(EXTRA_FLAG_ALLOW_ANONYMOUS);
        }

        if (flagFrom == FLAG_FROM_REPORT && isAllowAnonymous) {
            hideReportAsAnonymous(false);
        } else {
            hideReportAsAnonymous(true);
        }
    }


    private void initViews(View view) {
        btnReportAnon = (Button) view.findViewById(R.id.btnReportAnon);
        imgFacebook = (ImageView) view.findViewById(R.id.imgFacebook);
        imgGooglePlus = (ImageView) view.findViewById(R.id.imggoogleplus);
        imgMail = (ImageView) view.findViewById(R.id.imgMail);

        viewDividerBottom = view.findViewById(R.id.includeDividerBottom);

        btnReportAnon.setOnClickListener(this);
        imgFacebook.setOnClickListener(this);
        imgGooglePlus.setOnClickListener(this);
        imgMail.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each tappable view maps to exactly one callback flag.
        switch (v.getId()) {
            case R.id.imgFacebook:
                iCallBack.callBackFragReportAnon(FLAG_FACEBOOK_LOGIN_START);
                break;
            case R.id.btnReportAnon:
                iCallBack.callBackFragReportAnon(FLAG_REPORT_ANON);
                break;
            case R.id.imggoogleplus:
                iCallBack.callBackFragReportAnon(FLAG_GOOGLEPLUS_LOGIN_START);
                break;
            case R.id.imgMail:
                iCallBack.callBackFragReportAnon(FLAG_EMAIL_LOGIN);
                break;
        }
    }

    private void hideReportAsAnonymous(boolean hide) {
        if (hide) {
            // INVISIBLE rather than GONE keeps the button's space, so the rest of the layout does
            // not shift.
            btnReportAnon.setVisibility(View.INVISIBLE);
            viewDividerBottom.setVisibility(View.INVISIBLE);

        } else {
            btnReportAnon.setVisibility(View.VISIBLE);
            viewDividerBottom.setVisibility(View.VISIBLE);

        }
    }


    /**
     * Implemented by the host activity; this fragment only sends FLAG_REPORT_ANON,
     * FLAG_FACEBOOK_LOGIN_START, FLAG_GOOGLEPLUS_LOGIN_START or FLAG_EMAIL_LOGIN.
     */
    public interface ICallBackFragmentReportAnon {
        void callBackFragReportAnon(int flag);

    }

}
