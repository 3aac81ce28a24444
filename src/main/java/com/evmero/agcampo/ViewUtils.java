package com.evmero.agcampo;

import android.view.View;

/**
 * View helpers.
 */
public class ViewUtils {
    private static final int DEFAULT_DEBOUNCE_MS = 1000;

    /**
     * Disables the view at once and enables it again after ms milliseconds, so repeated taps run
     * the action only once.
     */
    public static void debounceClick(final View view, int ms) {
        view.setEnabled(false);
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setEnabled(true);
            }
        }, ms);
    }

    public static void debounceClick(View view) {
        debounceClick(view, DEFAULT_DEBOUNCE_MS);
    }
}
