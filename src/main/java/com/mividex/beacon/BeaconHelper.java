/*
 * Watches for registered beacons and turns their presence into merchant check-ins and checkouts.
 * startIBeaconMonitoring binds MOBluetoothLeService, registers the GATT broadcast receiver and
 * fetches the beacon list, which becomes one Region per UUID handed to a RegionBootstrap. Entering
 * a region starts ranging, and a ranged beacon whose UUID is on the list is either sent straight
 * to IBeaconCheckinService or, when marked secure, connected over GATT first. The secure path runs
 * on broadcasts: service discovery writes CHALLENGE, an echoed CHALLENGE triggers a characteristic
 * read, and data starting with RESPONSE starts the check-in. The fields connecting,
 * connectingBeacon and connectedBeacon carry this state between callbacks.
 */
package com.mividex.beacon;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mividex.R;
import com.mividex.app.MyOrderApplication;
import com.mividex.core.IntentEnum;
import com.mividex.core.api.dao.ApiManager;
import com.mividex.core.api.model.MOBeacon;
import com.mividex.core.api.model.MOBeaconListResponse;
import com.mividex.core.api.model.MOBeaconMerchant;
import com.mividex.core.api.model.MerchantCheckInStatus;
import com.mividex.core.app.settings.MOSettingManager;
import com.mividex.core.state.MyOrderStateChangeManager;
import com.mividex.core.utils.CoreUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import nl.mividex.lib.app.MyOrder;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.altbeacon.beacon.startup.RegionBootstrap;

public class BeaconHelper implements BootstrapNotifier {
	

	/**
	 * The library uses this to switch between foreground and background scan periods; it is
	 * rebuilt on every startIBeaconMonitoring call.
	 */
	private BackgroundPowerSaver backgroundPowerSaver;

	/**
	 * Static, so it is shared by all helper instances; it stays null until startIBeaconMonitoring
	 * runs, and configureRegion and stopIBeaconMonitoring both check for that.
	 */
	private static BeaconManager mBeaconManager ;
	
	/**
	 * Replaced each time the beacon list loads, and the previous bootstrap is disabled first.
	 */
	private RegionBootstrap regionBootstrap;

	/**
	 * True while a GATT handshake with connectingBeacon is pending. While it is true, range
	 * results, manual checkout and exit checkout are all ignored. It is reset on disconnect, on
	 * failed service discovery, on a wrong challenge echo and after any data read.
	 */
	public boolean connecting=false;
	/**
	 * Written to the beacon's characteristic; the device must echo this exact value, ignoring
	 * case, before the read step runs.
	 */
	public static final String CHALLENGE="CHAL1234";
	/**
	 * Prefix the value read back must start with for a secure beacon to be checked in.
	 */
	public static final String RESPONSE="RESP8765";
	
	/**
	 * Beacon of the current check-in; doCheckout and didExitRegion use it to build the checkout.
	 */
	public Beacon connectedBeacon;
	/**
	 * Secure beacon whose handshake is in progress; onServiceConnected retries the connection with
	 * it if the service was not bound yet.
	 */
	public Beacon connectingBeacon;
	
