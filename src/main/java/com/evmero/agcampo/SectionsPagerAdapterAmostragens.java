package com.evmero.agcampo;

import android.support.v4.app.FragmentManager;

import java.util.ArrayList;

/**
 * Titled sampling pages. mFragments keeps the pages in the order they were added, which is the
 * order AmostragemActivity stores them in on save.
 */
public class SectionsPagerAdapterAmostragens extends SectionsPagerAdapterMonitoramentos {
    final ArrayList<AmostragemFragment> mFragments = new ArrayList<>();

    public SectionsPagerAdapterAmostragens(FragmentManager fm) {
        super(fm);
    }

    public void addFragment(String title, AmostragemFragment fragment) {
        mFragments.add(fragment);
        super.addFragment(title, fragment);
    }
}
