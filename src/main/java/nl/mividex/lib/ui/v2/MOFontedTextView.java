/*
 * TextView that applies the library's fonts to itself right after construction, whichever of the
 * three constructors is used, so views made in code and views from XML layouts look the same.
 */
package nl.mividex.lib.ui.v2;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import nl.mividex.lib.utils.MyOrderUtils;

public class MOFontedTextView extends TextView {

        public MOFontedTextView(Context context) {
            super(context);
            setFont();
        }

        public MOFontedTextView(Context context, AttributeSet attrs) {
            super(context, attrs);
            setFont();
        }

        public MOFontedTextView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            setFont();
        }

        private void setFont() {
            MyOrderUtils.applyFonts(this, getContext());
        }

}
