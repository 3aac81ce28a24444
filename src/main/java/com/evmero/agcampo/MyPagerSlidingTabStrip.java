/*
 * Keeps one TextView per adapter page in a horizontal LinearLayout that scrolls. setViewPager
 * validates the pager, listens for page changes and builds the tabs. notifyDataSetChanged rebuilds
 * the tabs from the adapter. selectTab colours the current tab and scrolls it toward the centre.
 * onDraw paints the underline beneath whichever child currentPosition names, the one piece of
 * state that selectTab and onDraw share.
 */
package com.evmero.agcampo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs over a ViewPager, one per page. A page that implements
 * SectionsPagerAdapter.CustomTitle or CustomIcon gives its tab's text and icon; otherwise the
 * adapter's page title is used. Tapping a tab shows its page, and the current tab is underlined.
 * notifyDataSetChanged rebuilds the tabs, so changed titles, icons or pages show up.
 */
public class MyPagerSlidingTabStrip extends HorizontalScrollView {
    /**
     * Opaque colour used for both the selected tab's text and the underline.
     */
    private static final int SELECTED_COLOR = 0xFF2E7D32;

    private final LinearLayout tabsContainer;
    private final Paint indicatorPaint = new Paint();
    private final int indicatorHeight;
    private final int tabPadding;
    private ViewPager pager;
    private int currentPosition;

    public MyPagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public MyPagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With few tabs the row is stretched to the full width, so the weight of 1 on each tab
        // shares out the space.
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        // A HorizontalScrollView skips its own drawing by default; without this, onDraw never runs
        // and no underline appears.
        setWillNotDraw(false);
        float density = getResources().getDisplayMetrics().density;
        // Density-scaled sizes truncated to whole pixels; at density 2.0 the underline is 6 px
        // high and the padding 16 px.
        indicatorHeight = (int) (3 * density);
        tabPadding = (int) (8 * density);
        indicatorPaint.setColor(SELECTED_COLOR);
        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager viewPager) {
        // Fails before any state is set, so a pager without an adapter leaves the strip unchanged.
        if (viewPager.getAdapter() == null)
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        pager = viewPager;
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        notifyDataSetChanged();
    }

    public void notifyDataSetChanged() {
        // Before setViewPager there is nothing to build from.
        if (pager == null) return;
        // Old tabs are discarded along with their click listeners, and every tab is recreated
        // below.
        tabsContainer.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Pages are looked up only through a FragmentPagerAdapter; with any other adapter,
            // tabs get no icon.
            Object page = adapter instanceof FragmentPagerAdapter ? ((FragmentPagerAdapter) adapter).getItem(i) : null;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            if (page instanceof SectionsPagerAdapter.CustomIcon)
                tab.setCompoundDrawablesWithIntrinsicBounds(0, ((SectionsPagerAdapter.CustomIcon) page).getCustomIconResource(), 0, 0);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(tabPadding, tabPadding, tabPadding, tabPadding);
            // A final copy of the loop index, captured by the click listener.
            final int position = i;
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(position);
                }
            });
            // Width is wrap_content plus weight 1, so spare width is split equally between tabs.
            tabsContainer.addView(tab, new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1f));
        }
        // Re-applies the pager's current page, so the rebuilt tabs show the right colour, scroll
        // and underline.
        selectTab(pager.getCurrentItem());
    }

    private void selectTab(int position) {
        currentPosition = position;
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            TextView tab = (TextView) tabsContainer.getChildAt(i);
            // Setting the selected state lets state-dependent drawables on the tab react as well.
            tab.setSelected(i == position);
            tab.setTextColor(i == position ? SELECTED_COLOR : Color.DKGRAY);
        }
        // getChildAt returns null for an index outside the children, such as position 0 when the
        // adapter has no pages.
        View tab = tabsContainer.getChildAt(position);
        // Scrolls so the tab sits in the middle. Example: in a 400 px view, a 100 px tab at left
        // 500 scrolls to 350, showing the tab from 150 to 250.
        if (tab != null) smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
        // Redraw so onDraw moves the underline to the new tab.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Tab positions are relative to the container, which starts at the beginning of the
        // scrolled content, so the underline scrolls with its tab.
        View tab = tabsContainer.getChildAt(currentPosition);
        if (tab != null)
            canvas.drawRect(tab.getLeft(), getHeight() - indicatorHeight, tab.getRight(), getHeight(), indicatorPaint);
    }
}
