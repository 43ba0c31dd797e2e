/*
 * Exposes the default Bluetooth adapter, read once for each controller when it is constructed.
 */
package app.ble.adv;

import android.bluetooth.BluetoothAdapter;

/**
 * Holds the device's default Bluetooth adapter, or null on a device without Bluetooth.
 */
public class BleController {
	public BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
}
