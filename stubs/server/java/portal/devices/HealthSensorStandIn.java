/*
 * Stand-in for a Bluetooth LE health device in range of the phone (a Generic Health Sensor: a weighing scale, a
 * blood-pressure monitor), which Robolectric's Bluetooth shadows can carry but not play. It is test support, not part
 * of the app: it advertises the Generic Health Sensor service, answers the app's GATT connection with its services
 * and characteristic values, bonds when the user confirms pairing, and sends the observations a test gives it as the
 * device's bytes on its Live Health Observations characteristic.
 */
package portal.devices;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;

import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public final class HealthSensorStandIn {
    private static final String HEALTH_SENSOR_SERVICE = "1840";
    private static final String LIVE_HEALTH_OBSERVATIONS = "2B8B";

    private final Context context;
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final String name;
    private final int specialization;
    private int segmentCounter;

    /**
     * A device named [name] at [address], of the IEEE 11073 device specialization [specialization] (e.g. 4111 a
     * weighing scale), with the phone's Bluetooth on.
     */
    public HealthSensorStandIn(Context context, String address, String name, int specialization) {
        this.context = context;
        this.adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        this.device = adapter.getRemoteDevice(address);
        ((ShadowBluetoothDevice) shadowOf(device)).setName(name);
        // The system starts pairing when the app asks for a bond; bond() is the user's confirmation.
        ((ShadowBluetoothDevice) shadowOf(device)).setCreatedBond(true);
        this.name = name;
        this.specialization = specialization;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * Advertises its name, the Generic Health Sensor service and its specialization: the phone's running scans whose
     * filters match receive it, and scans started later find it.
     */
    public void advertise() {
        ByteArrayOutputStream ad = new ByteArrayOutputStream();
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        ad.write(2); ad.write(0x01); ad.write(0x06);                                 // flags: LE general discoverable
        ad.write(nameBytes.length + 1); ad.write(0x09); ad.writeBytes(nameBytes);    // complete local name
        ad.write(3); ad.write(0x03); ad.write(0x40); ad.write(0x18);                 // 16-bit service UUIDs: 0x1840
        ad.write(6); ad.write(0x16); ad.write(0x40); ad.write(0x18);                 // service data of 0x1840:
        ad.write(1); ad.write(specialization & 0xFF); ad.write(specialization >> 8); // one specialization
        ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ReflectionHelpers.ClassParameter.from(byte[].class, ad.toByteArray()));
        ScanResult result = new ScanResult(device, record, -58, System.nanoTime());
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        scanner.addScanResult(result);
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
            boolean matches = scan.scanFilters().isEmpty() || scan.scanFilters().stream().anyMatch(f -> f.matches(result));
            if (matches && scan.scanCallback() != null) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    /**
     * Answers the app's latest GATT connection: offers its services (device name and information, the Generic Health
     * Sensor's observations, features and security level) and reports the connection.
     */
    public BluetoothGatt acceptConnection() {
        List<BluetoothGatt> gatts = ((ShadowBluetoothDevice) shadowOf(device)).getBluetoothGatts();
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service("1800", readable("2A00", name.getBytes(StandardCharsets.UTF_8))));
        shadow.addDiscoverableService(service("180A",
                readable("2A29", "Northwind Devices".getBytes(StandardCharsets.UTF_8)),
                readable("2A24", "NS-200".getBytes(StandardCharsets.UTF_8)),
                readable("2A26", "1.4.2".getBytes(StandardCharsets.UTF_8))));
        BluetoothGattCharacteristic observations = new BluetoothGattCharacteristic(uuid(LIVE_HEALTH_OBSERVATIONS),
                BluetoothGattCharacteristic.PROPERTY_INDICATE, 0);
        observations.addDescriptor(new BluetoothGattDescriptor(uuid("2902"),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        shadow.addDiscoverableService(service(HEALTH_SENSOR_SERVICE, observations,
                readable("2BF3", new byte[]{0x01, (byte) 0xE1, 0x40, 0x02, 0x00}),
                readable("2BF5", new byte[]{0x01, 0x00})));
        shadow.notifyConnection(device.getAddress());
        return gatt;
    }

    /** The user confirms pairing on the device: it is bonded, as the system announces. */
    public void bond() {
        ((ShadowBluetoothDevice) shadowOf(device)).setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        ((ShadowBluetoothAdapter) shadowOf(adapter)).setBondedDevices(bonded);
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
    }

    /** The device was switched off or left the phone's range. */
    public void disconnect(BluetoothGatt gatt) {
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
    }

    /**
     * Sends one observation (its bytes from the observation class on) on the Live Health Observations
     * characteristic, in segments of at most [segmentSize] bytes, each with its segment header.
     */
    public void sendObservation(BluetoothGatt gatt, byte[] observation, int segmentSize) {
        BluetoothGattCharacteristic characteristic = gatt.getService(uuid(HEALTH_SENSOR_SERVICE))
                .getCharacteristic(uuid(LIVE_HEALTH_OBSERVATIONS));
        for (int start = 0; start < observation.length; start += segmentSize) {
            int end = Math.min(observation.length, start + segmentSize);
            byte[] segment = new byte[end - start + 1];
            segment[0] = (byte) ((segmentCounter++ & 0x3F) << 2 | (start == 0 ? 0x01 : 0) | (end == observation.length ? 0x02 : 0));
            System.arraycopy(observation, start, segment, 1, end - start);
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, segment);
        }
    }

    private static BluetoothGattService service(String shortUuid, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid(shortUuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic characteristic : characteristics) service.addCharacteristic(characteristic);
        return service;
    }

    private static BluetoothGattCharacteristic readable(String shortUuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid(shortUuid),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.setValue(value);
        return characteristic;
    }

    private static UUID uuid(String shortUuid) {
        return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
    }
}