	/**
	 * Static, so the check-in service and the helper share the same list.
	 */
	private static List<MOBeaconMerchant> merchantBeacon=new ArrayList<MOBeaconMerchant>();
	private MOBluetoothLeService mBluetoothLeService;
	/**
	 * Keeps bindService/registerReceiver and unbindService/unregisterReceiver paired so neither
	 * happens twice.
	 */
	private boolean mServiceBound=false;
	/**
	 * Server list of registered beacons; replaced on each response and may become null, which
	 * getMyOrderBeacon tolerates.
	 */
	private List<MOBeacon> beacons=new ArrayList<MOBeacon>();
	private List<Region> regions=new ArrayList<Region>();
	public boolean isBeaconSettingsEnabled()
	{
		// Requires both the user preference "beaconConfiguration" (true when unset) and Bluetooth
		// being available; either one false stops monitoring.
		return (MOSettingManager.getInstance(MyOrderApplication.getAppContext()).getUserSharedPreference().getBoolean("beaconConfiguration", true) && isBluetoothOn());
	}
	
	
	/**
	 * When beacons are disabled this tears down instead. Otherwise it sets background scanning to
	 * 10 000 ms of scan per 40 000 ms pause, binds the GATT service once, and loads the beacon
	 * list.
	 */
	public void startIBeaconMonitoring()
	{	if(isBeaconSettingsEnabled()==false)
		{
			
			stopIBeaconMonitoring();
			return;
		}
		mBeaconManager = BeaconManager.getInstanceForApplication(MyOrderApplication.getAppContext());
		mBeaconManager.setBackgroundScanPeriod(10000l);
		mBeaconManager.setBackgroundBetweenScanPeriod(40000l);
		Intent gattServiceIntent = new Intent(MyOrderApplication.getAppContext(), MOBluetoothLeService.class);
		if(!mServiceBound)
		{
			MyOrderApplication.getAppContext().bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
			MyOrderApplication.getAppContext().registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
			mServiceBound=true;
		}
		backgroundPowerSaver = new BackgroundPowerSaver(MyOrderApplication.getAppContext());
		try {
			// Applies the new background periods to the running scanner; a RemoteException is only
			// logged.
			mBeaconManager.updateScanPeriods();
		} catch (RemoteException e) {
			com.mividex.core.api.utils.Log.e("beacon",e.getMessage());
		}
		try {
			// Adds a parser for this frame layout; its three identifier fields become getId1,
			// getId2 and getId3, which the rest of the code uses as UUID, major and minor.
			mBeaconManager.getBeaconParsers().add(new BeaconParser().
					setBeaconLayout("m:0-3=4c000215,i:4-19,i:20-21,i:22-23,p:24-24")); 
		} catch (Exception e) {
			com.mividex.core.api.utils.Log.e("error",e.getMessage());		}

		// Asynchronous, so region monitoring only begins once the server answers.
		getAvailableBeacon();
		

	}
	
	
	/**
	 * Called on each region entry; it starts ranging in that region and installs the range
	 * notifier, replacing any earlier one.
	 */
	private void configureRegion(Region region)
	{
		if(mBeaconManager!=null && isBeaconSettingsEnabled())
		{
			try {
				mBeaconManager.startRangingBeaconsInRegion(region);
				mBeaconManager.setRangeNotifier(new RangeNotifier() {
					@Override
					public void didRangeBeaconsInRegion(Collection<Beacon> beaconList, Region rangedRegion) {
						// Empty batches are skipped, and nothing happens while a secure handshake
						// is pending.
						if(beaconList.size()>0 && connecting==false)
						{
							for(Beacon b:beaconList)
							{
								
								try {
									// Ranging stops at the first beacon of a batch, so each region
									// entry yields one sighting until the next didEnterRegion.
									mBeaconManager.stopRangingBeaconsInRegion(rangedRegion);
								} catch (RemoteException e) {
									com.mividex.core.api.utils.Log.e("testing iBeacon", e.getMessage());
								}
								// Matched by UUID only; the major and minor come from the sighted
								// beacon below.
								MOBeacon beacon=getMyOrderBeacon(b);
								if(beacon!=null && connecting==false )
								{
									if(beacon.isSecure())
									{
										connectingBeacon=b;
										// connecting is only set when connect returns true; if the
										// service is not bound yet, connectingBeacon is kept for
										// onServiceConnected to retry.
										if(mBluetoothLeService!=null && mBluetoothLeService.connect(b.getBluetoothAddress()))
											connecting=true;	
									}
									else
									{
										
										// Non-secure beacons check in at once. Secure ones leave
										// connecting true, which skips the rest of the batch, but
										// several matching non-secure beacons each start a
										// check-in and the last becomes connectedBeacon.
										connectedBeacon=b;
										Intent i=new Intent(MyOrderApplication.getAppContext(),IBeaconCheckinService.class);
										
										beacon.setMajor(b.getId2().toString());
										beacon.setMinor(b.getId3().toString());
										i.putExtra(IBeaconCheckinService.PARAM_BEACON, beacon);
										MyOrderApplication.getAppContext().startService(i);
										MOSettingManager.getInstance(MyOrderApplication.getAppContext()).setConnectedBeacon(beacon);
									}
									


								}
								
							}

							
						}

					}
				});
			} catch (RemoteException e) {
				com.mividex.core.api.utils.Log.e("testing iBeacon", e.getMessage());

			}			
		}
		

		BeaconManager.setDebug(false);


	}
	
/**
 * Linear scan comparing the ranged UUID to each registered UUID, ignoring case; returns the first
 * match, or null when nothing matches or the list is null. The returned object is the list entry
 * itself, so callers setting major and minor change that entry.
 */
private MOBeacon getMyOrderBeacon(Beacon b)
{
	MOBeacon result=null;
	if(beacons!=null)
	{
		for(MOBeacon c:beacons)
		{
			if(b.getId1().toString().equalsIgnoreCase(c.getUuid()))
			{
			result=c;
			break;				
			}
		}		
	}

	
	return result;
	
}
	
