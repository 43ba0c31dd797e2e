/*
 * Builds advertise settings from the mutable mode, power and connectable fields, and builds a
 * manufacturer payload from spec and beacon, then hands both to the platform LE advertiser.
 * callback and beacon must be set before start. stop passes the same callback, which the platform
 * uses to tell which advertisement to end.
 */
package app.beacon.model;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;

/**
 * Advertises one beacon, laid out by a BleFilterSpec, through the platform's BLE advertiser.
 * txPowerLevel and mode are the advertise settings; connectable tells whether it takes
 * connections.
 */
public class BeaconManager {
    public final Context context;
    public final BleFilterSpec spec;
    public int txPowerLevel = AdvertiseSettings.ADVERTISE_TX_POWER_HIGH;
    public int mode = AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY;
    public boolean connectable = false;
    public AdvertiseCallback callback;
    public Beacon beacon;

    public BeaconManager(Context context, BleFilterSpec spec) {
        this.context = context;
        this.spec = spec;
    }

    /**
     * Looks the advertiser up afresh on every call, through the Bluetooth system service and its
     * adapter, and gives null when either is absent.
     */
    public BluetoothLeAdvertiser advertiser() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        return adapter == null ? null : adapter.getBluetoothLeAdvertiser();
    }

    /**
     * Without an advertiser (Bluetooth off or missing) the callback hears of a failure instead.
     */
    public void start() {
        BluetoothLeAdvertiser advertiser = advertiser();
        if (advertiser == null) {
            callback.onStartFailure(AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED);
            return;
        }
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(mode)
                .setTxPowerLevel(txPowerLevel)
                .setConnectable(connectable)
                .build();
        // The payload is keyed by beacon.mfgType and holds only the bytes after the company code,
        // so layout shifts the spec offsets down by two.
        AdvertiseData data = new AdvertiseData.Builder()
                .addManufacturerData(beacon.mfgType, spec.layout(beacon))
                .build();
        advertiser.startAdvertising(settings, data, callback);
    }

    /**
     * With no advertiser there is nothing to stop, so the call does nothing.
     */
    public void stop() {
        BluetoothLeAdvertiser advertiser = advertiser();
        if (advertiser != null) {
            advertiser.stopAdvertising(callback);
        }
    }
}
