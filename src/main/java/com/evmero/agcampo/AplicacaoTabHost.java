/*
 * Hosts three application-list pages, Plantio, Pulverização and Colheita, in a ViewPager with
 * linked tabs. Each page is an AplicacoesListFragment built from a clone of the host's arguments,
 * with task_type set to "Planta", "Pulverizador" or "Colh. grão". newInstance supplies the
 * application and the arguments and retains the instance; the arguments are also saved to and
 * restored from the instance state. The tab layout and the pager live in static fields, which are
 * cleared when this fragment's view is destroyed, but only if they still point at its views.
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

public class AplicacaoTabHost extends Fragment {
    private static final String TAG = "PrecisaoTabHost";
    private com.evmero.agcampo.Application mLite;
    public static TabLayout tabLayout;
    public static ViewPager viewPager;
    /**
     * Page count the adapter reports; getItem and getPageTitle handle only positions 0 to 2.
     */
    public static int int_items = 3;
    private Bundle myArguments;

    /**
     * Records the fragment created for each page position.
     */
    private HashMap<Integer, Fragment> fragMap = new HashMap<Integer, Fragment>();

    public AplicacaoTabHost() {

    }

    /**
     * The application and the bundle are set directly on the new fragment instead of through
     * setArguments. setRetainInstance keeps this object across configuration changes, so those
     * fields survive a rotation.
     */
    public static AplicacaoTabHost newInstance(Application app, Bundle argum) {
        AplicacaoTabHost myFragment = new AplicacaoTabHost();
        myFragment.mLite = app;
        myFragment.setMyArguments(argum);
        myFragment.setRetainInstance(true);
        return myFragment;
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the fragment system attaches the returned view.
        View mView = inflater.inflate(R.layout.aplicacao_tab_host,null);
        tabLayout = mView.findViewById(R.id.tabs);
        viewPager = mView.findViewById(R.id.viewpager);

        // The child fragment manager owns the page fragments, so they are tied to this fragment
        // rather than to the activity.
        viewPager.setAdapter(new MyAdapter(getChildFragmentManager()));

        // link the tabs to the pager once the layout has been laid out
        final TabLayout tabs = tabLayout;
        final ViewPager pager = viewPager;
        tabs.post(new Runnable(){
            @Override public void run(){
                tabs.setupWithViewPager(pager);
            }
        });

        return mView;
    }

    @Override
    public void onDestroyView() {
        View v = getView();
        // Each static field is cleared only if it still refers to a widget in this view, so a
        // newer instance that has already replaced it keeps its own.
        if (v != null && tabLayout == v.findViewById(R.id.tabs)) {
            tabLayout = null;
        }
        if (v != null && viewPager == v.findViewById(R.id.viewpager)) {
            viewPager = null;
        }
        super.onDestroyView();
    }

    public void setMyArguments(Bundle argum){ this.myArguments = argum; }

    class MyAdapter extends FragmentPagerAdapter {

        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Return fragment with respect to Position .
         */

        @Override
        public Fragment getItem(int position)
        {
            AplicacoesListFragment fragment = null;
            // Cloned for each page so that setting task_type leaves the shared arguments
            // unchanged. myArguments must already be set, by newInstance or by onCreate, before
            // the pager asks for a page.
            Bundle myArgs = (Bundle) myArguments.clone();
            switch (position){

            case 0 :
                myArgs.putString("task_type", "Planta");
                fragment = AplicacoesListFragment.newInstance(mLite, myArgs);
                break;
            case 1 :
                myArgs.putString("task_type", "Pulverizador");
                fragment = AplicacoesListFragment.newInstance(mLite, myArgs);
                break;
            case 2 :
                myArgs.putString("task_type", "Colh. grão");
                fragment = AplicacoesListFragment.newInstance(mLite, myArgs);
                break;
            }
            fragMap.put(position, fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            return int_items;
        }

        /**
         * This method returns the title of the tab according to the position.
         */

        @Override
        public CharSequence getPageTitle(int position) {

            switch (position){

                case 0 :
                    return "Plantio";
                case 1 :
                    return "Pulverização";
                case 2 :
                    return "Colheita";
            }
            return null;
        }
    }

}
