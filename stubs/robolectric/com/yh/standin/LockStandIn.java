/*
 * Stand-in for the Bluetooth parking lock (a device that cannot be had here), on Robolectric's
 * Bluetooth shadows. It answers the phone's scans under its connect name, accepts the GATT
 * connection with the lock's service (commands on fff1, state notifications on fff4), obeys the
 * commands that carry its passwords, ignores any other, and notifies its state byte after each
 * one it obeys: low nibble 5 raised, 4 lowered; high nibble the battery level, 1 to 11.
 */
package com.yh.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Looper;

import com.cws.bluetooth.BluetoothLeService;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LockStandIn {
	public static final int RAISED = 5;
	public static final int LOWERED = 4;

	public final String name;
	public final String address;
	private final String adminPassword;
	private String usePassword;
	private final int battery;
	private int state = LOWERED;
	/** Every command written to the lock, obeyed or not. */
	public final List<String> commands = new ArrayList<>();
	private final Set<BluetoothGatt> accepted = new HashSet<>();

	public LockStandIn(String name, String address, String adminPassword, String usePassword, int battery) {
		this.name = name;
		this.address = address;
		this.adminPassword = adminPassword;
		this.usePassword = usePassword;
		this.battery = battery;
	}

	public int state() {
		return state;
	}

	private BluetoothDevice device() {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		return device;
	}

	/** The lock comes in range: every scan the phone runs finds it; connections it opens are accepted. */
	public void comeInRange() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
			callback.onLeScan(device(), -60, new byte[0]);
		}
		shadowOf(Looper.getMainLooper()).idle();
		for (BluetoothGatt gatt : shadowOf(device()).getBluetoothGatts()) {
			if (accepted.add(gatt)) {
				accept(gatt);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void accept(final BluetoothGatt gatt) {
		ShadowBluetoothGatt shadow = shadowOf(gatt);
		final BluetoothGattCallback phone = shadow.getGattCallback();
		BluetoothGattService service = new BluetoothGattService(BluetoothLeService.UUID_LOCK_SERVICE,
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(BluetoothLeService.UUID_LOCK_WRITE,
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
		final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(BluetoothLeService.UUID_LOCK_NOTIFY,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		notify.addDescriptor(new BluetoothGattDescriptor(BluetoothLeService.UUID_CLIENT_CONFIG,
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(write);
		service.addCharacteristic(notify);
		shadow.addDiscoverableService(service);
		shadow.allowCharacteristicNotification(notify);
		shadow.setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
				phone.onConnectionStateChange(g, status, newState);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				phone.onServicesDiscovered(g, status);
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
				phone.onDescriptorWrite(g, d, status);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				phone.onCharacteristicWrite(g, c, status);
				if (obey(new String(c.getValue(), StandardCharsets.UTF_8))) {
					notify.setValue(new byte[] { (byte) (battery << 4 | state) });
					phone.onCharacteristicChanged(g, notify);
				}
			}
		});
		shadow.notifyConnection(address);
	}

	private boolean obey(String command) {
		commands.add(command);
		if (command.equals(adminPassword + "MA0200000") || command.equals(usePassword + "UA0200000")) {
			state = RAISED;
		} else if (command.equals(adminPassword + "MA0100000") || command.equals(usePassword + "UA0100000")) {
			state = LOWERED;
		} else if (command.startsWith(adminPassword + "MB0")) {
			usePassword = command.substring(adminPassword.length() + 3);
		} else {
			return false;
		}
		return true;
	}
}
