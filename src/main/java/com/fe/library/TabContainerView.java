/*
 * Stacks a pager over a row of tabs that setAdapter builds, with the pager taking all the height
 * the tab bar leaves. Both taps and page changes run through the pager's page-change listener,
 * which recolours the tabs with markTab and then notifies the OnTabSelectedListener, so the bar
 * follows the pager's position. setAdapter has to come before any page change, because the
 * listener and markTab read the adapter's titles, icons and colour.
 */
package com.fe.library;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.fe.library.widget.MyViewPage;

import adapter.TabFragmentAdapter;
import listener.OnTabSelectedListener;
import model.Tab;
import protocol.ByteUtils;

/**
 * Pages over a bottom bar of tabs, each an icon above its title. The pages are a {@link MyViewPage}
 * (swiping only in debug mode) holding the adapter's fragments, all kept alive; tapping a tab or
 * {@link #setCurrentItem} shows its page, marks the tab (selected icon, title in the adapter's
 * colour) and tells the listener.
 */
public class TabContainerView extends LinearLayout {
    /**
     * Grey title colour for every tab but the selected one; the selected colour comes from the
     * adapter.
     */
    public static final int UNSELECTED_COLOR = Color.parseColor("#666666");

    public final MyViewPage viewPager;
    public final LinearLayout tabBar;
    public TabFragmentAdapter adapter;
    public OnTabSelectedListener listener;

    public TabContainerView(Context context) {
        this(context, null);
    }

    public TabContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        viewPager = new MyViewPage(context);
        viewPager.setId(View.generateViewId());
        // Height 0 with weight 1 gives the pager whatever space remains after the bar's wrapped
        // height.
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        tabBar = new LinearLayout(context);
        tabBar.setOrientation(HORIZONTAL);
        tabBar.setBackgroundColor(Color.WHITE);
        addView(tabBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                markTab(position);
                if (listener != null) {
                    // Needs setAdapter done first: the title is taken from adapter.titles at the
                    // new position.
                    listener.onTabSelected(new Tab(position, adapter.titles[position]));
                }
            }
        });
    }

    public void setAdapter(TabFragmentAdapter adapter) {
        this.adapter = adapter;
        // With 4 pages the limit is 3, so every other page stays alive beside the shown one; max
        // keeps the limit at 1 or more when there is a single page.
        viewPager.setOffscreenPageLimit(Math.max(1, adapter.getCount() - 1));
        viewPager.setAdapter(adapter);
        // Clearing first lets setAdapter run again without doubling the tabs.
        tabBar.removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            LinearLayout tab = new LinearLayout(getContext());
            tab.setOrientation(VERTICAL);
            tab.setGravity(Gravity.CENTER);
            int pad = ByteUtils.dp2px(getContext(), 4);
            tab.setPadding(0, pad, 0, pad);
            ImageView icon = new ImageView(getContext());
            int iconSize = ByteUtils.dp2px(getContext(), 24);
            // The icon is child 0 and the title child 1; markTab and getTabTitle find them by
            // these indexes.
            tab.addView(icon, new LayoutParams(iconSize, iconSize));
            TextView title = new TextView(getContext());
            title.setText(adapter.titles[i]);
            title.setTextSize(12);
            tab.addView(title);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setCurrentItem(position);
                }
            });
            // Width 0 with weight 1 shares the bar equally among the tabs.
            tabBar.addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        // The page shown after setAdapter may bring no page-selected event, so the current tab is
        // marked here directly.
        markTab(viewPager.getCurrentItem());
    }

    public void setOnTabSelectedListener(OnTabSelectedListener listener) {
        this.listener = listener;
    }

    /** Shows the page at position (its tab selected); the listener hears of it when it changes. */
    public void setCurrentItem(int position) {
        // false jumps to the page without the scroll animation.
        viewPager.setCurrentItem(position, false);
    }

    public int getCurrentItem() {
        return viewPager.getCurrentItem();
    }

    /** The title view of the tab at position. */
    public TextView getTabTitle(int position) {
        return (TextView) ((LinearLayout) tabBar.getChildAt(position)).getChildAt(1);
    }

    /**
     * Reads the adapter's icon arrays by tab index, so each must hold an entry for every tab.
     */
    void markTab(int selected) {
        for (int i = 0; i < tabBar.getChildCount(); i++) {
            LinearLayout tab = (LinearLayout) tabBar.getChildAt(i);
            boolean on = i == selected;
            ((ImageView) tab.getChildAt(0)).setImageResource(on ? adapter.selectedIcons[i] : adapter.unselectedIcons[i]);
            ((TextView) tab.getChildAt(1)).setTextColor(on ? adapter.selectedColor : UNSELECTED_COLOR);
        }
    }
}
