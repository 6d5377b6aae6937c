/*
 * A non-cancelable progress dialog without a title, drawn on a transparent window so only the
 * layout from progressbar_dialog_layout shows. Constructors can put a message into the layout or
 * hide its progress bar, and show(int) closes the dialog by itself after a delay.
 */
package nl.mividex.lib.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import nl.mividex.lib.R;

public class CustomDialog extends Dialog {

    public CustomDialog(Context context) {
        super(context);
        init(false);
    }

    public CustomDialog(Context context, String message) {
        super(context);
        init(false);

        // A null or empty message leaves the layout's own text in place.
        if (!TextUtils.isEmpty(message)) {
            ((TextView) findViewById(R.id.message)).setText(message);
        }
    }

    public CustomDialog(Context context, boolean removeProgressBar) {
        super(context);
        init(removeProgressBar);
    }

    /**
     * requestWindowFeature has to come before setContentView, because Android rejects feature
     * requests once content is set.
     */
    private void init(boolean removeProgressBar) {
        setCancelable(false);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.progressbar_dialog_layout);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        if (removeProgressBar)
            findViewById(R.id.progress_bar).setVisibility(View.GONE);
    }

    public void show() {
        super.show();
    }

    /**
     * time is in milliseconds, as postDelayed expects; the Handler binds to the calling thread's
     * looper, so call this from the UI thread.
     */
    public void show(int time) {
        super.show();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // cancel() notifies any cancel listener before the dialog is dismissed.
                CustomDialog.this.cancel();
                CustomDialog.this.dismiss();
            }
        }, time);
    }

    /**
     * This constructor and the next skip init, so their dialogs get no layout and stay cancelable.
     */
    public CustomDialog(Context context, int theme) {
        super(context, theme);
    }

    protected CustomDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }
}
