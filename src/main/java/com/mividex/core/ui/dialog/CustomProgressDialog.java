/*
 * Borderless dialog with a transparent window that shows a progress spinner, or, in its message
 * constructors, a text with a warning image instead. Most constructors go through init, which sets
 * the layout and the cancel behaviour, and show(int) adds a timed auto-close.
 */
package com.mividex.core.ui.dialog;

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

import com.mividex.core.R;

public class CustomProgressDialog extends Dialog {


	public CustomProgressDialog(Context context) {
		super(context);
		init(false, false);
	}

	public CustomProgressDialog(Context ctx, String message) {
		super(ctx);
		init(false, false);
		// Only a non-empty message swaps the spinner for the warning view; with null or empty text
		// the plain spinner stays.
		if (!TextUtils.isEmpty(message)) {
			((TextView) findViewById(R.id.message)).setText(message);
			findViewById(R.id.warnning).setVisibility(View.VISIBLE);
            findViewById(R.id.progress_bar).setVisibility(View.GONE);
		}

	}

	public CustomProgressDialog(Context ctx, String message, int resId) {
		super(ctx);
		init(false, false);
		if (!TextUtils.isEmpty(message)) {
			((TextView) findViewById(R.id.message)).setText(message);
			findViewById(R.id.progress_bar).setVisibility(View.GONE);
			findViewById(R.id.warnning).setVisibility(View.VISIBLE);
			// resId replaces the warning view's background, so it must name a drawable resource.
			findViewById(R.id.warnning).setBackgroundResource(resId);
		}
	}


	public CustomProgressDialog(Context context, boolean hideProgressBar) {
		super(context);
		init(hideProgressBar, false);
	}

	public CustomProgressDialog(Context context, boolean hideProgressBar,
			boolean cancelable) {
		super(context);
		init(hideProgressBar, cancelable);
	}

	/**
	 * The theme and cancel-listener constructors skip init, so they set no layout and keep
	 * Dialog's default title and cancel settings.
	 */
	public CustomProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	protected CustomProgressDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	private void init(boolean hideProgressBar, boolean cancelable) {
		// The no-title feature has to be requested before setContentView. The findViewById calls
		// in the constructors depend on the layout set here.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.progressbar_dialog_layout);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		if (hideProgressBar) {
			findViewById(R.id.progress_bar).setVisibility(View.GONE);
		}
		// One flag controls both back-button cancel and outside-touch cancel; false leaves the
		// dialog closable only from code.
		setCancelable(cancelable);
		setCanceledOnTouchOutside(cancelable);
	}

	/**
	 * Show the dialog and close it automatically after the given delay.
	 * @param millisecond delay in milliseconds before the dialog is closed
	 */
	public void show(int millisecond) {
		super.show();
		// The Handler binds to the calling thread's looper, so show(int) must be called on a
		// thread that has one, normally the UI thread.
		Handler mHanler = new Handler();
		mHanler.postDelayed(new Runnable() {

			@Override
			public void run() {
				// The check skips the close when the dialog was already dismissed before the delay
				// ran out. cancel also notifies any cancel listener.
				if(CustomProgressDialog.this.isShowing()){
					CustomProgressDialog.this.cancel();
					CustomProgressDialog.this.dismiss();
				}
			}
		}, millisecond);
	}

}