	/**
	 * Stretches both background periods to 40 000 000 ms instead of stopping the bootstrap, drops
	 * any GATT link, and unbinds only if startIBeaconMonitoring bound. Nothing happens if the
	 * manager was never created.
	 */
	public void stopIBeaconMonitoring()
	{
		if(mBeaconManager!=null)
		{
			mBeaconManager.setBackgroundScanPeriod(40000000l);
			mBeaconManager.setBackgroundBetweenScanPeriod(40000000l);
			try {
				mBeaconManager.updateScanPeriods();
				if(mBluetoothLeService!=null)
					mBluetoothLeService.disconnect();

			} catch ( Exception e) {
				e.printStackTrace();
			}
			if(mServiceBound)
			{
				MyOrderApplication.getAppContext().unbindService(mServiceConnection);
				MyOrderApplication.getAppContext().unregisterReceiver(mGattUpdateReceiver);
				mServiceBound=false;
			}

		}
	}
	
	/**
	 * Manual checkout: needs no handshake pending and a current beacon. It sends the same extras
	 * as a check-in plus PARAM_CHECKOUT, and leaves connectedBeacon set.
	 */
	public void doCheckout()
	{
		
		if(connecting==false && connectedBeacon!=null)
		{

				MOBeacon beacon=getMyOrderBeacon(connectedBeacon);
				if(beacon!=null)
				{
					Intent i=new Intent(MyOrderApplication.getAppContext(),IBeaconCheckinService.class);
					beacon.setMajor(connectedBeacon.getId2().toString());
					beacon.setMinor(connectedBeacon.getId3().toString());
					i.putExtra(IBeaconCheckinService.PARAM_BEACON, beacon);
					i.putExtra(IBeaconCheckinService.PARAM_CHECKOUT, true);
					MyOrderApplication.getAppContext().startService(i);					
				}	

		}
	}
	
	
	@Override
	public void didDetermineStateForRegion(int state, Region region) {
		
		
	}

	@Override
	public void didEnterRegion(Region region) {
		// Region entry is the only point that starts ranging.
		configureRegion(region);
		
	}

	@Override
	public void didExitRegion(Region region) {
		
		// Region unique ids are the UUID strings set in getAvailableBeacon, so this matches only
		// the region of the checked-in beacon. Leaving another registered UUID's region does
		// nothing.
		if(connecting==false && connectedBeacon!=null && region!=null && !TextUtils.isEmpty(region.getUniqueId()) && region.getUniqueId().equalsIgnoreCase(connectedBeacon.getId1().toString()))
		{

				MOBeacon beacon=getMyOrderBeacon(connectedBeacon);
				if(beacon!=null)
				{
					Intent i=new Intent(MyOrderApplication.getAppContext(),IBeaconCheckinService.class);
					beacon.setMajor(connectedBeacon.getId2().toString());
					beacon.setMinor(connectedBeacon.getId3().toString());
					i.putExtra(IBeaconCheckinService.PARAM_BEACON, beacon);
					i.putExtra(IBeaconCheckinService.PARAM_CHECKOUT, true);
					MyOrderApplication.getAppContext().startService(i);					
				}				
			
		}

		
	}

