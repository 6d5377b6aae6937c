/*
 * Time picker dialog. Callers fill it through setTimes, setSecondOpt and setOnNumberSetListener
 * before it is created, and onCreateDialog then loads the times into a NumberPicker by index. Done
 * reports the selected time string, while the optional as-soon-as-possible text reports that
 * phrase with the first time attached.
 */
package com.mividex.core.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.mividex.core.R;

import java.util.List;

/**
 * Dialog for picking one value out of a list of times.
 */
public class NumberPickerDialog extends DialogFragment implements View.OnClickListener {
    private NumberPicker hrPicker;
    /**
     * When true, the as-soon-as-possible text is shown; otherwise it stays invisible but still
     * takes its space.
     */
    private boolean isSecondOpt;
    private List<String> times;
    private OnNumberSetListener onNumberSetListener;
    private Dialog dialog;

    public void setTimes(List<String> times) {
        this.times = times;
    }

    public void setSecondOpt(boolean isSecondOpt) {
        this.isSecondOpt = isSecondOpt;
    }

    public void setOnNumberSetListener(OnNumberSetListener onNumberSetListener) {
        this.onNumberSetListener = onNumberSetListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        dialog = new Dialog(getActivity());
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(
                R.drawable.custom_rounded_corner_gray);
        dialog.setContentView(R.layout.numberpicker_dialog);

        hrPicker = (NumberPicker) dialog.findViewById(R.id.number_picker);
        dialog.findViewById(R.id.layoutTime).setVisibility(View.VISIBLE);

        final TextView txtSelect = (TextView) dialog.findViewById(R.id.textSelected);
        dialog.findViewById(R.id.txtdone).setOnClickListener(this);
        txtSelect.setVisibility(isSecondOpt ? View.VISIBLE : View.INVISIBLE);
        hrPicker.setVisibility(View.VISIBLE);
        txtSelect.setOnClickListener(this);

        // Picker values are indexes into times, displayed as the strings: three times give the
        // range 0 to 2, and value 1 maps to the second string. Wrapping is off so the wheel stops
        // at both ends. With null times the picker keeps its defaults.
        if (times != null) {
            String[] mStringArray = new String[times.size()];
            mStringArray = times.toArray(mStringArray);
            hrPicker.setMinValue(0);
            hrPicker.setMaxValue(mStringArray.length - 1);
            hrPicker.setDisplayedValues(mStringArray);
            hrPicker.setWrapSelectorWheel(false);
        }
        dialog.show();
        return dialog;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.textSelected) {
            if (times != null && times.size() > 0) {
                // An empty first entry yields the bare phrase; otherwise a first time of 12:30
                // gives the phrase followed by " - 12:30".
                if (TextUtils.isEmpty(times.get(0))) {
                    onNumberSetListener.onNumberSet(getString(R.string.deliveryassoonaspossible));
                } else {
                    onNumberSetListener.onNumberSet(getString(R.string.deliveryassoonaspossible) + " - " + times.get(
                            0));

                }
            }
            dialog.dismiss();

        } else if (v.getId() == R.id.txtdone) {
            if (onNumberSetListener != null) {
                // clearFocus ends editing in the picker's text field so that getValue reads the
                // committed value.
                hrPicker.clearFocus();
                if (times != null && times.size() > 0) {
                    // The picker index selects the entry in times, so times must not change while
                    // the dialog is open.
                    onNumberSetListener.onNumberSet(times.get(hrPicker.getValue()));
                }
                dialog.dismiss();
            }
            dialog.dismiss();
        }
    }

    /**
     * Number set listener for callback.
     */
    public interface OnNumberSetListener {
        /**
         * Set the value.
         * @param value the value to set
         */
        void onNumberSet(String value);
    }
}
