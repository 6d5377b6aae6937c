package com.mividex.core.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.mividex.core.R;

import java.util.Calendar;
import java.util.Locale;

/**
 * Dialog for picking a time of day in steps of the picker interval. The chosen time is reported
 * as "HH:mm". A time that is not allowed is replaced by the earliest allowed one while picking:
 * without past selection, times before now plus the preparation time; and always times before
 * the minimum time. With past selection, a time earlier than now means that time tomorrow.
 * The argument "displayASAP" adds an "as soon as possible" choice, reported as that text.
 */
public class CustomTimePickerDialog extends DialogFragment {

    private static final long MINUTE = 60 * 1000L;

    private OnTimeSetListener onTimeSetListener;

    private long timePickerInterval = MINUTE;

    private long preparationTime;

    private long minTime;

    private boolean pastTimeSelectionAllow;

    private NumberPicker hourPicker;

    private NumberPicker minutePicker;

    private int minuteStep = 1;

    public void setOnTimeSetListener(OnTimeSetListener onTimeSetListener) {
        this.onTimeSetListener = onTimeSetListener;
    }

    /**
     * Step between the selectable times, in milliseconds.
     */
    public void setTimePickerInterval(long timePickerInterval) {
        this.timePickerInterval = timePickerInterval;
    }

    /**
     * Time in milliseconds that must pass from now before the picked time.
     */
    public void setPreparationTime(long preparationTime) {
        this.preparationTime = preparationTime;
    }

    /**
     * Earliest time that may be picked, in epoch milliseconds.
     */
    public void setMinTimeTime(long minTime) {
        this.minTime = minTime;
    }

    public void setPastTimeSelectionAllow(boolean pastTimeSelectionAllow) {
        this.pastTimeSelectionAllow = pastTimeSelectionAllow;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        minuteStep = (int) Math.min(60, Math.max(1, timePickerInterval / MINUTE));
        int minuteCount = (59 / minuteStep) + 1;
        String[] minutes = new String[minuteCount];
        for (int i = 0; i < minuteCount; i++) {
            minutes[i] = twoDigits(i * minuteStep);
        }

        hourPicker = new NumberPicker(context);
        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(23);
        hourPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return twoDigits(value);
            }
        });
        minutePicker = new NumberPicker(context);
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(minuteCount - 1);
        minutePicker.setDisplayedValues(minutes);

        NumberPicker.OnValueChangeListener changeListener = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (toMillis(hourPicker.getValue(), minutePicker.getValue() * minuteStep) < getEarliestTime()) {
                    showTime(getEarliestTime());
                }
            }
        };
        hourPicker.setOnValueChangedListener(changeListener);
        minutePicker.setOnValueChangedListener(changeListener);
        showTime(Math.max(getEarliestTime(), System.currentTimeMillis()));

        TextView separator = new TextView(context);
        separator.setText(":");
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER);
        layout.addView(hourPicker);
        layout.addView(separator);
        layout.addView(minutePicker);

        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setView(layout)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        hourPicker.clearFocus();
                        minutePicker.clearFocus();
                        if (onTimeSetListener != null) {
                            onTimeSetListener.setTime(twoDigits(hourPicker.getValue()) + ":"
                                    + twoDigits(minutePicker.getValue() * minuteStep));
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null);
        if (getArguments() != null && getArguments().getBoolean("displayASAP")) {
            builder.setNeutralButton(R.string.deliveryassoonaspossible, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (onTimeSetListener != null) {
                        onTimeSetListener.setTime(getString(R.string.deliveryassoonaspossible));
                    }
                }
            });
        }
        return builder.create();
    }

    /**
     * Earliest allowed moment, 0 when any time may be picked.
     */
    private long getEarliestTime() {
        long earliest = pastTimeSelectionAllow ? 0 : System.currentTimeMillis() + preparationTime;
        return Math.max(earliest, minTime);
    }

    /**
     * The moment a picked time stands for: today, or tomorrow when past selection is allowed
     * and the time has already passed today.
     */
    private long toMillis(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        if (pastTimeSelectionAllow && calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        return calendar.getTimeInMillis();
    }

    /**
     * Sets the pickers to the first step at or after a moment.
     */
    private void showTime(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        if (calendar.get(Calendar.SECOND) > 0 || calendar.get(Calendar.MILLISECOND) > 0) {
            calendar.add(Calendar.MINUTE, 1);
        }
        int minute = calendar.get(Calendar.MINUTE);
        int step = (minute + minuteStep - 1) / minuteStep;
        if (step * minuteStep > 59) {
            calendar.add(Calendar.HOUR_OF_DAY, 1);
            step = 0;
        }
        hourPicker.setValue(calendar.get(Calendar.HOUR_OF_DAY));
        minutePicker.setValue(step);
    }

    private static String twoDigits(int value) {
        return String.format(Locale.US, "%02d", value);
    }

    /**
     * Receives the picked time.
     */
    public interface OnTimeSetListener {
        void setTime(String time);
    }
}
