package com.evmero.agcampo;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * Navigation over machine task-log maps (NavigateAplicacaoFragment, which reads the extras
 * "files", "contorno_id" and "task_type"). GPS fixes go to the fragment.
 */
public class NavigateAplicacaoActivity_v2 extends BaseActivityGps implements LocationListener {
    private static final String FRAGMENT_TAG = "navigate_aplicacao";

    private NavigateAplicacaoFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setListener(this);
        String taskType = getIntent().getStringExtra("task_type");
        if (taskType != null) setTitle(taskType);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The fragment is retained, so a recreated activity finds it again instead of adding one.
        fragment = (NavigateAplicacaoFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            fragment = new NavigateAplicacaoFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment, FRAGMENT_TAG).commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onLocationChanged(Location location) {
        fragment.locationChanged(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
