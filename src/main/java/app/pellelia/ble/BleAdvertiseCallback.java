/*
 * Receives the outcome of starting a Bluetooth LE advertisement. On failure it clears the shared
 * PelleLiaUtils.beaconManager, and on success it only prints a message.
 */
package app.pellelia.ble;

import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;

import kr.co.selvano.pellelia.BleService;

public class BleAdvertiseCallback extends AdvertiseCallback {

    /**
     * The service argument is accepted but not stored.
     */
    public BleAdvertiseCallback(BleService pService) {
    }


    @Override
    public void onStartFailure(int errorCode) {
        System.out.println("BLE FAIL " + errorCode);
        // Nulling the shared static field affects every caller that reads
        // PelleLiaUtils.beaconManager afterwards.
        PelleLiaUtils.beaconManager = null;
    }

    @Override
    public void onStartSuccess(AdvertiseSettings settingsInEffect) {
        System.out.println("BLE SUCCESS");
    }


}
