// Stand-in for roughike's BottomBar (com.roughike.bottombar, not served by any registry).
package com.roughike.bottombar;

/** Told the id of the selected tab when it is clicked again. */
public interface OnTabReselectListener {
    void onTabReSelected(int tabId);
}
