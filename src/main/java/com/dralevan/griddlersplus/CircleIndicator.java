/*
 * Ties an IndicatorView to a ViewPager2. The number of dots and the first selected dot are read
 * from the pager when it is bound. After that, each page selection moves the highlighted dot.
 */
package com.dralevan.griddlersplus;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

/** The dots under a ViewPager2: one per page, the current one selected. */
public class CircleIndicator extends IndicatorView {
    /** What the indicator's attributes set. */
    public static class IndicatorConfig {
        public int itemWidth = -1, itemHeight = -1, margin = -1;
        public int primaryAnimRes, secondaryAnimRes;
        public int selectedRes, unselectedRes;
        public int orientation = -1, gravity = -1;
    }

    public CircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewPager(ViewPager2 pager) {
        RecyclerView.Adapter<?> adapter = pager.getAdapter();
        // With no adapter there are no dots. The count is read only here, so pages added to the
        // adapter later add no dots.
        setCount(adapter != null ? adapter.getItemCount() : 0, pager.getCurrentItem());
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                setCurrentIndex(position);
            }
        });
    }
}
