/*
 * Hosts two tabs, Own and All, each an issue-list fragment that receives its type in
 * EXTRA_LIST_SELECTED. The chosen tab index is kept in preferences under "tab_selected". It is
 * written from the arguments on first creation and on each tab change, and read whenever the tabs
 * are built, so rebuilding reopens the last choice. The host activity must implement
 * ICallBackFragmentTabDetails, and the search menu item reports FLAG_SEARCH through it. When the
 * view is gone and the user is logged in, the tabs are rebuilt during menu preparation and after
 * result code 11.
 */
package com.talvotra.fixi.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.talvotra.fixi.R;
import com.talvotra.fixi.helpers.HelperLogin;
import com.talvotra.fixi.helpers.PreferenceHelper;

public class FragmentIssueTabDetails extends BaseFragment {

    public static final String TAG = FragmentIssueTabDetails.class.getSimpleName();
    /**
     * Sent to the host activity when the search menu item is tapped.
     */
    public static final int FLAG_SEARCH = 1;

    private FragmentTabHost mTabHost;
    /**
     * Limits the second setup in onResume to the first resume of this instance.
     */
    private boolean created = false;

    public static final String EXTRA_LIST_SELECTED = "listSelected";

    /**
     * These values match the tab order from addTab, Own at index 0 and All at index 1, so they
     * also serve as stored tab indexes.
     */
    public static final int ISSUE_TYPE_OWN = 0;
    public static final int ISSUE_TYPE_ALL = 1;

    private ICallBackFragmentTabDetails callBack = null;

    public static FragmentIssueTabDetails newInstance(Bundle bundle) {

        FragmentIssueTabDetails fragment = new FragmentIssueTabDetails();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the activity does not implement the callback
        // interface.
        callBack = (ICallBackFragmentTabDetails) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        Bundle bundle = getArguments();
        if (bundle != null && savedInstanceState == null) {
            // On first creation the requested tab is written to preferences here so that
            // initializeTab, run later in onCreateView, selects it. A missing key reads as 0, the
            // Own tab.
            putTabSelected(bundle.getInt(EXTRA_LIST_SELECTED));
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The FragmentTabHost itself is the root view; no layout is inflated for the fragment.
        setHasOptionsMenu(true);
        initializeTab();
        return mTabHost;
    }


    private void initializeTab() {

        mTabHost = new FragmentTabHost(getActivity());
        // The child fragment manager makes the tab fragments nested children of this fragment.
        mTabHost.setup(getActivity().getBaseContext(), getChildFragmentManager(), R.layout.fragment_tabs_layout);

        mTabHost.addTab(setIndicator("Own", mTabHost),
                IssueOwnFragment.class, returnBundleValue(ISSUE_TYPE_OWN));

        mTabHost.addTab(setIndicator("All", mTabHost),
                IssueAllFragment.class, returnBundleValue(ISSUE_TYPE_ALL));
        // The stored tab is applied before the listener is attached, so restoring it neither
        // writes preferences again nor invalidates the menu.
        mTabHost.setCurrentTab(getTabSelected());
        mTabHost.setOnTabChangedListener(onTabChange);
    }


    /**
     * The tag doubles as the label text shown on the tab.
     */
    public TabHost.TabSpec setIndicator(String tag, FragmentTabHost mTabHost) {
        TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tag);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.custom_view_tabs_main_bg, null);
        TextView lblTabTag = (TextView) view.findViewById(R.id.lblTabTag);
        lblTabTag.setText(tabSpec.getTag());
        tabSpec.setIndicator(view);
        return tabSpec;
    }

    private Bundle returnBundleValue(int issueListSelected) {
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_LIST_SELECTED, issueListSelected);
        return bundle;
    }


    @Override
    public void onResume() {
        super.onResume();
        if (!created) {
            created = true;
            // After this setup the host works with the activity's manager, so
            // currentChildFragmentFromTag also searches the parent manager.
            mTabHost.setup(getActivity(), getActivity().getSupportFragmentManager());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A null host marks the view as gone; rebuildTabsIfLoggedIn rebuilds the tabs when it finds
        // it null.
        mTabHost = null;
    }

    public interface ICallBackFragmentTabDetails {
        void callBackFragDetials(int flag);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates with the activity's MenuInflater instead of the one passed in.
        getParentActivity().getMenuInflater().inflate(R.menu.search_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Runs on every menu preparation, including the one after each tab change invalidates the
        // menu.
        rebuildTabsIfLoggedIn();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.search:
                callBack.callBackFragDetials(FLAG_SEARCH);
                break;
            default:
                break;
        }
        // Returns super's result even for search, so this fragment does not report the item as
        // handled.
        return super.onOptionsItemSelected(item);
    }

    private void rebuildTabsIfLoggedIn() {
        // When logged out nothing happens, even if the host is null.
        if (HelperLogin.isLoggedIn()) {
            //When logged in successfully
            if (mTabHost == null) {
                initializeTab();
            }
        }
    }


    private TabHost.OnTabChangeListener onTabChange = new TabHost.OnTabChangeListener() {
        @Override
        public void onTabChanged(String s) {
            // Stores index 0 or 1; invalidating the menu leads to onPrepareOptionsMenu and its
            // rebuild check.
            putTabSelected(mTabHost.getCurrentTab());
            ActivityCompat.invalidateOptionsMenu(getParentActivity());
        }
    };

    public static void putTabSelected(int tabSelected) {
        PreferenceHelper.putInteger("tab_selected", tabSelected);
    }

    public static int getTabSelected() {
        return PreferenceHelper.getInteger("tab_selected");
    }


    private Fragment currentChildFragmentFromTag() {
        // Looks up by the current tab's tag ("Own" or "All"), first among child fragments, then in
        // the parent manager.
        Fragment currentFrag = getChildFragmentManager().findFragmentByTag(mTabHost.getCurrentTabTag());
        if (currentFrag == null) {
            currentFrag = getFragmentManager().findFragmentByTag(mTabHost.getCurrentTabTag());
        }
        return currentFrag;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        final Fragment currentFrag;
        // Forward these result codes to the currently shown tab
        if (resultCode == 1550 ||
                resultCode == 12 ||
                resultCode == 13 ||
                resultCode == 15) {
            currentFrag = currentChildFragmentFromTag();
            if (currentFrag != null) {

                currentFrag.onActivityResult(requestCode, resultCode, data);
            }
        } else if (resultCode == 11) {
            // Code 11 is forwarded like the others, then the tabs are rebuilt if the view was
            // destroyed and the user is logged in; other codes are ignored.
            currentFrag = currentChildFragmentFromTag();
            if (currentFrag != null) {

                currentFrag.onActivityResult(requestCode, resultCode, data);
            }

            rebuildTabsIfLoggedIn();
        }
    }


}
