/*
 * Robolectric tests for scanning and GATT calls on the bluetooth channel. Scanning is checked end
 * to end: bonded devices, classic discovery broadcasts and BLE scan results arrive as maps on the
 * bluetooth_scan event channel, and stopScan or a cancelled stream ends both scans. The GATT tests
 * open a session with inspectServices and give the shadowed BluetoothGatt a service and a
 * connection. They then check service listing, writes, disconnects, timeouts, and failures
 * reported from a thread other than the main one.
 */
package com.landedor.remotely.remotely;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BluetoothScanGattTest extends AppHarness {
    /**
     * Address of the BLE device that every GATT test inspects.
     */
    static final String BULB = "C0:FF:EE:00:00:01";
    /**
     * Service UUID that both the advertisement and the GATT service use, so it appears in the BLE
     * scan map and the inspected services.
     */
    static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    static final UUID WRITABLE = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFYING = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
    /**
     * Write arguments reused by the tests that write to the writable characteristic.
     */
    static final Map<String, Object> WRITE = Map.of("address", BULB, "serviceUuid", SERVICE.toString(),
            "characteristicUuid", WRITABLE.toString(), "value", new byte[] {1, 2, 3});

    BluetoothAdapter adapter;

    @Before
    public void bluetoothOn() {
        // The same three permissions as the HID tests, so calls here are never refused for
        // authorization.
        shadowOf(activity.getApplication()).grantPermissions(BluetoothHidTest.PERMISSIONS);
        adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    @Test
    public void scanSendsBondedClassicAndBleDevicesUntilStopped() {
        BluetoothDevice tv = adapter.getRemoteDevice(BluetoothHidTest.TV);
        shadowOf(tv).setName("Living Room TV");
        // The bonded TV is reported as soon as scanning starts, before any discovery result.
        shadowOf(adapter).setBondedDevices(Set.of(tv));
        // Listening first makes sure every scan event lands in scan.received.
        Events scan = listen("bluetooth_scan");

        // startScan starts classic discovery and a BLE scan together.
        assertEquals(true, call("bluetooth", "startScan", null).value);
        assertTrue(adapter.isDiscovering());
        BluetoothDevice speaker = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(speaker).setName("Speaker");
        // A classic discovery result, with its RSSI sent as a short extra.
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, speaker)
                .putExtra(BluetoothDevice.EXTRA_RSSI, (short) -61));
        idle();
        // The callback the app registered for the BLE scan, driven by hand below.
        ScanCallback le = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        byte[] advertisement = {2, 0x01, 0x06, 5, 0x09, 'B', 'u', 'l', 'b', 3, 0x03, (byte) 0xE0, (byte) 0xFF};
        // The BLE result's advertised name and service list become the name and serviceUuids of
        // the third scan map.
        le.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(adapter.getRemoteDevice(BULB),
                ScanRecord.parseFromBytes(advertisement), -70, 0));
        idle();

        // The bonded TV comes first, with transport bonded and rssi -40, though no scan measured
        // it.
        assertEquals(Map.of("id", BluetoothHidTest.TV, "name", "Living Room TV", "rssi", -40, "isBonded", true,
                "majorClass", 0, "transport", "bonded", "serviceUuids", List.of()), scan.received.get(0));
        // The classic device keeps the RSSI from its broadcast and has transport classic.
        assertEquals(Map.of("id", "00:11:22:33:44:55", "name", "Speaker", "rssi", -61, "isBonded", false,
                "majorClass", 0, "transport", "classic", "serviceUuids", List.of()), scan.received.get(1));
        assertEquals(Map.of("id", BULB, "name", "Bulb", "rssi", -70, "isBonded", false,
                "majorClass", 0, "transport", "ble", "serviceUuids", List.of(SERVICE.toString())), scan.received.get(2));

        // stopScan removes the BLE callback and cancels classic discovery.
        assertEquals(true, call("bluetooth", "stopScan", null).value);
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        assertFalse(adapter.isDiscovering());

        // Cancelling the event stream after a new startScan stops the BLE scan as well.
        call("bluetooth", "startScan", null);
        messenger.cancel(PREFIX + "bluetooth_scan", null);
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    /** The GATT client that the app opened last to the bulb. */
    private BluetoothGatt lastGatt() {
        // Each inspectServices opens a new client on the device, so the newest one is the last in
        // the list.
        List<BluetoothGatt> gatts = shadowOf(adapter.getRemoteDevice(BULB)).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }

    /** Opens a GATT session to a device with a writable (0x0A) and a read/notify (0x12) characteristic. */
    private BluetoothGatt inspectBulb(Reply[] reply) {
        // The call does not answer yet; the reply goes into the array so the caller gets it while
        // this method returns the client.
        reply[0] = call("bluetooth", "inspectServices", Map.of("address", BULB));
        BluetoothGatt gatt = lastGatt();
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITABLE, 0x0A, BluetoothGattCharacteristic.PERMISSION_WRITE));
        service.addCharacteristic(new BluetoothGattCharacteristic(NOTIFYING, 0x12, BluetoothGattCharacteristic.PERMISSION_READ));
        // The service is added before the connection, so the discovery that follows the connection
        // finds it.
        shadowOf(gatt).addDiscoverableService(service);
        // Reporting the connection lets the app go on to discover services and answer the inspect
        // call.
        shadowOf(gatt).notifyConnection(BULB);
        idle();
        return gatt;
    }

    @Test
    public void inspectServicesListsCharacteristicsAndTheirWritability() {
        Reply[] reply = new Reply[1];
        inspectBulb(reply);
        // writable is true only for the characteristic whose properties include write, and the
        // unbonded device reports isBonded false.
        assertEquals(Map.of("connected", true, "isBonded", false, "services", List.of(Map.of(
                "uuid", SERVICE.toString(), "characteristics", List.of(
                        Map.of("uuid", WRITABLE.toString(), "writable", true),
                        Map.of("uuid", NOTIFYING.toString(), "writable", false))))), reply[0].value);
    }

    @Test
    public void writeCharacteristicWritesOnTheOpenSessionUntilDisconnected() {
        BluetoothGatt gatt = inspectBulb(new Reply[1]);
        // The write goes over the session that inspectServices left open.
        assertEquals(true, call("bluetooth", "writeCharacteristic", WRITE).value);
        assertArrayEquals(new byte[] {1, 2, 3}, shadowOf(gatt).getLatestWrittenBytes());

        // disconnectGatt closes that client.
        assertEquals(true, call("bluetooth", "disconnectGatt", Map.of("address", BULB)).value);
        assertTrue(shadowOf(gatt).isClosed());
        // After the disconnect, a write finds no session and fails with GATT_NOT_CONNECTED.
        assertEquals("GATT_NOT_CONNECTED", call("bluetooth", "writeCharacteristic", WRITE).errorCode);
    }

    @Test
    public void aSecondInspectKeepsItsSessionPastTheFirstOnesTimeout() {
        // This first inspect never sees a connection.
        Reply first = call("bluetooth", "inspectServices", Map.of("address", BULB));
        // A second inspect of the same device opens a new client and completes.
        inspectBulb(new Reply[1]);
        // Eight seconds let the first inspect time out with GATT_TIMEOUT; the write still
        // succeeds, so that timeout left the second session open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertEquals("GATT_TIMEOUT", first.errorCode);
        assertEquals(true, call("bluetooth", "writeCharacteristic", WRITE).value);
    }

    @Test
    public void scanAndGattFailWhenOffSilentOrUnknown() {
        shadowOf(adapter).setEnabled(false);
        // With the adapter off, startScan fails with BT_OFF.
        assertEquals("BT_OFF", call("bluetooth", "startScan", null).errorCode);
        shadowOf(adapter).setEnabled(true);

        // A device that never connects leaves the inspect call to time out after eight seconds.
        Reply silent = call("bluetooth", "inspectServices", Map.of("address", "C0:FF:EE:00:00:02"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertEquals("GATT_TIMEOUT", silent.errorCode);

        Reply dropped = call("bluetooth", "inspectServices", Map.of("address", BULB));
        BluetoothGatt link = lastGatt();
        shadowOf(link).notifyConnection(BULB);
        // The link drops from a thread other than the main one, as binder callbacks arrive.
        onBinderThread(() -> shadowOf(link).notifyDisconnection(BULB));
        await(() -> dropped.answered);
        // The drop answers GATT_DISCONNECTED on the main thread and closes the client.
        assertEquals("GATT_DISCONNECTED", dropped.errorCode);
        assertTrue(dropped.onMainThread);
        assertTrue(shadowOf(link).isClosed());

        Reply failed = call("bluetooth", "inspectServices", Map.of("address", BULB));
        BluetoothGatt failing = lastGatt();
        // A failed service discovery reported off the main thread answers GATT_DISCOVERY_FAILED,
        // again on the main thread.
        onBinderThread(() -> shadowOf(failing).getGattCallback().onServicesDiscovered(failing, BluetoothGatt.GATT_FAILURE));
        await(() -> failed.answered);
        assertEquals("GATT_DISCOVERY_FAILED", failed.errorCode);
        assertTrue(failed.onMainThread);

        inspectBulb(new Reply[1]);
        // A characteristic UUID missing from the open session's service fails with
        // GATT_CHAR_NOT_FOUND.
        assertEquals("GATT_CHAR_NOT_FOUND", call("bluetooth", "writeCharacteristic", Map.of("address", BULB,
                "serviceUuid", SERVICE.toString(), "characteristicUuid", UUID.randomUUID().toString(),
                "value", new byte[] {1})).errorCode);
    }
}
