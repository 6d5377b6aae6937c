/*
 * Drives one logged-in user through a beacon check-in and a Bluetooth-off check-out under
 * Robolectric. The test waits for the app to start monitoring a region, then calls every
 * registered monitor and range notifier by hand with a region entry and one ranged beacon. The
 * service intent this starts is run directly. The notification and the fake server's check-in set
 * are checked, and then a Bluetooth state broadcast must empty that set.
 */
package com.mividex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.mividex.beacon.BeaconHelper;
import com.mividex.ui.MyOrderActivity;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Set;

public class BeaconTest extends AppTestBase {

    @Test
    public void beaconChecksInAndBluetoothOffChecksOut() {
        Application app = RuntimeEnvironment.getApplication();
        // Bluetooth LE is reported as present and the default adapter is switched on before the
        // app starts, so the monitoring awaited below can begin.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter.getDefaultAdapter().enable();
        server().addUser("bram@example.com", null, "Bram", "de Vries");
        MyOrderActivity home = startHome();
        logIn(home, "bram@example.com");

        BeaconManager beacons = BeaconManager.getInstanceForApplication(app);
        // Monitoring begins asynchronously after login, so the test waits for it; the first
        // monitored region is then used as the one the beacon is in.
        idleUntil("beacon monitoring", () -> !beacons.getMonitoredRegions().isEmpty());
        Region region = beacons.getMonitoredRegions().iterator().next();
        for (MonitorNotifier notifier : beacons.getMonitoringNotifiers()) {
            notifier.didEnterRegion(region);
        }
        // Services started so far are dropped, so getNextStartedService below returns the one
        // started by the ranging result and not an earlier one.
        shadowOf(app).clearStartedServices();
        // The id3 value 101 is the merchant id that the notification link and the server's
        // check-in set are expected to carry.
        Beacon beacon = new Beacon.Builder().setId1("f7826da6-4fa2-4e98-8024-bc5b71e0893e").setId2("1").setId3("101").build();
        for (RangeNotifier notifier : beacons.getRangingNotifiers()) {
            notifier.didRangeBeaconsInRegion(List.of(beacon), region);
        }
        Intent checkIn = shadowOf(app).getNextStartedService();
        // Robolectric does not run the intent service by itself; building it with the captured
        // intent and calling handleIntent carries out the check-in.
        Robolectric.buildIntentService(BeaconHelper.IBeaconCheckinService.class, checkIn).create().handleIntent();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The check-in notification is posted under id 10 and must name the merchant and open its
        // merchant link.
        idleUntil("the check-in notification", () -> shadowOf(manager).getNotification(10) != null);
        Notification notification = shadowOf(manager).getNotification(10);
        assertEquals("You are checked in at De Gouden Lepel", shadowOf(notification).getContentText());
        assertEquals("myorder://merchant/101", shadowOf(notification.contentIntent).getSavedIntent().getDataString());
        assertEquals(Set.of("101"), server().getCheckedInMerchants("bram@example.com"));

        // A STATE_OFF broadcast stands for Bluetooth being switched off; the check-out reaches the
        // server asynchronously, so the test waits for an empty set.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idleUntil("the check-out", () -> server().getCheckedInMerchants("bram@example.com").isEmpty());
    }
}
