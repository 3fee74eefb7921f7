/*
 * Shows one page of a slide sequence using a background image, with its page number and page count
 * taken from the arguments set in create. On the last page the skip label is hidden and a
 * get-started button appears. Tapping either one reports action 0 to the host and logs an Answers
 * custom event.
 */
package com.talvotra.fixi.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.talvotra.fixi.R;

public class ScreenSlidePageFragment extends Fragment implements View.OnClickListener {
    private static final String BACKGROUND_IMAGE = "background_image";
    private static final String PAGE_NUMBER = "page_number";
    private static final String PAGE_COUNT = "page_count";
    /**
     * Placeholder values that onCreate always overwrites from the arguments.
     */
    private int bgImageId = 0;
    private int mPageNumber = -1;
    private int mPageCount = -1;
    private ICallBackFragmentScreenSlide callBack = null;

    /**
     * pageNumber is zero-based: with pageCount 3, page 2 is the last page.
     */
    public static ScreenSlidePageFragment create(int pageNumber, int pageCount, int imageId) {
        ScreenSlidePageFragment fragment = new ScreenSlidePageFragment();
        Bundle args = new Bundle();
        args.putInt(BACKGROUND_IMAGE, imageId);
        args.putInt(PAGE_NUMBER, pageNumber);
        args.putInt(PAGE_COUNT, pageCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement ICallBackFragmentScreenSlide, or this cast throws.
        callBack = (ICallBackFragmentScreenSlide) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must come from create, or getArguments() returns null here.
        mPageNumber = getArguments().getInt(PAGE_NUMBER);
        mPageCount = getArguments().getInt(PAGE_COUNT);
        bgImageId = getArguments().getInt(BACKGROUND_IMAGE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.info_screens, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ImageView imvInfoScreen = (ImageView) view.findViewById(R.id.imvInfoScreen);
        imvInfoScreen.setBackgroundResource(bgImageId);
        view.findViewById(R.id.lblInfoScreenSkipButton).setOnClickListener(this);
        // With pageCount 1, page 0 is already the last page, so the skip label never shows.
        if (isLastPage()) {
            view.findViewById(R.id.lblInfoScreenSkipButton).setVisibility(View.GONE);
            view.findViewById(R.id.btnGetStarted).setVisibility(View.VISIBLE);
            view.findViewById(R.id.btnGetStarted).setOnClickListener(this);
        }
    }

    private boolean isLastPage() {
        return mPageNumber == mPageCount - 1;
    }

    @Override
    public void onClick(View v) {
        // Each action calls back once; any other view id only logs the event.
        String customEvent = "";
        switch (v.getId()) {
            case R.id.btnGetStarted:
                customEvent = "Info Screen Get Started";
                // Both buttons send the same action code, 0, so the host cannot tell get-started
                // from skip.
                callBack.callBackScreenSlide(0);
                break;
            case R.id.lblInfoScreenSkipButton:
                customEvent = "Info screen Skip";
                callBack.callBackScreenSlide(0);
                break;
        }
        // Logs "Info Screen" with a "Key Action" attribute; for an unmatched id the attribute is
        // an empty string.
        Answers.getInstance().logCustom(new CustomEvent("Info Screen").putCustomAttribute("Key Action", customEvent));
    }

    public interface ICallBackFragmentScreenSlide {
        /**
         * Only 0 is passed from this class.
         */
        void callBackScreenSlide(int action);
    }
}
