/*
 * Holds fragments in a list so that the pager shows them in the order they were added: getItem
 * reads the list by position and getCount reports its size.
 */
package com.bratalor.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages over the fragments given to addFragment, in the order they were added.
 */
public class ViewPagerCardsAdapter extends FragmentPagerAdapter {

    private final List<Fragment> fragmentList = new ArrayList<>();

    public ViewPagerCardsAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    public void addFragment(Fragment fragment, String title) {
        fragmentList.add(fragment);
    }

    @Override
    public Fragment getItem(int position) {
        // A position outside 0 to size minus one throws the list's IndexOutOfBoundsException.
        return fragmentList.get(position);
    }

    @Override
    public int getCount() {
        return fragmentList.size();
    }
}
