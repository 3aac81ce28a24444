/*
 * Fragment that shows three pages, Coletas, Análises and Aplicações, under swipeable tabs.
 * newInstance stores the application object and an argument bundle. The nested adapter passes both
 * to each page's own newInstance when the pager first asks for that page. The tab strip and pager
 * are exposed through static fields, which are set in onCreateView and cleared in onDestroyView.
 */
package com.evmero.agcampo;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;

public class PrecisaoTabHost extends Fragment {

    private static final String TAG = "PrecisaoTabHost";
    /**
     * Static, so other code can reach the current instance's views; they are null before
     * onCreateView and after onDestroyView.
     */
    public static TabLayout tabLayout;
    public static ViewPager viewPager;
    /**
     * Page count. getItem and getPageTitle handle only positions 0 to 2, so a larger value yields
     * null pages and titles.
     */
    public static int int_items = 3;
    private Application mLite;
    private Bundle myArguments;
    /**
     * Pages created by the adapter, keyed by position; creating the same position again overwrites
     * its entry.
     */
    private HashMap<Integer, Fragment> fragMap = new HashMap<Integer, Fragment>();

    //constructor
    public PrecisaoTabHost() {

    }

    public static PrecisaoTabHost newInstance(Application lite, Bundle args) {
        PrecisaoTabHost newFragment = new PrecisaoTabHost();
        newFragment.mLite = lite;
        newFragment.setMyArguments(args);
        // The application and arguments are plain fields; only the arguments are also saved
        // state. Retaining the instance keeps both across configuration changes.
        newFragment.setRetainInstance(true);

        return newFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the system recreates the fragment, the no-argument constructor leaves myArguments
        // null, so the bundle saved below is restored before the pager asks for a page.
        if (savedInstanceState != null)
            setMyArguments(savedInstanceState.getBundle("arguments"));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle("arguments", myArguments);
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View x =  inflater.inflate(R.layout.precisao_tab_host,null);
        tabLayout = (TabLayout) x.findViewById(R.id.tabs);
        viewPager = (ViewPager) x.findViewById(R.id.viewpager);

        // Uses the child fragment manager, so the pages belong to this fragment rather than to the
        // activity.
        viewPager.setAdapter(new MyAdapter(getChildFragmentManager()));

        final TabLayout tabs = tabLayout;
        final ViewPager pager = viewPager;
        // setupWithViewPager is deferred through post so that it runs on a later UI-thread turn,
        // after onCreateView has returned. The final locals keep it working on these views even if
        // the static fields change first.
        tabs.post(new Runnable() {
            @Override
            public void run() {
                tabs.setupWithViewPager(pager);
            }
        });
        return x;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the static references stops them from holding views that no longer belong to a
        // live fragment view.
        tabLayout = null;
        viewPager = null;
    }

    public void setMyArguments(Bundle myArguments) {
        this.myArguments = myArguments;
    }

    class MyAdapter extends FragmentPagerAdapter {

        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Called only when the fragment manager has no page yet for a position; every page gets
         * the same application and argument bundle.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment frag = null;
            switch (position) {
                case 0:
                    frag = ColetasFragment.newInstance(mLite, myArguments);

                    break;
                case 1:
                    frag = LaudosFragment.newInstance(mLite, myArguments);
                    break;
                case 2:
                    frag = AplicacaoTabHost.newInstance(mLite, myArguments);
                    break;
            }
            fragMap.put(position,frag);
            return frag;

        }

        @Override
        public int getCount() {
            return int_items;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            switch (position) {
                case 0:
                    return "Coletas";
                case 1:
                    return "Análises";
                case 2:
                    return "Aplicações";

            }
            return null;
        }
    }
}
