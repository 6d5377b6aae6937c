/*
 * Draws one PIN digit box whose size keeps a fixed aspect ratio and whose text cannot be edited by
 * touch or keyboard.
 */
package nl.mividex.lib.ui.v2.wallet;

import android.content.Context;
import android.os.Build;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

public class MOWalletPINEntryEditText extends EditText {

    /**
     * Fits the largest box whose height is 1.1 times its width into the offered size, and forces
     * both sizes exactly. Example: 100 wide and 200 high gives 100 by 110; 100 wide and 88 high
     * gives 110, which is over 88, so the box becomes 80 by 88. The sizes are read whatever the
     * spec modes are.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        int originalWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int originalHeight = View.MeasureSpec.getSize(heightMeasureSpec);

        int calculatedHeight = (int)Math.round(originalWidth * 1.1);

        int finalWidth, finalHeight;

        if(calculatedHeight > originalHeight){
            finalWidth = (int)Math.round(originalHeight / 1.1);
            finalHeight = originalHeight;

        }else{
            finalWidth = originalWidth ;
            finalHeight = calculatedHeight;
        }

        super.onMeasure(View.MeasureSpec.makeMeasureSpec(finalWidth , View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(finalHeight, View.MeasureSpec.EXACTLY));
    }

    public MOWalletPINEntryEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        disableEditing();
    }

    public MOWalletPINEntryEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        disableEditing();

    }

    public MOWalletPINEntryEditText(Context context) {
        super(context);
        disableEditing();
    }

    /**
     * True for null or empty text.
     */
    public boolean isEmpty() {
        return TextUtils.isEmpty(getText());
    }

    /**
     * The null input type keeps the soft keyboard from being used for this field, and the raw
     * input type is set per API level. The touch listener consumes every touch, so taps cannot
     * move the cursor or start editing.
     */
    private void disableEditing() {
        setInputType(InputType.TYPE_NULL);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setRawInputType(InputType.TYPE_CLASS_TEXT);
            setTextIsSelectable(true);
        } else {
            setRawInputType(InputType.TYPE_NULL);
            setFocusable(true);
        }

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

}
