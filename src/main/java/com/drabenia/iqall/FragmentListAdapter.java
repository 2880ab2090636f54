/*
 * Pager adapter backed by an ordered list of fragment instances. addFragment appends a page, and
 * every position the pager requests must be below the number of fragments added so far.
 */
package com.drabenia.iqall;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class FragmentListAdapter extends FragmentPagerAdapter {
    private final List<Fragment> mFragments = new ArrayList<>();

    public FragmentListAdapter(FragmentManager fm) {
        super(fm);

    }
    @Override
    public int getCount() {
        return mFragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    public void addFragment(Fragment fragment) {
        mFragments.add(fragment);
    }
}
