/*
 * Receiver that stores in shared preferences whether a car-audio or hands-free Bluetooth device is
 * connected. getCarBluetoothConnected reads that flag, which is false until first written.
 */
package com.jalvador.smartcall.receiver;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import be.mt.cherry.Global;

/**
 * Remembers whether a car kit is connected over Bluetooth; while it is, calls go over GSM.
 */
public class CarBluetoothConnectionReceiver extends BroadcastReceiver {

	private static final String PREF_CAR_BLUETOOTH_CONNECTED = "bluetooth.carConnected";

	public static boolean getCarBluetoothConnected(Context context) {
		return Global.getPrefs(context).getBoolean(PREF_CAR_BLUETOOTH_CONNECTED, false);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		BluetoothClass bluetoothClass = device.getBluetoothClass();
		// A device that reports no class leaves the flag as it was, and other device classes are
		// ignored below.
		if (bluetoothClass == null) {
			return;
		}
		int deviceClass = bluetoothClass.getDeviceClass();
		if (deviceClass == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO
				|| deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE) {
			// Any action other than ACL connected, such as a disconnect, stores false.
			boolean connected = BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction());
			// commit writes synchronously, so a read right after onReceive sees the new value.
			Global.getPrefs(context).edit().putBoolean(PREF_CAR_BLUETOOTH_CONNECTED, connected).commit();
		}
	}
}
