/*
 * Shows a platform date picker dialog whose starting date and optional bounds come from the
 * arguments bundle. The chosen date goes to a listener set through setCallBack. Arguments are
 * copied into fields as soon as setArguments runs, so they must be set before the dialog is
 * created.
 */
package nl.mividex.lib.ui.v2.profile;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

public class DatePickerDialogFragment extends DialogFragment {

    public static final String EXTRA_YEAR = "year";
    public static final String EXTRA_MONTH = "month";
    public static final String EXTRA_DAY = "day";
    public static final String EXTRA_MAX_DATE = "maxDate";
    public static final String EXTRA_MIN_DATE = "minDate";

    private int year = -1;
    private int month = -1;
    private int day;
    private long maxDate;
    private long minDate;

    /**
     * Passed straight to the DatePickerDialog; if setCallBack is never called, it stays null.
     */
    DatePickerDialog.OnDateSetListener ondateSet;

    public void setCallBack(DatePickerDialog.OnDateSetListener ondate) {
        ondateSet = ondate;
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        if (args != null) {
            year = args.getInt(EXTRA_YEAR, -1);
            month = args.getInt(EXTRA_MONTH, -1);
            day = args.getInt(EXTRA_DAY, -1);
            maxDate = args.getLong(EXTRA_MAX_DATE, -1);
            minDate = args.getLong(EXTRA_MIN_DATE, -1);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // A theme of 0 keeps the dialog's default theme on releases before Lollipop. From Lollipop
        // up, the light Material dialog theme is used.
        int theme = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            theme = android.R.style.Theme_Material_Light_Dialog;
        }
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), theme, ondateSet, year, month, day);
        DatePicker datePicker = dialog.getDatePicker();

        // The bounds are millisecond times, as DatePicker expects. A bound of -1, the default when
        // its key is absent, leaves that bound unset.
        if (minDate > -1) {
            datePicker.setMinDate(minDate);
        }

        if (maxDate > -1) {
            datePicker.setMaxDate(maxDate);
        }

        dialog.setTitle("");
        dialog.setCustomTitle(null);

        return dialog;
    }

}
