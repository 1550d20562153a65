/*
 * Exposes a fixed array of fragments to a ViewPager, one page per element in array order; the page
 * count is the array length, so the array must be non-null.
 */
package com.fe.library.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class TabViewPagerAdapter extends FragmentPagerAdapter {
    public Fragment fragments[];

    public TabViewPagerAdapter(FragmentManager fm, Fragment[] _fragments) {
        super(fm);
        this.fragments = _fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments[position];
    }

    @Override
    public int getCount() {
        return fragments.length;
    }


}
