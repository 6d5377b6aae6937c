/*
 * Robolectric tests of how outside messages reach screens: a push broadcast becomes a notification
 * whose tap opens a merchant-type list, a deep link opens that list too, a push arrives after the
 * process has been recreated, and Plot notifications are filtered and opened. The tests send the
 * broadcasts the platform would send, run the main looper, and read posted notifications and
 * started intents back from the shadows. The plot helper builds a FilterableNotification the way
 * Plot hands one over, by reading it from a parcel.
 */
package com.mividex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.widget.ListView;

import com.mividex.app.MyOrderApplication;
import com.mividex.app.notification.GCMNotificationHelper;
import com.mividex.app.notification.MyNotificationFilterReceiver;
import com.mividex.core.api.model.Merchant;
import com.mividex.core.api.model.MerchantType;
import com.mividex.core.IntentEnum;
import com.mividex.core.app.settings.MOSettingManager;
import com.mividex.core.ga.lib.GCM;
import com.mividex.horica.merchant.list.MerchantTypeListFragment;
import com.mividex.ui.MyOrderActivity;

import com.plotprojects.retail.android.FilterableNotification;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

public class NotificationTest extends AppTestBase {

    @Test
    public void pushMessageAndLinkOpenTheirScreens() throws Exception {
        MyOrderActivity home = startHome();
        // The push toggle in settings is clicked first, so the message below arrives with push
        // switched on.
        home.changeFragment(new Intent(IntentEnum.ACTION_SETTINGS.getActionString()));
        shadowOf(Looper.getMainLooper()).idle();
        home.findViewById(R.id.push_setting).performClick();

        // The broadcast uses the C2DM receive action, scoped to this package, and carries a
        // message and a relative link to merchant type 2.
        home.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(home.getPackageName())
                .putExtra("message", "Nieuw: cafés bij jou in de buurt").putExtra("url", "/merchantType/2"));
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        // Push notifications are posted under GCMNotificationHelper's single NOTIFICATION_ID, so
        // the latest one is read back by that id.
        Notification notification = shadowOf(manager).getNotification(GCMNotificationHelper.NOTIFICATION_ID);
        assertEquals("Nieuw: cafés bij jou in de buurt", shadowOf(notification).getContentText());

        // Sending the content intent starts a new home activity that opens the list for merchant
        // type 2.
        notification.contentIntent.send();
        MyOrderActivity opened = nextStarted(home, MyOrderActivity.class);
        ListView cafes = opened.findViewById(R.id.merchantListView);
        // The adapter can exist before the merchants load, so the wait also requires rows beyond
        // the headers and footers.
        idleUntil("the cafés", () -> opened.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MerchantTypeListFragment
                && cafes.getAdapter() != null && cafes.getAdapter().getCount() > cafes.getHeaderViewsCount() + cafes.getFooterViewsCount());
        assertEquals("Cafés", opened.getTitle().toString());
        // Only rows between the headers and footers are merchants, and each of them must be of
        // type 2.
        for (int i = cafes.getHeaderViewsCount(); i < cafes.getAdapter().getCount() - cafes.getFooterViewsCount(); i++) {
            assertEquals(2, ((Merchant) cafes.getAdapter().getItem(i)).getType());
        }

        // A deep link naming merchant type 2 is passed on at once as the external merchant-type
        // action, with the type object attached.
        MyOrderActivity linked = Robolectric.buildActivity(MyOrderActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("myorder-nfc://merchanttype/2"))).setup().get();
        Intent link = shadowOf(linked).getNextStartedActivity();
        assertEquals(IntentEnum.ACTION_MERCHANT_TYPE_LIST_EXTERNAL.getActionString(), link.getAction());
        assertEquals("Cafés", ((MerchantType) link.getSerializableExtra("merchantTypeObject")).getName());
    }

    @Test
    public void pushReachesTheAppInANewProcess() {
        // A new install: push is off (the settings are kept for the process, across earlier tests).
        ReflectionHelpers.setStaticField(MOSettingManager.class, "self", null);
        MyOrderActivity home = startHome();
        home.changeFragment(new Intent(IntentEnum.ACTION_SETTINGS.getActionString()));
        shadowOf(Looper.getMainLooper()).idle();
        home.findViewById(R.id.push_setting).performClick();
        // Registration is not finished at the click, so the test waits until the application
        // reports push as configured.
        idleUntil("the push registration", MyOrderApplication::isPushNotificationConfigured);

        // A new process: nothing is left of the registration made in this one, and Android creates the application again.
        ReflectionHelpers.setStaticField(GCM.class, "notificationListener", null);
        // MOSettingManager is left as it is here, so the recreated application can draw only on
        // what its settings kept.
        ReflectionHelpers.setStaticField(MyOrderApplication.class, "gcm", null);
        RuntimeEnvironment.getApplication().onCreate();
        // The message is sent through the application context, with no activity involved, and must
        // still produce the notification.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .setPackage(home.getPackageName()).putExtra("message", "Je parkeersessie loopt bijna af"));
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Je parkeersessie loopt bijna af",
                shadowOf(shadowOf(manager).getNotification(GCMNotificationHelper.NOTIFICATION_ID)).getContentText());
    }

    @Test
    public void plotNotificationsOpenTheirScreen() {
        MyOrderActivity home = startHome();
        // The filter service is built and created so that filterNotifications can be called on it
        // directly.
        MyNotificationFilterReceiver filter = Robolectric.buildService(MyNotificationFilterReceiver.class).create().get();
        List<FilterableNotification> shown = filter.filterNotifications(new ArrayList<>(List.of(
                plot("Je tickets voor vanavond staan klaar", "{\"Type\":\"ticket\",\"Id\":\"106\"}"))));
        // The notification is read back from its own parcel in the order plot writes it: the
        // message string (skipped), then the data, then the Notification.
        Parcel parcel = Parcel.obtain();
        shown.get(0).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        parcel.readString();
        // The filter adds the message to the data JSON under Message and keeps Type and Id.
        assertEquals("{\"Type\":\"ticket\",\"Id\":\"106\",\"Message\":\"Je tickets voor vanavond staan klaar\"}", parcel.readString());
        Notification notification = parcel.readParcelable(Notification.class.getClassLoader());
        // A ticket notification opens the tickets action when tapped, with its Id as the merchant
        // to open.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(IntentEnum.ACTION_TICKETS.getActionString(), tap.getAction());
        assertEquals("106", tap.getStringExtra("TicMerchantIdToOpen"));

        // Opening a notification is a broadcast of its own; this data uses a lower-case type key
        // and a numeric Id, and merchant type 1 must come out as Restaurants.
        home.sendBroadcast(new Intent("com.mividex.plot.OpenNotification").setPackage(home.getPackageName())
                .putExtra("notification", plot("Honger? Bekijk de restaurants", "{\"type\":\"merchanttype\",\"Id\":1}")));
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(IntentEnum.ACTION_MERCHANT_TYPE_LIST_EXTERNAL.getActionString(), opened.getAction());
        assertEquals("Restaurants", ((MerchantType) opened.getSerializableExtra("merchantTypeObject")).getName());
    }

    /** A notification as Plot hands it over (parcelled). */
    private static FilterableNotification plot(String message, String data) {
        // Message, data JSON and a null Notification are written in the order they are read back
        // above, and the position is rewound before CREATOR reads them.
        Parcel parcel = Parcel.obtain();
        parcel.writeString(message);
        parcel.writeString(data);
        parcel.writeParcelable(null, 0);
        parcel.setDataPosition(0);
        return FilterableNotification.CREATOR.createFromParcel(parcel);
    }
}
