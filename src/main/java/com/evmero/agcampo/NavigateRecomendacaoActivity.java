package com.evmero.agcampo;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * Navigation over a fertiliser recommendation map (NavigateRecomendacaoFragment, which reads the
 * extras "contorno_id", "nutriente" and "shapeFile"). GPS fixes go to the fragment.
 */
public class NavigateRecomendacaoActivity extends BaseActivityGps implements LocationListener {
    private static final String FRAGMENT_TAG = "navigate_recomendacao";

    private NavigateRecomendacaoFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setListener(this);
        String nutriente = getIntent().getStringExtra("nutriente");
        setTitle(nutriente == null ? "Recomendação" : "Recomendação - " + nutriente);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The fragment is retained, so a recreated activity finds it again instead of adding one.
        fragment = (NavigateRecomendacaoFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            fragment = new NavigateRecomendacaoFragment();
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
