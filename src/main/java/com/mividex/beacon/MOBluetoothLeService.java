/*
 * Connects as a GATT client to one Bluetooth LE beacon at a time and turns the GATT callbacks into
 * broadcast intents. A bound client calls initialize, then connect with a device address. A
 * successful connection starts service discovery, after which writeCharacteristic and readMOChar
 * reach the one characteristic under the fixed service, and their results come back later as
 * broadcasts. The single mBluetoothGatt and its address are shared state: connect replaces them,
 * and close and unbinding clear them.
 */
package com.mividex.beacon;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.List;
import java.util.UUID;

/**
 * GATT client for secure MyOrder beacons. It connects to one beacon at a time and reports every
 * step as a "com.mividex.bluetooth.le.*" broadcast, with values as text under EXTRA_DATA.
 */
@TargetApi(18)
public class MOBluetoothLeService extends Service {

	private static final String ACTION_GATT_CONNECTED = "com.mividex.bluetooth.le.ACTION_GATT_CONNECTED";
	private static final String ACTION_GATT_DISCONNECTED = "com.mividex.bluetooth.le.ACTION_GATT_DISCONNECTED";
	private static final String ACTION_GATT_SERVICES_DISCOVERED = "com.mividex.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
	private static final String ACTION_DATA_AVAILABLE = "com.mividex.bluetooth.le.ACTION_DATA_AVAILABLE";
	private static final String ACTION_RESPONSE_AVAILABLE = "com.mividex.bluetooth.le.ACTION_RESPONSE_AVAILABLE";
	private static final String EXTRA_DATA = "com.mividex.bluetooth.le.EXTRA_DATA";

	/**
	 * The MyOrder beacon service and the characteristic the challenge is written to and the
	 * response is read from.
	 */
	private static final UUID MO_SERVICE = UUID.fromString("78531600-0268-2c0b-a63b-71c9804dbbfc");
	private static final UUID MO_CHARACTERISTIC = UUID.fromString("78531601-0268-2c0b-a63b-71c9804dbbfc");

	/**
	 * Hands in-process clients this service instance through LocalBinder.getService.
	 */
	private final IBinder mBinder = new LocalBinder();
	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Set only after connectGatt has returned a connection and cleared together with
	 * mBluetoothGatt in close, so it always names the device of the held connection.
	 */
	private String mBluetoothDeviceAddress;
	/**
	 * Null means no connection object; every method that talks to the beacon checks this first and
	 * does nothing or returns null.
	 */
	private BluetoothGatt mBluetoothGatt;

	public class LocalBinder extends Binder {
		public MOBluetoothLeService getService() {
			return MOBluetoothLeService.this;
		}
	}

	/**
	 * Each callback maps one GATT event to a broadcast; a failed discovery or read sends nothing,
	 * so receivers see no answer rather than an error.
	 */
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				broadcastUpdate(ACTION_GATT_CONNECTED, null);
				// Discovery starts right away so the service table is filled before
				// ACTION_GATT_SERVICES_DISCOVERED; until then getMOCharacteristic finds nothing
				// and reads and writes are skipped.
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				broadcastUpdate(ACTION_GATT_DISCONNECTED, null);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED, null);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic.getValue());
			}
		}

		/**
		 * The written value is reported back, so the caller can check that the challenge went out.
		 */
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// Sent for failed writes too, but then without EXTRA_DATA.
			broadcastUpdate(ACTION_RESPONSE_AVAILABLE, status == BluetoothGatt.GATT_SUCCESS ? characteristic.getValue() : null);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// Notifications share ACTION_DATA_AVAILABLE with reads, so receivers cannot tell the
			// two apart.
			broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic.getValue());
		}
	};

	private void broadcastUpdate(String action, byte[] data) {
		Intent intent = new Intent(action);
		// A null or empty value gives an intent without EXTRA_DATA; other bytes are decoded as
		// text with the platform default charset.
		if (data != null && data.length > 0) {
			intent.putExtra(EXTRA_DATA, new String(data));
		}
		sendBroadcast(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Releases the GATT connection when clients unbind, so a later connect starts a new one.
		close();
		return super.onUnbind(intent);
	}

	/**
	 * Returns false when the device has no Bluetooth adapter.
	 */
	public boolean initialize() {
		// The manager is looked up once and cached, but the adapter is fetched again on each call.
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				return false;
			}
		}
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		return mBluetoothAdapter != null;
	}

	/**
	 * Starts connecting to the device. The result arrives as ACTION_GATT_CONNECTED or
	 * ACTION_GATT_DISCONNECTED. A known address reuses the existing connection.
	 */
	public boolean connect(String address) {
		if (mBluetoothAdapter == null || address == null) {
			return false;
		}
		// For the same address with a live connection object, that object reconnects instead of a
		// new one being made.
		if (address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
			return mBluetoothGatt.connect();
		}
		BluetoothDevice device;
		try {
			// An address that is not a valid Bluetooth address throws IllegalArgumentException,
			// which is turned into false.
			device = mBluetoothAdapter.getRemoteDevice(address);
		} catch (IllegalArgumentException e) {
			return false;
		}
		// Closes any previous connection first, so at most one GATT connection is held.
		close();
		// autoConnect false makes a direct attempt to connect now, rather than waiting for the
		// device to come into range.
		mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
		if (mBluetoothGatt == null) {
			return false;
		}
		mBluetoothDeviceAddress = address;
		return true;
	}

	public void disconnect() {
		if (mBluetoothGatt != null) {
			// Keeps the connection object, so connect with the same address can reuse it; the
			// state change arrives as ACTION_GATT_DISCONNECTED.
			mBluetoothGatt.disconnect();
		}
	}

	private void close() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
			mBluetoothDeviceAddress = null;
		}
	}

	public List<BluetoothGattService> getSupportedGattServices() {
		// The list stays empty until service discovery has finished.
		return mBluetoothGatt == null ? null : mBluetoothGatt.getServices();
	}

	public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
		if (mBluetoothGatt == null) {
			return;
		}
		mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
	}

	/**
	 * Writes the value to the MyOrder characteristic of the connected beacon.
	 */
	public void writeCharacteristic(byte[] value) {
		BluetoothGattCharacteristic characteristic = getMOCharacteristic();
		if (characteristic != null) {
			characteristic.setValue(value);
			// Returns at once; the outcome arrives in onCharacteristicWrite as
			// ACTION_RESPONSE_AVAILABLE.
			mBluetoothGatt.writeCharacteristic(characteristic);
		}
	}

	/**
	 * Reads the MyOrder characteristic; the value arrives as ACTION_DATA_AVAILABLE.
	 */
	public void readMOChar() {
		BluetoothGattCharacteristic characteristic = getMOCharacteristic();
		if (characteristic != null) {
			mBluetoothGatt.readCharacteristic(characteristic);
		}
	}

	private BluetoothGattCharacteristic getMOCharacteristic() {
		if (mBluetoothGatt == null) {
			return null;
		}
		BluetoothGattService service = mBluetoothGatt.getService(MO_SERVICE);
		// Null when not connected, before discovery, or when the beacon lacks the service or
		// characteristic; callers then do nothing.
		return service == null ? null : service.getCharacteristic(MO_CHARACTERISTIC);
	}
}
