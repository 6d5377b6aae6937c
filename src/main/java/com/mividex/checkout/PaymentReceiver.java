/*
 * Routes payment broadcasts. The payable-amount action starts a quick checkout with the broadcast
 * extras on whichever activity is alive. Any other action triggers the ideal status handling, in
 * the payment activity if it exists, otherwise in QuickCheckoutManager.
 */
package com.mividex.checkout;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mividex.core.IntentEnum;
import com.mividex.mofuel.FuelStationInfoActivity;
import com.mividex.parking.ParkingActivity;
import com.mividex.ui.MyOrderActivity;

import java.util.ArrayList;

import nl.mividex.lib.ui.v2.MOBaseActivityInterface;

public class PaymentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if(intent.getAction().equals(IntentEnum.ACTION_PAYABLE_AMOUNT.getActionString()))
        {
            // Without a live main activity, the main activity is launched as a new task, which a
            // receiver context needs, and this broadcast's extras are not forwarded.
            if (MyOrderActivity.getInstance() == null) {
                Intent main = new Intent(context, MyOrderActivity.class);
                main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(main);

            } else {
                MOBaseActivityInterface callback = MyOrderActivity.getInstance();
                // Priority is fuel station, then parking, then the main activity. Each call passes
                // an empty item list, the extras, and the chosen activity as both callback and
                // last argument.
                if (FuelStationInfoActivity.getInstance() != null) {
                    callback = FuelStationInfoActivity.getInstance();
                    QuickCheckoutManager.getInstance().startCheckout(new ArrayList<>(), callback, intent.getExtras(), FuelStationInfoActivity.getInstance());
                } else if(ParkingActivity.getInstance() != null) {
                    callback = ParkingActivity.getInstance();
                    QuickCheckoutManager.getInstance().startCheckout(new ArrayList<>(), callback, intent.getExtras(), ParkingActivity.getInstance());
                } else {
                    QuickCheckoutManager.getInstance().startCheckout(new ArrayList<>(), callback, intent.getExtras(), MyOrderActivity.getInstance());
                }

            }
        }
        else
        {
            // The live payment activity checks the status itself. Otherwise QuickCheckoutManager
            // handles the callback.
            if (MOPaymentActivity.getInstance() == null) {
                QuickCheckoutManager.getInstance().handleIdealCallback();
            } else {
                MOPaymentActivity.getInstance().checkIdealStatus();
            }
        }
    }


}
