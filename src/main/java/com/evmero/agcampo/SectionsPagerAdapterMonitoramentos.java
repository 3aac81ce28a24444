package com.evmero.agcampo;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.ArrayList;

/**
 * Titled pages, in the order they are added; the titles are shown by a TitlePageIndicator.
 */
public class SectionsPagerAdapterMonitoramentos extends SectionsPagerAdapter {
    private final ArrayList<String> mTitles = new ArrayList<>();

    public SectionsPagerAdapterMonitoramentos(FragmentManager fm) {
        super(fm);
    }

    public void addFragment(String title, Fragment fragment) {
        mTitles.add(title);
        addFragment(fragment);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTitles.get(position);
    }
}
