/*
 * Shows a dialog that cannot be cancelled, as soon as the activity is created. The dialog tells
 * the user the parking session is finishing and offers to extend it or cancel. Either button
 * dismisses the dialog and finishes the activity, so the activity lasts only as long as the
 * dialog.
 */
package com.mividex.parking.notification;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.mividex.core.BaseActivity;
import com.mividex.core.IntentEnum;
import com.mividex.parking.R;
import com.mividex.parking.utils.ParkingConstant;

public class ParkingNotificationActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		displayAlert();
	}

	private void displayAlert() {
		// Alert Dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// for title
		TextView titleTextView = new TextView(this);
		titleTextView.setText("ParkEasy");
		titleTextView.setPadding(10, 10, 20, 20);
		titleTextView.setTextSize(24);
		titleTextView.setGravity(Gravity.CENTER);
		builder.setCustomTitle(titleTextView);

		// for message
		builder.setMessage(getString(R.string.parkingnotificationfinishing));
		// With cancelling turned off, the back key and taps outside do not close the dialog, so
		// the activity ends only through one of its two buttons.
		builder.setCancelable(false);

		builder.setPositiveButton(getString(R.string.extendparking),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent notificationIntent = new Intent(IntentEnum.ACTION_PARKING_EXTERNAL.getActionString());
						notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						// The extend screen is reached through the ACTION_PARKING_EXTERNAL action
						// with OPEN_EXTEND set to true, the same extra the notification's extend
						// action carries.
						notificationIntent.putExtra(ParkingConstant.OPEN_EXTEND, true);
						startActivity(notificationIntent);
						dialog.dismiss();
						ParkingNotificationActivity.this.finish();
					}
				}).setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						ParkingNotificationActivity.this.finish();
					}
				});
		// Create Alert using Builder
		AlertDialog alert = builder.create();
		alert.show();
	}
}
