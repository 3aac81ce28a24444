package com.evmero.agcampo;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Pages of the main screen, in the order they are added. A page names its own tab through
 * CustomTitle and CustomIcon (read by MyPagerSlidingTabStrip).
 */
public class SectionsPagerAdapter extends FragmentPagerAdapter {

    public interface CustomTitle {
        String getCustomTitle();
    }

    public interface CustomIcon {
        int getCustomIconResource();
    }

    private final ArrayList<Fragment> mFragments = new ArrayList<>();

    public SectionsPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public void addFragment(Fragment fragment) {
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
        Fragment fragment = mFragments.get(position);
        return fragment instanceof CustomTitle ? ((CustomTitle) fragment).getCustomTitle() : null;
    }
}
