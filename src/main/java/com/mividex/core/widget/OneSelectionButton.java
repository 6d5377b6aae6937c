package com.mividex.core.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;

/**
 * One button of a group of which one is chosen at a time: checking it unchecks the other
 * OneSelectionButtons beside it. A click does not change the state; the screen sets it, and the
 * checked state reaches the background and text colour selectors.
 */
public class OneSelectionButton extends MyOrderButton implements Checkable {

    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

    private boolean checked;

    public OneSelectionButton(Context context) {
        super(context);
    }

    public OneSelectionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OneSelectionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        if (this.checked != checked) {
            this.checked = checked;
            refreshDrawableState();
        }
        if (checked && getParent() instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) getParent();
            for (int i = 0; i < group.getChildCount(); i++) {
                View sibling = group.getChildAt(i);
                if (sibling != this && sibling instanceof OneSelectionButton) {
                    ((OneSelectionButton) sibling).setChecked(false);
                }
            }
        }
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (checked) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }
}
