// Stand-in for roughike's BottomBar (com.roughike.bottombar, not served by any registry).
package com.roughike.bottombar;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A row of tabs at the bottom of a screen. The tabs come from an XML resource, named in the layout
 * by the attribute bb_tabXmlResource (any namespace, e.g. app:bb_tabXmlResource="@xml/tabs") or
 * given to setItems:
 * &lt;tabs&gt;&lt;tab id="@+id/tab_x" title="..." icon="@drawable/..."/&gt;...&lt;/tabs&gt;.
 * The first tab starts selected; the selected tab is drawn in the theme's colorPrimary.
 */
public class BottomBar extends LinearLayout {
    private static final int INACTIVE_COLOR = 0xFF757575;
    private final List<BottomBarTab> tabs = new ArrayList<BottomBarTab>();
    private final int activeColor;
    private int currentIndex;
    private OnTabSelectListener selectListener;
    private OnTabReselectListener reselectListener;

    public BottomBar(Context context) {
        this(context, null);
    }

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setBackgroundColor(Color.WHITE);
        TypedValue tv = new TypedValue();
        boolean found = context.getTheme().resolveAttribute(android.R.attr.colorPrimary, tv, true)
                && tv.type >= TypedValue.TYPE_FIRST_COLOR_INT && tv.type <= TypedValue.TYPE_LAST_COLOR_INT;
        activeColor = found ? tv.data : 0xFF3F51B5;
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                if ("bb_tabXmlResource".equals(attrs.getAttributeName(i))) {
                    int res = attrs.getAttributeResourceValue(i, 0);
                    if (res != 0) {
                        setItems(res);
                    }
                }
            }
        }
    }

    /** Replaces the tabs with those of the XML resource xmlRes. */
    public void setItems(int xmlRes) {
        removeAllViews();
        tabs.clear();
        currentIndex = 0;
        XmlResourceParser p = getResources().getXml(xmlRes);
        try {
            for (int ev = p.next(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
                if (ev != XmlPullParser.START_TAG || !"tab".equals(p.getName())) {
                    continue;
                }
                int id = View.NO_ID;
                int icon = 0;
                String title = "";
                for (int i = 0; i < p.getAttributeCount(); i++) {
                    String name = p.getAttributeName(i);
                    int res = p.getAttributeResourceValue(i, 0);
                    if ("id".equals(name)) {
                        id = res != 0 ? res : View.NO_ID;
                    } else if ("icon".equals(name)) {
                        icon = res;
                    } else if ("title".equals(name)) {
                        title = res != 0 ? getResources().getString(res) : p.getAttributeValue(i);
                    }
                }
                addTab(new BottomBarTab(getContext(), id, title, icon));
            }
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalArgumentException("Bad tab XML resource " + xmlRes, e);
        } finally {
            p.close();
        }
        updateColors();
    }

    private void addTab(final BottomBarTab tab) {
        final int index = tabs.size();
        tabs.add(tab);
        addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTabAtPosition(index);
            }
        });
    }

    private void updateColors() {
        for (int i = 0; i < tabs.size(); i++) {
            tabs.get(i).setColor(i == currentIndex ? activeColor : INACTIVE_COLOR);
        }
    }

    /** A click: tells the select listener, or the reselect listener if the tab was already selected. */
    private void selectTabAtPosition(int index) {
        if (index < 0 || index >= tabs.size()) {
            return;
        }
        if (index == currentIndex) {
            if (reselectListener != null) {
                reselectListener.onTabReSelected(getCurrentTabId());
            }
            return;
        }
        currentIndex = index;
        updateColors();
        if (selectListener != null) {
            selectListener.onTabSelected(getCurrentTabId());
        }
    }

    /** Sets the listener and tells it the current tab at once. */
    public void setOnTabSelectListener(OnTabSelectListener listener) {
        selectListener = listener;
        if (listener != null && !tabs.isEmpty()) {
            listener.onTabSelected(getCurrentTabId());
        }
    }

    public void setOnTabReselectListener(OnTabReselectListener listener) {
        reselectListener = listener;
    }

    /** The selected tab's id, or View.NO_ID without tabs. */
    public int getCurrentTabId() {
        return tabs.isEmpty() ? View.NO_ID : tabs.get(currentIndex).getId();
    }

    /** The tab with that id, or null. */
    public BottomBarTab getTabWithId(int id) {
        for (BottomBarTab tab : tabs) {
            if (tab.getId() == id) {
                return tab;
            }
        }
        return null;
    }

    /** A Bundle with the selected tab's position (and the view's own state). */
    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putParcelable("superState", super.onSaveInstanceState());
        state.putInt("currentIndex", currentIndex);
        return state;
    }

    /** Selects the saved tab again, without telling the listeners. */
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof Bundle)) {
            super.onRestoreInstanceState(state);
            return;
        }
        Bundle b = (Bundle) state;
        super.onRestoreInstanceState(b.getParcelable("superState"));
        int index = b.getInt("currentIndex", 0);
        if (index >= 0 && index < tabs.size()) {
            currentIndex = index;
            updateColors();
        }
    }
}
