/*
 * Runnable that turns on the controller's Bluetooth adapter when run, and does nothing if the
 * controller has no adapter.
 */
package app.ble.adv;

import android.bluetooth.BluetoothAdapter;

public class BluetoothEnabler implements Runnable {
	public final BleController controller;
	@Override
	public void run() {
		BluetoothAdapter adapter = controller.adapter;
		if(adapter != null)
			adapter.enable();
	}
	
	public BluetoothEnabler(BleController controller) {
		this.controller = controller;
	}

}
