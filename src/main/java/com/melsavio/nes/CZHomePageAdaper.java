/*
 * Serves the home pager's pages straight from a caller-supplied fragment list. Each page title is
 * resolved from a fixed array of string resources through the application context.
 */
package com.melsavio.nes;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.blankj.utilcode.util.Utils;

import java.util.List;

import nostalgia.appnes.R;

/**
 * Home pager over the featured and all-games fragments; the tab strip shows its page titles.
 */
public class CZHomePageAdaper extends FragmentPagerAdapter {
    /**
     * Indexed by page position, so getPageTitle throws for any position past the second if the
     * list holds more than two fragments.
     */
    private static final int[] TITLES = {R.string.tab_featured, R.string.tab_all};

    private List<Fragment> fragments;

    public CZHomePageAdaper(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return Utils.getApp().getString(TITLES[position]);
    }
}
