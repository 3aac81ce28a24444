/*
 * Shows MonitoramentosRecentesFragment_v2 in android.R.id.content with the intent extras, adding
 * it only on first creation, since the fragment manager restores it afterwards.
 */
package com.evmero.agcampo;

import android.os.Bundle;

public class MonitoramentosRecentesActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MonitoramentosRecentesFragment_v2 frag;
		if (savedInstanceState == null) {

			frag = MonitoramentosRecentesFragment_v2.newInstance(getIntent().getExtras());

			frag.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, frag).commit();
		}

	}
}