	@Override
	public Context getApplicationContext() {
		return MyOrderApplication.getAppContext();
	}
	
	/**
	 * Fetches registered beacons and rebuilds regions from them. UUIDs that fail to parse are
	 * logged and skipped. An empty or null list disables the current bootstrap, and a request
	 * error only logs, keeping the current regions.
	 */
	public void getAvailableBeacon() {
		ApiManager.getInstance().getIbeaconDAO().getRegisteredIBeacon(new Response.Listener<MOBeaconListResponse>() {
			@Override
			public void onResponse(MOBeaconListResponse response) {
				beacons=response.getIbeacons();
				regions.clear();
				if(beacons!=null && beacons.size()>0)
				{
					for(MOBeacon b:beacons)
					{
						if(!TextUtils.isEmpty(b.getUuid()))
						{
							try
							{
								// Null major and minor make the region match any beacon with this
								// UUID.
								regions.add(new Region(b.getUuid(), Identifier.parse(b.getUuid()), null, null));								
							}
							catch(Exception e)
							{
								com.mividex.core.api.utils.Log.e("beacon",e.getMessage());

							}
						}
					}
					if(regionBootstrap!=null)
					{
						// Disabled before replacing, so only the new bootstrap keeps reporting to
						// this helper.
						regionBootstrap.disable();
					}
					// Creating the bootstrap starts monitoring these regions with this helper as
					// the notifier.
					regionBootstrap = new RegionBootstrap(BeaconHelper.this, regions);					
				}else
				{
					if(regionBootstrap!=null)
					{
						regionBootstrap.disable();
					}
					
				}


			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				com.mividex.core.api.utils.Log.e("starting service",error.getMessage());
			}
		}, MyOrderApplication.getAppContext());
	}
	private static void handelMessages(Context mContext, String errormessage, MOBeaconMerchant beaconMerchant)
    {
        Intent notificationIntent = new Intent(IntentEnum.ACTION_MERCHANT_DETAIL_EXTERNAL.getActionString());
        if(beaconMerchant!=null)
        {
        	notificationIntent=new Intent(Intent.ACTION_VIEW,Uri.parse("myorder://merchant/"+beaconMerchant.getId()));
        }
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(MyOrderApplication.getAppContext(),  CoreUtils.generateRandomNumber(), notificationIntent,PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationManager mNotificationManager =
                (NotificationManager) MyOrderApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);

        Notification mNotify = new Notification.Builder(mContext)
                .setContentTitle(mContext.getResources().getString(R.string.my_order_app_name))
                .setSmallIcon(R.drawable.app_notification)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setContentText(errormessage).setContentIntent(contentIntent).getNotification();


        mNotificationManager.notify(
                10,
                mNotify);
    }
	/**
	 * Runs on the IntentService worker thread. It needs a valid login and a beacon extra, looks up
	 * the merchant, then checks in or out with it.
	 */
	public static class IBeaconCheckinService extends IntentService {
		public static final String PARAM_BEACON = "beacon";
		public static final String PARAM_CHECKOUT = "checkout";

		public IBeaconCheckinService() {
			super("IBeaconCheckinService");
		}

