/*
 * Stand-in for blurdialogfragment: not served. Instead of blurring what is behind the dialog it
 * dims it, the more the larger the blur radius (25, the largest, dims fully).
 */
package fr.tvbarthel.lib.blurdialogfragment;

import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.view.WindowManager;

public class SupportBlurDialogFragment extends DialogFragment {

    private static final float MAX_BLUR_RADIUS = 25;

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            dialog.getWindow().setDimAmount(Math.min(1f, getBlurRadius() / MAX_BLUR_RADIUS));
        }
    }

    protected boolean isActionBarBlurred() {
        return false;
    }

    protected float getDownScaleFactor() {
        return 4;
    }

    protected int getBlurRadius() {
        return 8;
    }
}
