/*
 * A WebView that nudges its scroll position on every measure pass and then takes exactly the size
 * its parent offers. Scrolling depends on whether the current height exceeds the offered height.
 */
package nl.mividex.lib.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.webkit.WebView;

import nl.mividex.lib.R;

public class CustomWebView extends WebView {


    public CustomWebView(Context context, AttributeSet attribute) {
        super(context, attribute);
        LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.simple_webview, null);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int proposedheight = MeasureSpec.getSize(heightMeasureSpec);
        int proposedWidth = MeasureSpec.getSize(widthMeasureSpec);
        int actualHeight = this.getHeight();
        // Example: current height 1000 and offered 800 scrolls down 100 px; offered 1200 scrolls
        // up 10 px.
        if (actualHeight > proposedheight) scrollBy(0, 100);
        else scrollBy(0, -10);

        // Wrapping in AT_MOST and reading the size back returns the proposed values unchanged, so
        // the measured size always equals the parent's offer.
        int hSpec = MeasureSpec.makeMeasureSpec(proposedheight,
                MeasureSpec.AT_MOST);
        int wSpec = MeasureSpec.makeMeasureSpec(proposedWidth,
                MeasureSpec.AT_MOST);

        setMeasuredDimension(MeasureSpec.getSize(wSpec), MeasureSpec.getSize(hSpec));
    }
}
