/*
 * Receives batches of scan data through onResults, and a notice when scanning starts.
 */
package com.brivitra.patientengagement.bluetooth;

import java.util.List;

public interface BluetoothResultListener {
    void onResults(List<BluetoothScanData> list);

    void onStart();
}
