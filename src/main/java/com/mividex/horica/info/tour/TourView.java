/*
 * Inflates the tour layout into itself, finds its StaticViewPager and opens it at the given page.
 * Page-change listeners are passed on to that pager.
 */
package com.mividex.horica.info.tour;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.mividex.horica.R;

public class TourView extends FrameLayout {

    private StaticViewPager viewPager;

    public TourView(Context context, int page) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.tour_view, this, true);
        viewPager = (StaticViewPager) findViewById(R.id.pager);
        // The pager already has its adapter here, set in onFinishInflate during inflation, so the
        // index refers to the declared pages.
        viewPager.setCurrentItem(page);
    }

    public StaticViewPager getViewPager() {
        return viewPager;
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        // Adds rather than replaces, so each call registers one more listener.
        viewPager.addOnPageChangeListener(listener);
    }
}
