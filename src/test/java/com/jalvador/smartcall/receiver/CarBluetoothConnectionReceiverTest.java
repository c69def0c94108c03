/*
 * Checks that CarBluetoothConnectionReceiver's stored flag follows connect and disconnect
 * broadcasts, and only for devices of the car-audio class. `send` builds a device with a given
 * class, broadcasts the action and idles the main looper, so the receiver has run before each
 * assertion.
 */
package com.jalvador.smartcall.receiver;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class CarBluetoothConnectionReceiverTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void aCarKitIsRememberedWhileConnected() {
		// Headphones connecting leave the flag unset.
		send(BluetoothDevice.ACTION_ACL_CONNECTED, BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES);
		assertFalse(CarBluetoothConnectionReceiver.getCarBluetoothConnected(app));

		send(BluetoothDevice.ACTION_ACL_CONNECTED, BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO);
		assertTrue(CarBluetoothConnectionReceiver.getCarBluetoothConnected(app));

		// The car kit disconnecting clears the flag again.
		send(BluetoothDevice.ACTION_ACL_DISCONNECTED, BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO);
		assertFalse(CarBluetoothConnectionReceiver.getCarBluetoothConnected(app));
	}

	private void send(String action, int deviceClass) {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(device).setBluetoothClass(
				ReflectionHelpers.callConstructor(BluetoothClass.class, ClassParameter.from(int.class, deviceClass)));
		app.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		// Idling delivers the broadcast to the receiver before the caller reads the flag.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
