/*
 * Static helpers that build and show non-cancelable alert dialogs with a centered message. One
 * helper sets a large centered custom title and an OK button that only dismisses. Another sets an
 * optional standard title and two buttons driven by caller listeners. The third shows a message
 * with a single dismissing button. Each helper shows the dialog first and then finds the message
 * view to center it.
 */
package nl.mividex.lib.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;

public class MOCustomAlertDialog extends AlertDialog.Builder {

    /**
     * The title is a plain TextView, so a null title still leaves an empty, padded title area.
     */
    public static synchronized void show(Context context, CharSequence title, CharSequence message, CharSequence positiveButtonText) {
        MOCustomAlertDialog builder = new MOCustomAlertDialog(context);
        builder.setCancelable(false);
        TextView titleTv = new TextView(context);
        titleTv.setText(title);
        titleTv.setPadding(10, 10, 20, 20);
        titleTv.setTextSize(24);
        titleTv.setGravity(Gravity.CENTER);
        builder.setCustomTitle(titleTv);
        builder.setMessage(message);
        builder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.show();
        // The message view is looked up only after show(), because the dialog builds its views
        // when it is first shown.
        TextView msgTxt = (TextView) alert.findViewById(android.R.id.message);
        msgTxt.setGravity(Gravity.CENTER);
    }

    /**
     * The title is set only when non-empty, so null or "" gives a dialog without a title bar; the
     * passed listeners alone decide what each button does.
     */
    public static synchronized void show(Context context, CharSequence title, CharSequence message, CharSequence positiveButtonText, CharSequence negativeButtonText, DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative) {
        MOCustomAlertDialog builder = new MOCustomAlertDialog(context);
        builder.setCancelable(false);

        if (!TextUtils.isEmpty(title))
            builder.setTitle(title);

        builder.setMessage(message);
        builder.setPositiveButton(positiveButtonText, positive);
        builder.setNegativeButton(negativeButtonText, negative);

        AlertDialog alert = builder.show();
        TextView msgTxt = (TextView) alert.findViewById(android.R.id.message);
        msgTxt.setGravity(Gravity.CENTER);
    }

    /**
     * Unlike the other two helpers, this one is not synchronized and has no title.
     */
    public static void show(Context context, CharSequence message, CharSequence positiveButtonText) {
        MOCustomAlertDialog builder = new MOCustomAlertDialog(context);
        builder.setCancelable(false);
        builder.setMessage(message);
        builder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.show();
        TextView msgTxt = (TextView) alert.findViewById(android.R.id.message);
        msgTxt.setGravity(Gravity.CENTER);
    }

    public MOCustomAlertDialog(Context mContext) {
        super(mContext);
    }

    public MOCustomAlertDialog(Context mContext, int theme) {
        super(mContext, theme);
    }

}
