/*
 * Hosts four tabs in a ViewPager: MIP list, MIP progress, population list and population progress,
 * each built with the same application and argument bundle. newInstance sets those fields directly
 * and retains the instance so they survive configuration changes. onCreateView wires the adapter
 * through the child fragment manager and links the tabs in a posted runnable. The static TabLayout
 * and ViewPager references are published for other code and are cleared only when they still
 * belong to this view.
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

public class MonitoramentoPragasTabHost extends Fragment
{

	private static final String TAG = "PragaTabHost";

	private Bundle myArguments;

	public static TabLayout tabLayout;
	public static ViewPager viewPager;
	/**
	 * getCount returns this value, so it must match the cases handled in getItem and getPageTitle.
	 */
	public static int int_items = 4;
	private Application mLite;

	/**
	 * Records the fragment last created for each page position.
	 */
	private HashMap<Integer, Fragment> fragMap = new HashMap<>();

	public static MonitoramentoPragasTabHost newInstance(com.evmero.agcampo.Application mLite, Bundle b) {
		MonitoramentoPragasTabHost helpFragment = new MonitoramentoPragasTabHost();
		helpFragment.mLite = mLite;
		helpFragment.setMyArguments(b);
		// mLite and myArguments are never saved to a bundle, so retaining the instance is what
		// keeps them after rotation.
		helpFragment.setRetainInstance(true);
		return helpFragment;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		View view =  inflater.inflate(R.layout.monitoramento_pragas_tab_host,null);

		tabLayout = (TabLayout) view.findViewById(R.id.tabs);
		viewPager = (ViewPager) view.findViewById(R.id.viewpager);

		viewPager.setAdapter(new MyAdapter(getChildFragmentManager()));
		final TabLayout tabs = tabLayout;
		final ViewPager pager = viewPager;
		// Posting defers setupWithViewPager until the tab layout's message queue runs, after the
		// adapter is attached.
		tabs.post(new Runnable() {
			@Override
			public void run() {

				tabs.setupWithViewPager(pager);
			}
		});

		return view;
	}

	@Override
	public void onDestroyView() {
		View v = getView();
		if (v != null) {
			// The identity check keeps a newer host's views from being nulled by an older one
			// being destroyed.
			if (tabLayout == v.findViewById(R.id.tabs)) {
				tabLayout = null;
			}
			if (viewPager == v.findViewById(R.id.viewpager)) {
				viewPager = null;
			}
		}
		super.onDestroyView();
	}

	public void setMyArguments(Bundle myArguments) {
		this.myArguments = myArguments;
	}

	class MyAdapter extends FragmentPagerAdapter {
		public MyAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Positions outside 0 to 3 return null.
			Fragment fragment = null;
			switch (position) {
				case 0: {
					fragment = MonitoramentoPragasListFragment_v2.newInstance(mLite, myArguments);
					break;
				}

				case 1: {
					fragment = MonitoramentoPragasProgressFragment.newInstance(mLite, myArguments);
					break;
				}

				case 2: {
					fragment = MonitoramentoPopulacaoListFragment.newInstance(mLite, myArguments);
					break;
				}

				case 3: {
					fragment = MonitoramentoPopulacaoProgressFragment.newInstance(mLite, myArguments);
					break;
				}
			}

			fragMap.put(position, fragment);
			return fragment;
		}

		@Override
		public int getCount() {
			return int_items;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
				case 0:
					return "MIP";

				case 1:
					// The newline splits the tab title over two lines.
					return "Progresso\n MIP";

				case 2:
					return "População";

				case  3:
					return "Progresso\n População";

			}
			return null;
		}
	}
}
