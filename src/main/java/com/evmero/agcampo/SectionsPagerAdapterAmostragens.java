package com.evmero.agcampo;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Titled sampling pages. mFragments keeps the pages in the order they were added, which is the
 * order AmostragemActivity stores them in on save.
 */
public class SectionsPagerAdapterAmostragens extends FragmentPagerAdapter {
    final ArrayList<AmostragemFragment> mFragments = new ArrayList<>();
    private final ArrayList<String> mTitles = new ArrayList<>();

    public SectionsPagerAdapterAmostragens(FragmentManager fm) {
        super(fm);
    }

    public void addFragment(String title, AmostragemFragment fragment) {
        mTitles.add(title);
        mFragments.add(fragment);
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTitles.get(position);
    }
}