		@Override
		protected void onHandleIntent(Intent intent) {
			final MOBeacon beacon=(MOBeacon) intent.getSerializableExtra(PARAM_BEACON);
			final boolean isCheckout = intent.getBooleanExtra(PARAM_CHECKOUT, false);

			if (MyOrder.getInstance().isValidLogin() && beacon!=null) {

				// The merchant is looked up by UUID and major; the minor is not sent.
				ApiManager
						.getInstance()
						.getIbeaconDAO()
						.getMerchantByIBeaconId(new Response.Listener<MOBeaconMerchant>() {
							@Override
							public void onResponse(MOBeaconMerchant response) {
								merchantBeacon.add(response);
								doCheckIn(beacon, response, isCheckout);
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								com.mividex.core.api.utils.Log.e("error",error.getMessage());
							}
						},this, beacon.getUuid(),
								"" + beacon.getMajor());
			}

		}
		/**
		 * Check-in notifies the user only on a new check-in. Checkout sends the request without
		 * listeners and at once clears the saved beacon and announces the state change, without
		 * waiting for the server.
		 */
		public void doCheckIn(MOBeacon beacon, final MOBeaconMerchant MOBeaconMerchant, boolean isCheckout)
		{
			if(!isCheckout)
			{
				ApiManager
				.getInstance()
				.getMerchantDAO()
				.beaconCheckin(beacon, new Response.Listener<MerchantCheckInStatus>() {
					@Override
					public void onResponse(
							MerchantCheckInStatus merchantCheckInStatus) {
						// Repeated sightings of a merchant already checked into produce no
						// notification or state event.
						if(merchantCheckInStatus.isWasAlreadyCheckedIn()==false)
						{
							handelMessages(IBeaconCheckinService.this,getResources().getString(R.string.mofshopcheckinsuccess)+" "+getResources().getString(R.string.filteratcity)+" "+MOBeaconMerchant.getName(),MOBeaconMerchant);
							MyOrderStateChangeManager.getInstance().notifyChange(MyOrderStateChangeManager.EVENT_CHECKIN_STATE_CHANGED);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						com.mividex.core.api.utils.Log.e("error",error.getMessage());					
					}
				},this);
			}else
			
			{
				
				ApiManager.getInstance().getMerchantDAO().beaconCheckout(beacon, null, null, this);
				MOSettingManager.getInstance(this).setConnectedBeacon(null);
				MyOrderStateChangeManager.getInstance().notifyChange(MyOrderStateChangeManager.EVENT_CHECKIN_STATE_CHANGED);
			}
		}
	}

	/**
	 * checkAvailability throws a RuntimeException when Bluetooth LE is unsupported; that case
	 * counts as off, just like a disabled adapter.
	 */
	public  boolean isBluetoothOn() {
		try {
			boolean available = BeaconManager.getInstanceForApplication(MyOrderApplication.getAppContext()).checkAvailability();
			if (available) {
				return true;
			} 
		} catch (RuntimeException e) {
			// Bluetooth LE is not supported on this device
		}

		return false;
	}
	
	public boolean beaconSupported()
	{
		boolean available=false;
		try {
			// Only the absence of an exception matters here, not the Bluetooth state
			BeaconManager.getInstanceForApplication(MyOrderApplication.getAppContext()).checkAvailability();
			available = true;
		} catch (RuntimeException e) {
			// Bluetooth LE is not supported on this device
		}
		return available;
		
	}

