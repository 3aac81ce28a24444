// Stand-in for roughike's BottomBar (com.roughike.bottombar, not served by any registry).
package com.roughike.bottombar;

/** Told the id of the tab that became selected (and of the current tab when it is set). */
public interface OnTabSelectListener {
    void onTabSelected(int tabId);
}
