/*
 * Keeps one GATT connection for clients bound in the same process. The steps run in a fixed order:
 * initialize() must fetch the adapter before connect(). The callback then goes from connected to
 * discoverServices, turns on notifications for the lock's notify characteristic, and sends
 * ACTION_GATT_SERVICES_DISCOVERED. mBluetoothGatt is the only shared state; lookups, writes and
 * disconnect all go through it and do nothing while it is null. Incoming notifications leave as
 * ACTION_DATA_NOTIFY broadcasts carrying the characteristic UUID and its raw bytes.
 */
package com.cws.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.UUID;

/**
 * Bluetooth LE link to the parking lock: connects over GATT, finds the lock's service, turns on
 * its state notifications and writes commands. Each step is broadcast to the bound screen.
 */
public class BluetoothLeService extends Service {
	private final static String TAG = BluetoothLeService.class.getSimpleName();

	/**
	 * Listening screens must register for and read these exact action and extra strings; renaming
	 * one silently stops delivery.
	 */
	public final static String ACTION_GATT_CONNECTED = "com.example.ti.ble.common.ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_DISCONNECTED = "com.example.ti.ble.common.ACTION_GATT_DISCONNECTED";
	public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.ti.ble.common.ACTION_GATT_SERVICES_DISCOVERED";
	public final static String ACTION_DATA_NOTIFY = "com.example.ti.ble.common.ACTION_DATA_NOTIFY";
	public final static String EXTRA_UUID = "com.example.ti.ble.common.EXTRA_UUID";
	public final static String EXTRA_DATA = "com.example.ti.ble.common.EXTRA_DATA";

	/** 车位锁的服务、写指令通道、状态通知通道 */
	public final static UUID UUID_LOCK_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	public final static UUID UUID_LOCK_WRITE = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	public final static UUID UUID_LOCK_NOTIFY = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
	/**
	 * Config descriptor of the notify characteristic. Writing ENABLE_NOTIFICATION_VALUE to it asks
	 * the lock to send updates, which setCharacteristicNotification alone does not do.
	 */
	public final static UUID UUID_CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Set by connect and cleared only by close.
	 */
	private BluetoothGatt mBluetoothGatt;
	private final IBinder mBinder = new LocalBinder();

	/**
	 * Gives the bound client this service object directly, so its calls run in the same process
	 * without IPC.
	 */
	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// The connection is released when the client unbinds, so a fresh bind must call connect
		// again.
		close();
		return super.onUnbind(intent);
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// Only newState is checked and status is ignored, so a failed connect that ends in
			// STATE_DISCONNECTED is reported like an ordinary disconnect.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				broadcastUpdate(new Intent(ACTION_GATT_CONNECTED));
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				broadcastUpdate(new Intent(ACTION_GATT_DISCONNECTED));
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status != BluetoothGatt.GATT_SUCCESS) {
				Log.w(TAG, "onServicesDiscovered received: " + status);
				return;
			}
			// Null when the lock's service or notify characteristic is absent. Notifications are
			// then skipped, but the discovered broadcast still goes out, so receivers must check
			// getGattCharacteristic for null themselves.
			BluetoothGattCharacteristic notify = getGattCharacteristic(true);
			if (notify != null) {
				gatt.setCharacteristicNotification(notify, true);
				BluetoothGattDescriptor descriptor = notify.getDescriptor(UUID_CLIENT_CONFIG);
				if (descriptor != null) {
					descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					// This is asynchronous, and Android allows one outstanding GATT operation, so
					// a characteristic write issued before it completes can return false.
					gatt.writeDescriptor(descriptor);
				}
			}
			broadcastUpdate(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			Intent intent = new Intent(ACTION_DATA_NOTIFY);
			intent.putExtra(EXTRA_UUID, characteristic.getUuid().toString());
			intent.putExtra(EXTRA_DATA, characteristic.getValue());
			broadcastUpdate(intent);
		}
	};

	private void broadcastUpdate(Intent intent) {
		// Limiting the broadcast to this app's package keeps lock data from other apps' receivers.
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	/**
	 * 初始化蓝牙适配器
	 * @return 手机支持蓝牙时为true
	 */
	public boolean initialize() {
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				return false;
			}
		}
		// Re-read on every call while the manager stays cached; false means the device has no
		// Bluetooth adapter.
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		return mBluetoothAdapter != null;
	}

	public boolean connect(String address) {
		if (mBluetoothAdapter == null || address == null) {
			return false;
		}
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		if (device == null) {
			return false;
		}
		// autoConnect false makes one direct attempt instead of waiting in the background for the
		// lock.
		mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
		return mBluetoothGatt != null;
	}

	public void disconnect(String address) {
		// Ignored unless the address matches the current connection; the connection object stays
		// allocated until close().
		if (mBluetoothGatt != null && mBluetoothGatt.getDevice().getAddress().equals(address)) {
			mBluetoothGatt.disconnect();
		}
	}

	public void close() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
	}

	/**
	 * The lock's characteristic: its state notifications when notify is true, else the command
	 * channel. Null before the services are discovered.
	 */
	public BluetoothGattCharacteristic getGattCharacteristic(boolean notify) {
		if (mBluetoothGatt == null) {
			return null;
		}
		BluetoothGattService service = mBluetoothGatt.getService(UUID_LOCK_SERVICE);
		if (service == null) {
			return null;
		}
		return service.getCharacteristic(notify ? UUID_LOCK_NOTIFY : UUID_LOCK_WRITE);
	}

	public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, String value) {
		if (mBluetoothGatt == null) {
			return false;
		}
		// Sends the string's bytes in the platform default charset, so "A1" becomes 0x41 0x31. A
		// true result only means the write was queued.
		characteristic.setValue(value.getBytes());
		return mBluetoothGatt.writeCharacteristic(characteristic);
	}
}
