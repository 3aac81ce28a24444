/*
 * Adds a FrameLayout with a white background as a child of the map fragment's own view and returns
 * that same map view, so callers get the map with this extra layer. The layer is sized
 * WRAP_CONTENT, and the cast requires the view from the parent fragment to be a ViewGroup.
 */
package com.evmero.agcampo;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.SupportMapFragment;

public class TransparentMapFragment extends SupportMapFragment {
    private static final String TAG = "TMF";
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // get the usual fragment view
        View originalView = super.onCreateView(inflater, parent, savedInstanceState);
        // create a new background view and add it on top of the original view
        FrameLayout newView = new FrameLayout(getActivity());
        // The width is read right after construction, before any layout pass has measured the
        // frame.
        Log.e(TAG, "frame width:"+newView.getWidth());
        newView.setBackgroundColor(getResources().getColor(android.R.color.white));
        ((ViewGroup) originalView).addView(newView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The map view's width is logged before this view is attached and laid out.
        Log.e(TAG, "layout width:"+originalView.getWidth());
        return originalView;
    }

    public static TransparentMapFragment newInstance(String transparent) {

        return new TransparentMapFragment();
    }
}
