/*
 * Turns system Bluetooth broadcasts into state on MainActivity and events for Dart. An adapter
 * turning on starts HID registration, and adapterOn is emitted from its completion. An adapter
 * turning off clears the HID connection fields and emits adapterOff. Discovery broadcasts become
 * maps with the same keys as LE results and are posted to the main handler for the scan sink. Bond
 * changes resolve the single pending bond that MainActivity keeps as an address and callback pair.
 * The receiver has no state of its own and reads and writes the activity's fields directly.
 */
package com.landedor.remotely.remotely;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import io.flutter.plugin.common.EventChannel;

import java.util.Collections;
import java.util.Map;

import kotlin.Unit;

import unnamed.Equality;
import unnamed.IntentExtras;
import unnamed.KeyValue;
import unnamed.MapFactory;
import unnamed.ValueCallback;

/*
 * BroadcastReceiver listening for adapter state changes, bond state changes and discovered devices.
 * Registers the HID device when the adapter turns on, completes pending bond callbacks, and forwards
 * scan results to Dart.
 */
public final class BluetoothBroadcastReceiver extends BroadcastReceiver {
    /**
     * Every branch of onReceive reads or writes fields of this activity.
     */
    final MainActivity mainActivity;

    public BluetoothBroadcastReceiver(MainActivity activity) {
        super();
        this.mainActivity = activity;
    }

    @Override
    @SuppressLint("MissingPermission")
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Intents without an action, and actions other than the three handled, are ignored.
        if (action != null) {
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED: {
                    // A missing extra reads as ERROR and matches neither case. The
                    // transitional TURNING_ON and TURNING_OFF states are ignored as well.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    switch (state) {
                        case BluetoothAdapter.STATE_ON:
                            // Register the HID device once the adapter is on.
                            mainActivity.ensureHidDeviceRegistered(registered -> emitAdapterOnState(mainActivity, (Boolean) registered));
                            return;
                        case BluetoothAdapter.STATE_OFF:
                            // Adapter off: clear the HID connection and registration state.
                            mainActivity.connectedHidDevice = null;
                            mainActivity.isHidAppRegistered = false;
                            mainActivity.emitHidStateEvent(null, "adapterOff");
                            return;
                    }
                    // Each case ends with break or return, so no action falls through into the
                    // next.
                    break;
                }
                case BluetoothDevice.ACTION_FOUND: {
                    BluetoothDevice device;
                    // From API 33 the untyped getParcelableExtra(String) is deprecated, so the
                    // device is read through the helper there.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        device = IntentExtras.getDeviceExtra(intent);
                    } else {
                        device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    }
                    if (device != null) {
                        // Classic BT scan result: collect the device properties and forward
                        // them to Dart on the main handler.
                        short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                        // Without the BLUETOOTH_CONNECT permission, getName can throw a
                        // SecurityException on newer Android. A throw or a null both become
                        // "".
                        String name;
                        try {
                            String deviceName = device.getName();
                            name = deviceName != null ? deviceName : "";
                        } catch (Exception e) {
                            name = "";
                        }
                        // Stays 0 when the class is null or the lookup throws. Dart cannot
                        // tell this apart from the MISC major class, which is also 0.
                        int majorClass = 0;
                        try {
                            android.bluetooth.BluetoothClass bluetoothClass = device.getBluetoothClass();
                            if (bluetoothClass != null) {
                                majorClass = bluetoothClass.getMajorDeviceClass();
                            }
                        } catch (Exception e) {
                        }
                        // The address is read outside any try, unlike the name and the class.
                        String id = device.getAddress();
                        // rssi is widened from short to Integer. With no EXTRA_RSSI it arrives
                        // as Short.MIN_VALUE, -32768.
                        Map<String, Object> deviceInfo = MapFactory.mapOf(
                                new KeyValue("id", id),
                                new KeyValue("name", name),
                                new KeyValue("rssi", Integer.valueOf(rssi)),
                                new KeyValue("isBonded", device.getBondState() == BluetoothDevice.BOND_BONDED),
                                new KeyValue("majorClass", majorClass),
                                new KeyValue("transport", "classic"),
                                new KeyValue("serviceUuids", Collections.emptyList())
                        );
                        // The map is built here and only the sink call is posted, so the sink is
                        // read when the task runs, and a listener cancelled in between drops the
                        // result.
                        mainActivity.mainHandler.post(() -> emitScanResult(mainActivity, deviceInfo));
                        return;
                    }
                    // An ACTION_FOUND with no device extra sends no event.
                    return;
                }
                case BluetoothDevice.ACTION_BOND_STATE_CHANGED: {
                    BluetoothDevice device;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        device = IntentExtras.getDeviceExtra(intent);
                    } else {
                        device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    }
                    // A missing bond-state extra counts as BOND_NONE, so it completes a
                    // pending bond with false.
                    int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                    // Only the device with a pending bond is acted on. BOND_BONDING and any
                    // other device's changes leave the pending address and callback untouched.
                    if (device != null && Equality.areEqual(device.getAddress(), mainActivity.pendingBondAddress)) {
                        if (bondState == BluetoothDevice.BOND_BONDED) {
                            // The callback is read, then both fields are cleared before
                            // invoke. A new bond request started from inside the callback is
                            // therefore not wiped out.
                            ValueCallback callback = mainActivity.pendingBondCallback;
                            mainActivity.pendingBondAddress = null;
                            mainActivity.pendingBondCallback = null;
                            // When no callback was stored, both fields are still cleared and
                            // handling ends at the final return.
                            if (callback != null) {
                                callback.invoke(true);
                                return;
                            }
                        } else if (bondState == BluetoothDevice.BOND_NONE) {
                            ValueCallback callback = mainActivity.pendingBondCallback;
                            mainActivity.pendingBondAddress = null;
                            mainActivity.pendingBondCallback = null;
                            if (callback != null) {
                                callback.invoke(false);
                                return;
                            }
                        }
                    }
                    return;
                }
            }
        }
    }

    /**
     * With no Dart listener attached, the sink is null and the scan result is dropped.
     */
    private static final void emitScanResult(MainActivity mainActivity, Map<String, ? extends Object> map) {
        // The sink is read once into a local, so the null check and the call use the same value.
        EventChannel.EventSink sink = mainActivity.bluetoothScanSink;
        if (sink != null) {
            sink.success(map);
        }
    }

    /**
     * The boolean is ignored, and "adapterOn" is always emitted.
     */
    private static final Unit emitAdapterOnState(MainActivity mainActivity, boolean registered) {
        // Returns Unit.INSTANCE to satisfy the function type the caller passes in.
        mainActivity.emitHidStateEvent(null, "adapterOn");
        return Unit.INSTANCE;
    }
}
