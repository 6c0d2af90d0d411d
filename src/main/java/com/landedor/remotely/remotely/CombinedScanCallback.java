/*
 * Converts each BLE scan result into a map with the same keys as the classic discovery path. Each
 * map is posted to the main handler and goes to MainActivity's scan sink if Dart is listening.
 * Service UUIDs are lowercased with the root locale, the advertised name takes priority over the
 * cached one, and a missing class gives 0.
 */
package com.landedor.remotely.remotely;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.ParcelUuid;

import io.flutter.plugin.common.EventChannel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import unnamed.KeyValue;
import unnamed.MapFactory;

/*
 * ScanCallback for the combined Bluetooth scan. Forwards LE scan results to Dart via the event channel.
 */
public final class CombinedScanCallback extends ScanCallback {
    /**
     * Supplies mainHandler and bluetoothScanSink, the same ones the classic receiver uses, so both
     * kinds of result reach one stream.
     */
    final MainActivity mainActivity;

    public CombinedScanCallback(MainActivity activity) {
        super();
        this.mainActivity = activity;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        BluetoothDevice device = result.getDevice();
        // Results without a device are skipped and send no event.
        if (device == null) {
            return;
        }

        List<String> serviceUuids;
        // Both a missing scan record and a record with no advertised UUIDs yield an empty list.
        List<ParcelUuid> serviceUuidList = result.getScanRecord() != null ? result.getScanRecord().getServiceUuids() : null;
        List<String> serviceUuidStrings = new ArrayList<>();
        if (serviceUuidList != null) {
            for (ParcelUuid item : serviceUuidList) {
                // A UUID advertised in upper case reaches Dart in lower case, the same form the
                // GATT inspect reply uses.
                serviceUuidStrings.add(item.getUuid().toString().toLowerCase(Locale.ROOT));
            }
            serviceUuids = serviceUuidStrings;
        } else {
            serviceUuids = Collections.emptyList();
        }

        // The name from the advertisement takes priority over the device's cached name. When
        // neither exists the name is "".
        String advertisedName = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;
        String name;
        if (advertisedName != null) {
            name = advertisedName;
        } else {
            String deviceName = device.getName();
            name = deviceName != null ? deviceName : "";
        }
        boolean isBonded = device.getBondState() == BluetoothDevice.BOND_BONDED;

        // Stays 0 when the class is null or the lookup throws, as on the classic path.
        int majorClass = 0;
        try {
            android.bluetooth.BluetoothClass bluetoothClass = device.getBluetoothClass();
            if (bluetoothClass != null) {
                majorClass = bluetoothClass.getMajorDeviceClass();
            }
        } catch (Exception e) {
        }

        String id = device.getAddress();
        // These are the same keys as classic scan results, so Dart can handle both kinds alike.
        // Only "transport" and the filled "serviceUuids" differ.
        Map<String, Object> deviceInfo = MapFactory.mapOf(
                new KeyValue("id", id),
                new KeyValue("name", name),
                new KeyValue("rssi", result.getRssi()),
                new KeyValue("isBonded", isBonded),
                new KeyValue("majorClass", majorClass),
                new KeyValue("transport", "ble"),
                new KeyValue("serviceUuids", serviceUuids)
        );
        mainActivity.mainHandler.post(() -> emitScanResult(mainActivity, deviceInfo));
    }

    /**
     * Failures are swallowed: no event or error reaches Dart, and the scan is not stopped or
     * restarted here.
     */
    @Override
    public void onScanFailed(int errorCode) {
    }

    /**
     * With no Dart listener attached, the sink is null and the result is dropped.
     */
    private static final void emitScanResult(MainActivity mainActivity, Map<String, ? extends Object> map) {
        // Read once into a local, so the check and the call see the same sink.
        EventChannel.EventSink sink = mainActivity.bluetoothScanSink;
        if (sink != null) {
            sink.success(map);
        }
    }
}
