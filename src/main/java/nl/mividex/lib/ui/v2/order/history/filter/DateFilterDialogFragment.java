package nl.mividex.lib.ui.v2.order.history.filter;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.widget.DatePicker;

import java.util.Calendar;

import nl.mividex.lib.ui.v2.order.history.MOCustomDatePickerDialog;

/**
 * Date picker dialog with an optional permanent title, an optional minimum date and a cancel
 * listener.
 */
public class DateFilterDialogFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
    private MOCustomDatePickerDialog picker;
    private String title;
    private Long minDate;
    /**
     * Passed straight into the picker in onCreateDialog, so it must be set before the dialog is
     * created.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener;
    private DialogInterface.OnCancelListener onCancelListener;

    public DateFilterDialogFragment() {
        // Required empty public constructor
    }

    public static DateFilterDialogFragment getInstance(@Nullable String title, @Nullable Long minDate, DialogInterface.OnCancelListener onCancelListener) {
        DateFilterDialogFragment dateFilterDialogFragment = new DateFilterDialogFragment();
        dateFilterDialogFragment.setTitle(title);
        dateFilterDialogFragment.setMinDate(minDate);
        dateFilterDialogFragment.setOnCancelListener(onCancelListener);

        return dateFilterDialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listeners belong to the screen that opened the picker and can't be kept in its
        // state, so a picker restored after a rotation closes instead of dropping the chosen date.
        if (savedInstanceState != null && dateSetListener == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current date as the default date, or the end of the previous month when a minimum date is set
        Calendar calendar = Calendar.getInstance();
        if (minDate != null) {
            calendar.add(Calendar.MONTH, -1);
            // Set after the month change so the new month's length is used, e.g. 30 for April.
            calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        }
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        // Create a new date picker dialog with the device default light theme and return it
        picker = new MOCustomDatePickerDialog(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT, dateSetListener, year, month, day);

        if (!TextUtils.isEmpty(title)) {
            picker.setPermanentTitle(title);
        }
        if (minDate != null) {
            // DatePicker.setMinDate takes milliseconds since the epoch.
            picker.getDatePicker().setMinDate(minDate);
        }
        picker.setOnCancelListener(onCancelListener);

        return picker;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // Forward the chosen date to the listener
        if (dateSetListener != null) {
            dateSetListener.onDateSet(view, year, month, day);
        }
    }

    /**
     * Forwards to the same listener that is also set on the picker itself.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if (onCancelListener != null) {
            onCancelListener.onCancel(dialog);
        }
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMinDate(Long minDate) {
        this.minDate = minDate;
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        this.onCancelListener = listener;
    }

    /**
     * Read only when the picker is built; setting it afterwards does not reach an open dialog.
     */
    public void setOnDateSetListener(DatePickerDialog.OnDateSetListener dateSetListener) {
        this.dateSetListener = dateSetListener;
    }
}
