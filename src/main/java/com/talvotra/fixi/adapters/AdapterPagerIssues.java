/*
 * Supplies the two tabs of the issues pager. Titles are read from the application's string
 * resources when the adapter is built, and the page count is the number of titles. getItem maps
 * position 0 to the user's own issues fragment and position 1 to the all-issues fragment.
 */
package com.talvotra.fixi.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.talvotra.fixi.R;
import com.talvotra.fixi.application.FixiApplication;
import com.talvotra.fixi.fragments.BaseFragment;
import com.talvotra.fixi.fragments.IssueAllFragment;
import com.talvotra.fixi.fragments.MyIssueFragment;

public class AdapterPagerIssues extends FragmentPagerAdapter {
    final private String[] TITLES = {
            FixiApplication.getFixiApplicationContext().getResources().getString(R.string.tab_own_title),
            FixiApplication.getFixiApplicationContext().getResources().getString(R.string.tab_nearby_title)};

    public AdapterPagerIssues(FragmentManager fm) {
        super(fm);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The position indexes TITLES directly, so it must be 0 or 1.
        return TITLES[position];
    }

    @Override
    public int getCount() {
        return TITLES.length;
    }

    @Override
    public Fragment getItem(int position) {
        BaseFragment fragment;
        // The cases must follow the TITLES order. Any position other than 0 or 1 returns null, and
        // the pager asks only for positions below getCount.
        switch (position) {
            case 0:
                fragment = MyIssueFragment.getInstance();
                break;
            case 1:
                fragment = IssueAllFragment.getInstance();
                break;
            default:
                fragment = null;
                break;
        }

        return fragment;
    }
}
