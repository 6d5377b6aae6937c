/*
 * Turns the child views inflated from XML into pager pages. When inflation finishes it removes
 * them, then hands them back through an adapter that adds and removes the same view objects. The
 * offscreen limit equals the page count, so every page stays attached.
 */
package com.mividex.horica.info.tour;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * A ViewPager whose pages are the child views declared for it in the layout.
 */
public class StaticViewPager extends ViewPager {

    private CirclePageIndicator mIndicator;

    public StaticViewPager(Context context) {
        super(context);
    }

    public StaticViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The children are collected before removeAllViews, because afterwards the pager must hold
        // only the views its adapter adds.
        final List<View> pages = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            pages.add(getChildAt(i));
        }
        removeAllViews();
        // Math.max keeps the limit at 1 when the layout declares no pages.
        setOffscreenPageLimit(Math.max(1, pages.size()));
        setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page view itself as its key, so a match is by
                // identity.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = pages.get(position);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Removing the view on destroy lets the same instance be added again when the page
                // comes back.
                container.removeView((View) object);
            }
        });
    }

    public void setmIndicator(CirclePageIndicator mIndicator) {
        this.mIndicator = mIndicator;
    }
}