	/**
	 * Keeps the bound GATT service. A failed initialize is only logged, and a handshake requested
	 * before binding is retried here.
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			if (service instanceof MOBluetoothLeService.LocalBinder) {
				mBluetoothLeService = ((MOBluetoothLeService.LocalBinder) service).getService();
				if (!mBluetoothLeService.initialize())
					com.mividex.core.api.utils.Log.e("BH","Unable to initialize Bluetooth");
				if (connectingBeacon != null) {
					if (mBluetoothLeService.connect(connectingBeacon.getBluetoothAddress()))
						connecting = true;
				}
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// While null, secure beacons are skipped by the ranging callback.
			mBluetoothLeService = null;
		}
	};
	boolean mConnected=false;
	/**
	 * Drives the secure handshake from the GATT service broadcasts; any exception inside is logged
	 * and the broadcast dropped.
	 */
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try
			{

			final String action = intent.getAction();
			if ("com.mividex.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
				mConnected = true;
			} else if ("com.mividex.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
				// A dropped link ends the handshake, so range results are acted on again;
				// connectedBeacon is kept.
				connecting=false;
				connectingBeacon=null;
				mConnected = false;
			} else if ("com.mividex.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
				if(mBluetoothLeService!=null)
				{
					displayGattServices(mBluetoothLeService.getSupportedGattServices());
				}
			} else if ("com.mividex.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
				// Only data starting with RESPONSE checks in; anything else falls through to the
				// reset below.
				if(intent.getStringExtra("com.mividex.bluetooth.le.EXTRA_DATA")!=null && intent.getStringExtra("com.mividex.bluetooth.le.EXTRA_DATA").startsWith(RESPONSE))
				{
					
					// The link is only needed for verification, so it is closed before the
					// check-in starts.
					if(mBluetoothLeService!=null)
						mBluetoothLeService.disconnect();
					if(connectingBeacon!=null)
					{
						MOBeacon beacon=getMyOrderBeacon(connectingBeacon);
						if(beacon!=null)
						{
							Intent i=new Intent(MyOrderApplication.getAppContext(),IBeaconCheckinService.class);							
							beacon.setMajor(connectingBeacon.getId2().toString());
							beacon.setMinor(connectingBeacon.getId3().toString());
							i.putExtra(IBeaconCheckinService.PARAM_BEACON, beacon);
							MyOrderApplication.getAppContext().startService(i);	
						}
		
						// Set even when no registered beacon matches, and then the saved beacon
						// becomes null.
						connectedBeacon=connectingBeacon;
						MOSettingManager.getInstance(context).setConnectedBeacon(beacon);
					}
					
				}
				// Every data broadcast ends the handshake, whether it matched or not.
				connecting=false;
				connectingBeacon=null;
			}
			else if ("com.mividex.bluetooth.le.ACTION_RESPONSE_AVAILABLE".equals(action)) {
				// Only an echo equal to CHALLENGE, ignoring case, moves on to the read; any other
				// value, null included, abandons the handshake.
				if(mBluetoothLeService!=null && CHALLENGE.equalsIgnoreCase(intent.getStringExtra("com.mividex.bluetooth.le.EXTRA_DATA")))
					mBluetoothLeService.readMOChar();
				else
				{
					connecting=false;
					connectingBeacon=null;
				}
			}
		}
		catch(Exception e)
		{
			com.mividex.core.api.utils.Log.e("Beacon Error",e.getMessage());
		}
		}
	};

	/**
	 * Covers the five actions handled by mGattUpdateReceiver; it is registered in
	 * startIBeaconMonitoring and unregistered in stopIBeaconMonitoring.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.mividex.bluetooth.le.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.mividex.bluetooth.le.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.mividex.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.mividex.bluetooth.le.ACTION_DATA_AVAILABLE");
		intentFilter.addAction("com.mividex.bluetooth.le.ACTION_RESPONSE_AVAILABLE");
		return intentFilter;
	}
	/**
	 * Searches the discovered services for one service UUID and, inside it, one characteristic
	 * UUID; on the first match it enables notifications and writes CHALLENGE. TargetApi(18) covers
	 * the GATT classes used here.
	 */
	@TargetApi(18)
	private void displayGattServices(List<BluetoothGattService> gattServices) {
		
		if (gattServices == null)
			return;
		String uuid = null;
		boolean serviceFound=false;
		// Loops through available GATT Services.
		for (BluetoothGattService gattService : gattServices) {
			ArrayList<String> currentServiceData = new ArrayList<String>();
			uuid = gattService.getUuid().toString();


			currentServiceData.add( uuid);

			// Look for the MyOrder beacon service
			if (gattService.getUuid().toString().equalsIgnoreCase("78531600-0268-2c0b-a63b-71c9804dbbfc")) {
				List<BluetoothGattCharacteristic> gattCharacteristics =
						gattService.getCharacteristics();
				for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {

					// Send the challenge through the matching characteristic
					if("78531601-0268-2c0b-a63b-71c9804dbbfc".equalsIgnoreCase(gattCharacteristic.getUuid().toString()))
					{
						mBluetoothLeService.setCharacteristicNotification(gattCharacteristic, true);
						mBluetoothLeService.writeCharacteristic(CHALLENGE.getBytes());
						serviceFound=true;
						break;
					}
				}
				
			}
			// Stops the outer loop as soon as the challenge has been written.
			if(serviceFound)
				break;
		}
		// Without the expected service and characteristic the handshake is abandoned, so later
		// range results are acted on again.
		if(serviceFound==false)
		{
			connecting=false;
			connectingBeacon=null;
		}
	}

	

}
