/*
 * Receives beacons found by a beacon search, and a signal when scanning completes.
 */
package com.brivitra.patientengagement.bluetooth;

import java.util.List;

public interface BluetoothDeviceListener {
    void onDevicesFound(BluetoothBeaconSearch bluetoothBeaconSearch, List<BluetoothBeacon> list);

    void onScanComplete();
}
