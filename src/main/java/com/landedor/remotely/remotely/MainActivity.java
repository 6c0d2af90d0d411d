/*
 * Bridges a Flutter UI to native Android features through platform channels: a Wi-Fi multicast
 * lock, the consumer infrared emitter, Bluetooth (scanning, pairing, the HID Device profile, and
 * BLE GATT inspection and writes) and a few system actions such as keeping the screen on, click
 * sounds and opening links. configureFlutterEngine wires every channel, and each handler answers
 * through its MethodChannel.Result, often later from a mainHandler post once an asynchronous
 * Bluetooth callback has fired. HID use needs a fixed order: the profile proxy is obtained, the
 * SDP app is registered, the waiting callbacks are flushed, and only then can a host be bonded and
 * connected. The handlers share mutable state: the HID proxy and its registration flag, the
 * connected host, pending bond and connect callbacks keyed by address, the GATT session map and
 * the event sinks. onDestroy tears all of it down.
 */
package com.landedor.remotely.remotely;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothHidDevice;
import android.bluetooth.BluetoothHidDeviceAppQosSettings;
import android.bluetooth.BluetoothHidDeviceAppSdpSettings;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.ConsumerIrManager;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Unit;

import unnamed.BooleanFlag;
import unnamed.Equality;
import unnamed.GattWrites;
import unnamed.HidDeviceCalls;
import unnamed.HidReportCalls;
import unnamed.KeyValue;
import unnamed.LazyValue;
import unnamed.MapFactory;
import unnamed.OutcomeCallback;
import unnamed.PermissionCalls;
import unnamed.ReceiverRegistrar;
import unnamed.SynchronizedLazyValue;
import unnamed.TextChecks;
import unnamed.ValueCallback;

/**
 * Flutter calls the method-call and stream handlers on the main thread, but HID profile callbacks
 * and click playback run on executors, so any reply or event that starts there is posted back
 * through mainHandler.
 */
public final class MainActivity extends FlutterActivity {

    /**
     * Each channel name must match the name the Dart side opens exactly, or that side's calls find
     * no handler.
     */
    private final String networkChannelName = "com.landedor.remotely/network";
    private final String irChannelName = "com.landedor.remotely/ir";
    private final String bluetoothChannelName = "com.landedor.remotely/bluetooth";
    private final String bluetoothScanEventChannelName = "com.landedor.remotely/bluetooth_scan";
    private final String bluetoothHidEventChannelName = "com.landedor.remotely/bluetooth_hid_state";
    private final String systemChannelName = "com.landedor.remotely/system";

    // Request codes
    private final int bluetoothPermissionRequestCode = 7401;
    /**
     * Matched in onActivityResult to tell the discoverable prompt's result from the enable
     * prompt's, so the three request codes must stay distinct.
     */
    private final int discoverableRequestCode = 7402;
    private final int enableBluetoothRequestCode = 7403;

    /**
     * Used to return to the main thread for Result replies and sink events, and to schedule the
     * GATT, bond and HID connect timeouts with postDelayed.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Single-thread executors for HID profile callbacks and click sounds.
    private final ExecutorService hidExecutor = Executors.newSingleThreadExecutor();
    /**
     * Click synthesis and AudioTrack setup run here so the main thread is not held up, and because
     * there is a single thread, clicks play in the order they were requested.
     */
    private final ExecutorService soundExecutor = Executors.newSingleThreadExecutor();

    /**
     * Holds the requestPermissions reply until onRequestPermissionsResult answers it. Only one can
     * be held, so a second request made before the first prompt returns replaces the first.
     */
    private MethodChannel.Result pendingPermissionResult;

    // WiFi Lock
    private WifiManager.MulticastLock multicastLock;

    // Bluetooth states
    EventChannel.EventSink bluetoothScanSink;
    /**
     * Set while Dart listens on the HID state channel. While it is null, emitHidStateEvent drops
     * its payloads.
     */
    private EventChannel.EventSink bluetoothHidSink;

    /**
     * The proxy delivered to onServiceConnected and cleared in onServiceDisconnected. The HID side
     * is ready only when this is non-null and isHidAppRegistered is true.
     */
    private BluetoothHidDevice hidDeviceProfile;
    /**
     * Written from onAppStatusChanged and from registration failures, and read on the main thread
     * by the status query, report sends and the fast path of ensureHidDeviceRegistered.
     */
    boolean isHidAppRegistered = false;
    /**
     * The current HID host. It is set on STATE_CONNECTED or when a connected device is plugged in
     * at registration, and cleared by a matching disconnect, loss of the profile service or
     * disconnectHidHost.
     */
    BluetoothDevice connectedHidDevice;
    /**
     * Set together with pendingBondCallback just before createBond in connectToHidHost, and
     * cleared by that attempt's timeout or by a createBond exception.
     */
    String pendingBondAddress;
    ValueCallback pendingBondCallback;
    /**
     * Address and callback of the single HID connect in flight. onConnectionStateChanged takes
     * them when a state change arrives for this address.
     */
    private String pendingHidConnectAddress;
    private OutcomeCallback pendingHidConnectCallback;
    /**
     * Answered and cleared in onActivityResult for enableBluetoothRequestCode, or cleared straight
     * away if the enable prompt cannot be started.
     */
    private MethodChannel.Result pendingEnableBluetoothResult;
    // Callbacks waiting for the HID app registration to finish.
    // It is filled on the main thread and flushed on the HID executor, so it is used under its lock.
    private final List<ValueCallback> pendingHidRegisterCallbacks = new ArrayList<>();
    // BLE scan callback currently running.
    private ScanCallback activeScanCallback;

    // GATT connections storage
    final Map<String, BluetoothGatt> activeGattConnections = new LinkedHashMap<>();

    /**
     * Keeps the receiver registered at most once, and lets onDestroy unregister it only if it was
     * registered.
     */
    private boolean classicReceiverRegistered = false;

    private final BluetoothBroadcastReceiver bluetoothBroadcastReceiver =
            new BluetoothBroadcastReceiver(this);

    // Combined HID report descriptor: consumer/media (report 1), keyboard (report 2) and mouse (report 3)
    private static final byte[] COMBINED_HID_DESCRIPTOR = {
        (byte) 0x05, (byte) 0x0C, (byte) 0x09, (byte) 0x01, (byte) 0xA1, (byte) 0x01, (byte) 0x85, (byte) 0x01,
        (byte) 0x19, (byte) 0x00, (byte) 0x2A, (byte) 0x9C, (byte) 0x02, (byte) 0x15, (byte) 0x00, (byte) 0x26,
        (byte) 0x9C, (byte) 0x02, (byte) 0x75, (byte) 0x10, (byte) 0x95, (byte) 0x01, (byte) 0x81, (byte) 0x00,
        (byte) 0xC0, (byte) 0x05, (byte) 0x01, (byte) 0x09, (byte) 0x06, (byte) 0xA1, (byte) 0x01, (byte) 0x85,
        (byte) 0x02, (byte) 0x05, (byte) 0x07, (byte) 0x19, (byte) 0xE0, (byte) 0x29, (byte) 0xE7, (byte) 0x15,
        (byte) 0x00, (byte) 0x25, (byte) 0x01, (byte) 0x75, (byte) 0x01, (byte) 0x95, (byte) 0x08, (byte) 0x81,
        (byte) 0x02, (byte) 0x95, (byte) 0x01, (byte) 0x75, (byte) 0x08, (byte) 0x81, (byte) 0x01, (byte) 0x95,
        (byte) 0x06, (byte) 0x75, (byte) 0x08, (byte) 0x15, (byte) 0x00, (byte) 0x25, (byte) 0x65, (byte) 0x05,
        (byte) 0x07, (byte) 0x19, (byte) 0x00, (byte) 0x29, (byte) 0x65, (byte) 0x81, (byte) 0x00, (byte) 0xC0,
        (byte) 0x05, (byte) 0x01, (byte) 0x09, (byte) 0x02, (byte) 0xA1, (byte) 0x01, (byte) 0x85, (byte) 0x03,
        (byte) 0x09, (byte) 0x01, (byte) 0xA1, (byte) 0x00, (byte) 0x05, (byte) 0x09, (byte) 0x19, (byte) 0x01,
        (byte) 0x29, (byte) 0x03, (byte) 0x15, (byte) 0x00, (byte) 0x25, (byte) 0x01, (byte) 0x95, (byte) 0x03,
        (byte) 0x75, (byte) 0x01, (byte) 0x81, (byte) 0x02, (byte) 0x95, (byte) 0x01, (byte) 0x75, (byte) 0x05,
        (byte) 0x81, (byte) 0x01, (byte) 0x05, (byte) 0x01, (byte) 0x09, (byte) 0x30, (byte) 0x09, (byte) 0x31,
        (byte) 0x15, (byte) 0x81, (byte) 0x25, (byte) 0x7F, (byte) 0x75, (byte) 0x08, (byte) 0x95, (byte) 0x02,
        (byte) 0x81, (byte) 0x06, (byte) 0xC0, (byte) 0xC0
    };

    /**
     * super runs first so the engine is fully set up before the four channels are added to the
     * same messenger.
     */
    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        BinaryMessenger messenger = flutterEngine.getDartExecutor().getBinaryMessenger();

        configureNetworkChannel(messenger);
        configureIrChannel(messenger);
        configureBluetoothChannels(messenger);
        configureSystemChannel(messenger);
    }

    private void configureNetworkChannel(BinaryMessenger messenger) {
        MethodChannel channel = new MethodChannel(messenger, networkChannelName);
        // Answers true only when the lock could be taken or was already held, and false when there
        // is no WifiManager or any step throws.
        channel.setMethodCallHandler((call, result) -> {
            if (Equality.areEqual(call.method, "acquireMulticastLock")) {
                try {
                    Object wifiService = getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    // The instanceof test turns a missing or unexpected service into null, which
                    // is answered false.
                    WifiManager wifiManager = wifiService instanceof WifiManager ? (WifiManager) wifiService : null;
                    if (wifiManager != null) {
                        // Created once and kept for reuse. Because it is not reference counted, a
                        // single release undoes any number of acquires.
                        if (multicastLock == null) {
                            multicastLock = wifiManager.createMulticastLock("RemotelyDiscoveryLock");
                            multicastLock.setReferenceCounted(false);
                        }
                        // The isHeld check makes repeated acquire calls do nothing.
                        if (multicastLock != null && !multicastLock.isHeld()) {
                            multicastLock.acquire();
                        }
                        result.success(true);
                    } else {
                        result.success(false);
                    }
                } catch (Exception ignored) {
                    // Any exception, such as a SecurityException from the platform, is answered
                    // false rather than as a channel error.
                    result.success(false);
                }
            } else if (Equality.areEqual(call.method, "releaseMulticastLock")) {
                releaseLockSafely();
                result.success(true);
            } else {
                result.notImplemented();
            }
        });
    }

    /**
     * Shared by the release call and onDestroy. It leaves the lock object in place so a later
     * acquire can reuse it, and any exception is swallowed.
     */
    private void releaseLockSafely() {
        try {
            if (multicastLock != null && multicastLock.isHeld()) {
                multicastLock.release();
            }
        } catch (Exception ignored) {}
    }

    private void configureIrChannel(BinaryMessenger messenger) {
        MethodChannel channel = new MethodChannel(messenger, irChannelName);
        channel.setMethodCallHandler((call, result) -> {
            // The IR service is looked up again on every call, and a missing service becomes null
            // so that each case below can check for it.
            Object systemService = getApplicationContext().getSystemService(Context.CONSUMER_IR_SERVICE);
            ConsumerIrManager irManager = systemService instanceof ConsumerIrManager
                    ? (ConsumerIrManager) systemService
                    : null;

            switch (call.method) {
                case "hasIrEmitter":
                    try {
                        // Any exception from the manager is answered false.
                        result.success(irManager != null && irManager.hasIrEmitter());
                    } catch (Exception ignored) {
                        result.success(false);
                    }
                    break;
                case "getCarrierFrequencies":
                    // The default stays an empty list when there is no emitter or the query
                    // throws, so Dart always gets a list.
                    List<Object> ranges = java.util.Collections.emptyList();
                    try {
                        if (irManager != null && irManager.hasIrEmitter()) {
                            ConsumerIrManager.CarrierFrequencyRange[] carrierRanges = irManager.getCarrierFrequencies();
                            if (carrierRanges != null) {
                                ArrayList<Object> mapped = new ArrayList<>(carrierRanges.length);
                                for (ConsumerIrManager.CarrierFrequencyRange carrierRange : carrierRanges) {
                                    // Each range becomes a map of its min and max carrier
                                    // frequency in hertz, in the order the platform returned them.
                                    mapped.add(MapFactory.mapOf(
                                            new KeyValue("min", carrierRange.getMinFrequency()),
                                            new KeyValue("max", carrierRange.getMaxFrequency())
                                    ));
                                }
                                ranges = mapped;
                            } else {
                                ranges = new ArrayList<>();
                            }
                        }
                    } catch (Exception ignored) {}
                    result.success(ranges);
                    break;
                case "transmit":
                    if (irManager == null || !irManager.hasIrEmitter()) {
                        result.error("IR_UNAVAILABLE", "This Android device does not have a built-in infrared emitter.", null);
                        break;
                    }
                    // frequency is the carrier in hertz, and pattern holds alternating on and off
                    // durations in microseconds, the form ConsumerIrManager.transmit takes.
                    Integer frequency = call.argument("frequency");
                    List<Number> pattern = call.argument("pattern");
                    // A missing frequency, or a missing or empty pattern, is rejected before
                    // anything is sent.
                    if (frequency == null || pattern == null || pattern.isEmpty()) {
                        result.error("INVALID_ARGS", "Carrier frequency and pulse pattern are required.", null);
                        break;
                    }
                    try {
                        // Dart numbers arrive as boxed values, so they are copied into the int
                        // array transmit needs. For example, [9000, 4500, 560] becomes {9000,
                        // 4500, 560}, and intValue truncates any fractional part.
                        int[] pulses = new int[pattern.size()];
                        int index = 0;
                        for (Number value : pattern) {
                            pulses[index++] = value.intValue();
                        }
                        irManager.transmit(frequency, pulses);
                        result.success(true);
                    } catch (Exception e) {
                        // The platform exception's message is forwarded as the error message.
                        result.error("IR_TRANSMIT_FAILED", e.getMessage(), null);
                    }
                    break;
                default:
                    result.notImplemented();
                    break;
            }
        });
    }

    private void configureBluetoothChannels(BinaryMessenger messenger) {
        EventChannel scanChannel = new EventChannel(messenger, bluetoothScanEventChannelName);
        scanChannel.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink events) {
                // postScanResultToSink reads this sink for bonded devices, and the scan callback
                // and receiver are handed the activity.
                bluetoothScanSink = events;
            }

            @Override
            public void onCancel(Object arguments) {
                // Scans stop when Dart cancels, so that no results are produced with nobody
                // listening.
                stopAllBluetoothScansSafely();
                bluetoothScanSink = null;
            }
        });

        EventChannel hidChannel = new EventChannel(messenger, bluetoothHidEventChannelName);
        hidChannel.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink events) {
                bluetoothHidSink = events;
                // A new listener gets the current state at once instead of waiting for the next
                // change.
                emitCurrentHidState();
            }

            @Override
            public void onCancel(Object arguments) {
                bluetoothHidSink = null;
            }
        });

        MethodChannel methodChannel = new MethodChannel(messenger, bluetoothChannelName);
        methodChannel.setMethodCallHandler((call, result) -> {
            switch (call.method) {
                case "requestPermissions":
                    // Answers true at once when every required permission is already granted.
                    // Otherwise it asks the system and keeps the Result for
                    // onRequestPermissionsResult.
                    if (hasBluetoothPermissions()) {
                        result.success(true);
                    } else {
                        String[] permissions = requiredBluetoothPermissions();
                        if (permissions.length == 0) {
                            result.success(true);
                        } else {
                            pendingPermissionResult = result;
                            PermissionCalls.requestPermissions(this, permissions, bluetoothPermissionRequestCode);
                        }
                    }
                    break;
                case "getBluetoothStatus":
                    BluetoothAdapter adapter = getBluetoothAdapter();
                    boolean hasPerms = hasBluetoothPermissions();
                    // Falls back to Build.MODEL when permissions are missing, the adapter is
                    // absent, getName throws, or getName returns null.
                    String localName = Build.MODEL;
                    try { if (hasPerms && adapter != null) { String n = adapter.getName(); if (n != null) localName = n; } } catch (Exception ignored) {}
                    String connectedName = null;
                    try {
                        if (hasPerms && connectedHidDevice != null) {
                            connectedName = connectedHidDevice.getName();
                        }
                    } catch (Exception ignored) {}
                    // state is checked in priority order: no adapter gives "unsupported", then
                    // missing permissions give "unauthorized", then the adapter's enabled flag
                    // gives "poweredOn" or "poweredOff". For example, an adapter with permissions
                    // granted but switched off reports "poweredOff".
                    result.success(MapFactory.mapOf(
                            new KeyValue("supported", adapter != null),
                            new KeyValue("enabled", adapter != null && adapter.isEnabled()),
                            new KeyValue("hasPermissions", hasPerms),
                            new KeyValue("supportsHidDevice", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && adapter != null),
                            new KeyValue("hidRegistered", isHidAppRegistered),
                            new KeyValue("connectedHidAddress", connectedHidDevice != null ? connectedHidDevice.getAddress() : null),
                            new KeyValue("connectedHidName", connectedName),
                            new KeyValue("localDeviceName", localName),
                            new KeyValue("state", (adapter == null) ? "unsupported" : (!hasPerms ? "unauthorized" : (adapter.isEnabled() ? "poweredOn" : "poweredOff")))
                    ));
                    break;
                case "enableBluetooth":
                    requestEnableBluetooth(result);
                    break;
                case "getPairedDevices":
                    getPairedDevicesList(result);
                    break;
                case "requestDiscoverable":
                    requestDiscoverableAndRegisterHid(result);
                    break;
                case "registerHidDevice":
                    // Replies on the main thread with the registration outcome.
                    ensureHidDeviceRegistered(ok -> {
                        // The callback can run on the HID executor or directly on this thread, so
                        // the reply is always posted to the main thread.
                        mainHandler.post(() -> result.success(ok));
                        return Unit.INSTANCE;
                    });
                    break;
                case "startScan":
                    startCombinedBluetoothScan(result);
                    break;
                case "stopScan":
                    stopAllBluetoothScansSafely();
                    result.success(true);
                    break;
                case "connectHidDevice":
                    String targetAddress = call.argument("address");
                    // Blank addresses are rejected here, before getRemoteDevice would be asked to
                    // parse them.
                    if (targetAddress == null || TextChecks.isBlank(targetAddress)) {
                        result.error("INVALID_ARGS", "Bluetooth device address is required.", null);
                    } else {
                        connectToHidHost(targetAddress, result);
                    }
                    break;
                case "disconnectHidDevice":
                    // A null address disconnects whatever host is connected. The reply is true
                    // whether or not anything was disconnected.
                    disconnectHidHost(call.argument("address"));
                    result.success(true);
                    break;
                case "sendHidReport":
                    String sendAddress = call.argument("address");
                    Integer reportId = call.argument("reportId");
                    byte[] data = call.argument("data");
                    // Every argument must be present and the address non-blank. reportId picks
                    // report 1, 2 or 3 of the combined descriptor.
                    if (sendAddress == null || TextChecks.isBlank(sendAddress) || reportId == null || data == null) {
                        result.error("INVALID_ARGS", "Missing HID report arguments.", null);
                    } else {
                        sendHidReportToHost(sendAddress, reportId, data, result);
                    }
                    break;
                case "inspectServices":
                    String gattAddress = call.argument("address");
                    if (gattAddress == null || TextChecks.isBlank(gattAddress)) {
                        result.error("INVALID_ARGS", "Bluetooth device address is required.", null);
                    } else {
                        inspectGattServices(gattAddress, result);
                    }
                    break;
                case "writeCharacteristic":
                    String writeAddr = call.argument("address");
                    String writeSvc = call.argument("serviceUuid");
                    String writeChar = call.argument("characteristicUuid");
                    byte[] writeVal = call.argument("value");
                    // Only presence is checked here. The UUID strings are parsed in
                    // writeGattCharacteristic.
                    if (writeAddr == null || writeSvc == null || writeChar == null || writeVal == null) {
                        result.error("INVALID_ARGS", "Missing GATT write arguments.", null);
                    } else {
                        writeGattCharacteristic(writeAddr, writeSvc, writeChar, writeVal, result);
                    }
                    break;
                case "disconnectGatt":
                    String closeAddr = call.argument("address");
                    // Closing an address that has no session does nothing, and the reply is still
                    // true.
                    if (closeAddr != null) closeGattSafely(closeAddr);
                    result.success(true);
                    break;
                default:
                    result.notImplemented();
                    break;
            }
        });
    }

    /**
     * Needs an adapter and permissions. When Bluetooth is on, HID registration is attempted first
     * and the discoverable prompt opens once it reports, whatever the outcome; when Bluetooth is
     * off the prompt opens directly, and registration follows in onActivityResult.
     */
    @SuppressLint("MissingPermission")
    private void requestDiscoverableAndRegisterHid(MethodChannel.Result result) {
        BluetoothAdapter adapter = getBluetoothAdapter();
        if (adapter == null) {
            result.error("BT_UNSUPPORTED", "Bluetooth is not supported on this device.", null);
            return;
        }
        if (!hasBluetoothPermissions()) {
            result.error("BT_UNAUTHORIZED", "Grant Bluetooth permissions first.", null);
            return;
        }
        ensureBroadcastReceiverRegistered();
        if (adapter.isEnabled()) {
            ensureHidDeviceRegistered(success -> {
                launchDiscoverable(result);
                return Unit.INSTANCE;
            });
        } else {
            launchDiscoverable(result);
        }
    }

    /**
     * Posted to the main thread because the registration callback may arrive on the HID executor.
     * Discoverability is asked for 120 seconds. A true reply means only that the prompt was
     * launched, not that the user accepted it.
     */
    private void launchDiscoverable(MethodChannel.Result result) {
        mainHandler.post(() -> {
            try {
                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                intent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 120);
                startActivityForResult(intent, discoverableRequestCode);
                result.success(true);
            } catch (Exception e) {
                result.error("DISCOVERABLE_FAILED", e.getMessage(), null);
            }
        });
    }

    @SuppressLint("MissingPermission")
    private void requestEnableBluetooth(MethodChannel.Result result) {
        BluetoothAdapter adapter = getBluetoothAdapter();
        if (adapter == null) {
            result.success(false);
            return;
        }
        if (!hasBluetoothPermissions()) {
            result.error("BT_UNAUTHORIZED", "Grant Nearby Devices permission first.", null);
            return;
        }
        ensureBroadcastReceiverRegistered();
        if (adapter.isEnabled()) {
            ensureHidDeviceRegistered(ok -> Unit.INSTANCE);
            result.success(true);
            return;
        }
        try {
            // Stored before the prompt starts so onActivityResult can find it, and cleared if
            // starting fails so the same Result is not answered twice.
            pendingEnableBluetoothResult = result;
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), enableBluetoothRequestCode);
        } catch (Exception e) {
            pendingEnableBluetoothResult = null;
            result.error("BT_ENABLE_FAILED", e.getMessage(), null);
        }
    }

    @SuppressLint("MissingPermission")
    private void getPairedDevicesList(MethodChannel.Result result) {
        BluetoothAdapter adapter = getBluetoothAdapter();
        List<Object> output = java.util.Collections.emptyList();
        if (adapter != null && adapter.isEnabled() && hasBluetoothPermissions()) {
            try {
                Set<BluetoothDevice> bonded = adapter.getBondedDevices();
                if (bonded != null) {
                    ArrayList<Object> mapped = new ArrayList<>(bonded.size());
                    for (BluetoothDevice device : bonded) {
                        BluetoothClass bluetoothClass = device.getBluetoothClass();
                        int majorClass = bluetoothClass != null ? bluetoothClass.getMajorDeviceClass() : 0;
                        String connectedAddress = connectedHidDevice != null ? connectedHidDevice.getAddress() : null;
                        mapped.add(MapFactory.mapOf(
                                new KeyValue("id", device.getAddress()),
                                new KeyValue("name", device.getName() == null ? "" : device.getName()),
                                new KeyValue("isBonded", true),
                                new KeyValue("majorClass", majorClass),
                                new KeyValue("isConnectedHid", Equality.areEqual(connectedAddress, device.getAddress())),
                                new KeyValue("serviceUuids", java.util.Collections.emptyList())
                        ));
                    }
                    output = mapped;
                }
            } catch (Exception ignored) {}
        }
        result.success(output);
    }

    /**
     * True only if every required permission is granted. An empty permission array would also give
     * true.
     */
    private boolean hasBluetoothPermissions() {
        String[] perms = requiredBluetoothPermissions();
        for (String p : perms) {
            if (PermissionCalls.checkSelfPermission(this, p) != android.content.pm.PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    /**
     * On API 31 and later the three runtime Bluetooth permissions are needed. On older versions
     * fine location stands in for them, because scan results require it there.
     */
    private String[] requiredBluetoothPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE};
        }
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    }

    /**
     * Null when there is no BluetoothManager or it has no adapter, which every caller treats as
     * Bluetooth being unsupported.
     */
    private BluetoothAdapter getBluetoothAdapter() {
        Object svc = getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothManager bm = svc instanceof BluetoothManager ? (BluetoothManager) svc : null;
        return bm != null ? bm.getAdapter() : null;
    }

    /**
     * Listens for classic discovery results, bond state changes and adapter state changes. It
     * registers at most once until onDestroy unregisters it, and on API 33 and later registration
     * goes through ReceiverRegistrar.
     */
    private void ensureBroadcastReceiverRegistered() {
        if (classicReceiverRegistered) return;
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ReceiverRegistrar.register(this, bluetoothBroadcastReceiver, filter);
        } else {
            registerReceiver(bluetoothBroadcastReceiver, filter);
        }
        classicReceiverRegistered = true;
    }

    @SuppressLint("MissingPermission")
    private void inspectGattServices(String address, MethodChannel.Result result) {
        BluetoothAdapter adapter = getBluetoothAdapter();
        if (adapter == null || !adapter.isEnabled() || !hasBluetoothPermissions()) {
            result.error("BT_UNAVAILABLE", "Bluetooth is disabled or unauthorized.", null);
            return;
        }
        // Any earlier session for this address is closed first, so the map holds at most one open
        // session per address.
        closeGattSafely(address);

        // Run-once guard shared between the GATT callback and the timeout, so `result` is answered once.
        BooleanFlag completed = new BooleanFlag();
        BluetoothDevice targetDevice;
        // getRemoteDevice throws IllegalArgumentException on a malformed address, which is
        // answered as INVALID_ADDRESS.
        try { targetDevice = adapter.getRemoteDevice(address); } catch (Exception e) { result.error("INVALID_ADDRESS", e.getMessage(), null); return; }

        // The session this call opens. The timeout closes it only while it is still the address's
        // session, so it never closes the session of a later inspect of the same address.
        BluetoothGatt[] session = new BluetoothGatt[1];
        Runnable gattTimeout = () -> {
            // The GATT callback takes the flag on a binder thread, so both sides check and set it
            // under its lock.
            synchronized (completed) {
                if (completed.value) return;
                completed.value = true;
            }
            if (activeGattConnections.get(address) == session[0]) closeGattSafely(address);
            result.error("GATT_TIMEOUT", "Timed out inspecting Bluetooth GATT services.", null);
        };
        // The inspect fails with GATT_TIMEOUT if GattInspectCallback has not claimed the completed
        // flag within 8 seconds.
        mainHandler.postDelayed(gattTimeout, 8000);

        // autoConnect false asks for a direct connection, and TRANSPORT_LE forces the LE transport
        // even for dual-mode devices.
        BluetoothGatt gatt = session[0] = targetDevice.connectGatt(this, false,
                new GattInspectCallback(this, address, completed, gattTimeout, result, targetDevice),
                BluetoothDevice.TRANSPORT_LE);
        // writeCharacteristic depends on this entry. The session stays open until disconnectGatt,
        // a later inspect of the same address, a timeout, a disconnect or onDestroy.
        activeGattConnections.put(address, gatt);
    }

    @SuppressLint("MissingPermission")
    private void writeGattCharacteristic(String address, String serviceUuid, String characteristicUuid, byte[] value,
            MethodChannel.Result result) {
        // Works only on a session opened by inspectGattServices and still held in the map.
        // getService sees only services that have already been discovered on that session.
        BluetoothGatt gatt = activeGattConnections.get(address);
        if (gatt == null) {
            result.error("GATT_NOT_CONNECTED", "No active BLE GATT session for " + address + ".", null);
            return;
        }
        BluetoothGattService service = gatt.getService(UUID.fromString(serviceUuid));
        BluetoothGattCharacteristic characteristic = service != null
                ? service.getCharacteristic(UUID.fromString(characteristicUuid))
                : null;
        if (characteristic == null) {
            result.error("GATT_CHAR_NOT_FOUND", "Target GATT remote characteristic not found.", null);
            return;
        }
        boolean written;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Any status other than SUCCESS is reported as false.
            written = GattWrites.writeCharacteristic(gatt, characteristic, value) == BluetoothStatusCodes.SUCCESS;
        } else {
            // Before API 33 the value is first stored on the characteristic object and then
            // written. On both paths a true result means the write was started, not that the
            // peripheral acknowledged it.
            characteristic.setValue(value);
            written = gatt.writeCharacteristic(characteristic);
        }
        result.success(written);
    }

    @SuppressLint("MissingPermission")
    private void sendHidReportToHost(String address, int reportId, byte[] data, MethodChannel.Result result) {
        BluetoothHidDevice hid = hidDeviceProfile;
        BluetoothDevice host = connectedHidDevice;
        // Replies false unless the proxy exists, the app is registered and there is a connected
        // host.
        if (hid == null || !isHidAppRegistered || host == null) { result.success(false); return; }
        String hostAddress = host.getAddress();
        // The address is compared without regard to case, so a request for "aa:bb:cc:dd:ee:ff"
        // still reaches a host reported as "AA:BB:CC:DD:EE:FF".
        if (hostAddress == null ? address != null : !hostAddress.equalsIgnoreCase(address)) { result.success(false); return; }
        // The boolean from sendReport is forwarded as is, and any exception becomes false.
        try { result.success(hid.sendReport(host, reportId, data)); } catch (Exception e) { result.success(false); }
    }

    @SuppressLint("MissingPermission")
    private void startCombinedBluetoothScan(MethodChannel.Result result) {
        BluetoothAdapter adapter = getBluetoothAdapter();
        if (adapter == null) { result.error("BT_UNSUPPORTED", "Bluetooth hardware is not available on this device.", null); return; }
        if (!hasBluetoothPermissions()) { result.error("BT_UNAUTHORIZED", "Bluetooth permissions are required to scan.", null); return; }
        if (!adapter.isEnabled()) { result.error("BT_OFF", "Bluetooth is currently turned off.", null); return; }

        // Earlier scans are stopped first so only one LE callback is ever active, because
        // activeScanCallback can track just one.
        stopAllBluetoothScansSafely();
        ensureBroadcastReceiverRegistered();
        // Registration is started without waiting, so the HID side can be ready by the time a host
        // is chosen.
        ensureHidDeviceRegistered(ok -> Unit.INSTANCE);

        try {
            Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
            if (bondedDevices != null) {
                for (BluetoothDevice device : bondedDevices) {
                    String id = device.getAddress();
                    String name = device.getName() != null ? device.getName() : "";
                    BluetoothClass bc = device.getBluetoothClass();
                    int majorClass = bc != null ? bc.getMajorDeviceClass() : 0;
                    Map bonded = MapFactory.mapOf(
                            new KeyValue("id", id),
                            new KeyValue("name", name),
                            new KeyValue("rssi", -40),
                            new KeyValue("isBonded", true),
                            new KeyValue("majorClass", majorClass),
                            new KeyValue("transport", "bonded"),
                            new KeyValue("serviceUuids", java.util.Collections.emptyList())
                    );
                    // Posted so that each entry reaches the sink on the main thread after this
                    // handler has returned.
                    mainHandler.post(() -> postScanResultToSink(bonded));
                }
            }
        } catch (Exception ignored) {}

        // Any discovery already running is cancelled and then restarted, and failures are ignored.
        try { if (adapter.isDiscovering()) adapter.cancelDiscovery(); adapter.startDiscovery(); } catch (Exception ignored) {}

        BluetoothLeScanner leScanner = adapter.getBluetoothLeScanner();
        if (leScanner != null) {
            CombinedScanCallback callback = new CombinedScanCallback(this);
            activeScanCallback = callback;
            // Low-latency mode with no filters reports every advertising device as quickly as the
            // scanner allows.
            ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            // If startScan throws, the field is cleared so that stopAllBluetoothScansSafely does
            // not try to stop a scan that never started.
            try { leScanner.startScan(null, settings, callback); } catch (Exception ignored) { activeScanCallback = null; }
        }
        // The reply is true even if discovery or the LE scan failed silently above.
        result.success(true);
    }

    @SuppressLint("MissingPermission")
    private void stopAllBluetoothScansSafely() {
        // Stop the active BLE scan callback and any classic discovery.
        ScanCallback cb = activeScanCallback;
        // The field is cleared before stopping, so a second call does nothing for LE. Without
        // permissions neither scan is touched.
        activeScanCallback = null;
        try {
            if (hasBluetoothPermissions()) {
                BluetoothAdapter adapter = getBluetoothAdapter();
                if (cb != null && adapter != null) {
                    BluetoothLeScanner leScanner = adapter.getBluetoothLeScanner();
                    if (leScanner != null) leScanner.stopScan(cb);
                }
                if (adapter != null && adapter.isDiscovering()) adapter.cancelDiscovery();
            }
        } catch (Exception ignored) {}
    }

    private void postScanResultToSink(Map map) {
        // Results are dropped while no Dart listener is attached.
        if (bluetoothScanSink != null) bluetoothScanSink.success(map);
    }

    /**
     * Obtains the HID Device profile proxy and registers the combined SDP record.
     *
     * @param onRegistered invoked with true once the HID app is registered, false otherwise
     */
    @SuppressLint("MissingPermission")
    final void ensureHidDeviceRegistered(ValueCallback onRegistered) {
        // The HID Device profile API exists only from API 28, so older versions report false at
        // once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            onRegistered.invoke(false);
            return;
        }
        BluetoothAdapter adapter = getBluetoothAdapter();
        if (adapter == null || !adapter.isEnabled() || !hasBluetoothPermissions()) {
            onRegistered.invoke(false);
            return;
        }
        // Fast path: once the proxy and registration are both in place, later callers are answered
        // true synchronously on the calling thread.
        if (hidDeviceProfile != null && isHidAppRegistered) {
            onRegistered.invoke(true);
            return;
        }

        // Queue the callback so concurrent registration requests all receive the result.
        synchronized (pendingHidRegisterCallbacks) {
            pendingHidRegisterCallbacks.add(onRegistered);

            // Only initiate getProfileProxy once; subsequent calls just queue their callback above.
            if (pendingHidRegisterCallbacks.size() > 1) return;
        }

        BluetoothProfile.ServiceListener serviceListener = new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                // Other profiles delivered to this listener are ignored.
                if (profile != BluetoothProfile.HID_DEVICE) return;
                BluetoothHidDevice hid = (BluetoothHidDevice) proxy;
                hidDeviceProfile = hid;
                // The registration outcome is not known here. It arrives later in
                // onAppStatusChanged, which flushes the queued callbacks.
                registerHidSdpApp(hid);
            }

            @Override
            public void onServiceDisconnected(int profile) {
                // Losing the profile service resets all HID state and tells Dart it is
                // disconnected.
                if (profile == BluetoothProfile.HID_DEVICE) {
                    hidDeviceProfile = null;
                    isHidAppRegistered = false;
                    connectedHidDevice = null;
                    emitCurrentHidState();
                }
            }
        };

        // getProfileProxy returns false when it cannot bind at all. In that case no listener call
        // will follow, so the queued callbacks are failed here.
        if (!adapter.getProfileProxy(getApplicationContext(), serviceListener, BluetoothProfile.HID_DEVICE)) {
            // getProfileProxy failed immediately.
            flushHidRegisterCallbacks(false);
        }
    }

    /**
     * Builds SDP settings from the combined descriptor and QoS settings, then registers the app
     * with the callback below. hidExecutor is passed along with it, which is why replies to Dart
     * from these callbacks go through mainHandler.
     */
    @SuppressLint("MissingPermission")
    private void registerHidSdpApp(BluetoothHidDevice hid) {
        BluetoothHidDeviceAppSdpSettings sdp = HidDeviceCalls.createSdpSettings(COMBINED_HID_DESCRIPTOR);
        BluetoothHidDeviceAppQosSettings qos = HidReportCalls.createQosSettings();

        BluetoothHidDevice.Callback bluetoothHidCallback = new BluetoothHidDevice.Callback() {
            @Override
            public void onAppStatusChanged(BluetoothDevice pluggedDevice, boolean registered) {
                // The flag is set before the flush, so an ensureHidDeviceRegistered call made from
                // a flushed callback takes the fast path instead of queueing again.
                isHidAppRegistered = registered;
                flushHidRegisterCallbacks(registered);
                if (!registered) {
                    return;
                }
                try {
                    // A host that is already connected when registration completes is adopted as
                    // the current host.
                    if (pluggedDevice != null && hid.getConnectionState(pluggedDevice) == BluetoothProfile.STATE_CONNECTED) {
                        connectedHidDevice = pluggedDevice;
                        emitCurrentHidState();
                    }
                } catch (Exception ignored) {}
            }

            @Override
            public void onConnectionStateChanged(BluetoothDevice device, int state) {
                switch (state) {
                    case BluetoothProfile.STATE_CONNECTED:
                        connectedHidDevice = device;
                        emitCurrentHidState();
                        // A connect waiting on this address succeeds. The pending fields are
                        // cleared before the callback runs so it cannot be taken twice.
                        if (device != null && Equality.areEqual(device.getAddress(), pendingHidConnectAddress)) {
                            OutcomeCallback cb = pendingHidConnectCallback;
                            pendingHidConnectAddress = null;
                            pendingHidConnectCallback = null;
                            if (cb != null) cb.invoke(true, null);
                        }
                        break;
                    case BluetoothProfile.STATE_DISCONNECTED:
                        // Only a disconnect of the current host clears it, but the state is
                        // emitted either way.
                        if (device != null && connectedHidDevice != null && Equality.areEqual(connectedHidDevice.getAddress(), device.getAddress())) {
                            connectedHidDevice = null;
                        }
                        emitCurrentHidState();
                        // A connect waiting on this address fails with a message telling the user
                        // to pair from the host's own settings.
                        if (device != null && Equality.areEqual(device.getAddress(), pendingHidConnectAddress)) {
                            OutcomeCallback cb = pendingHidConnectCallback;
                            pendingHidConnectAddress = null;
                            pendingHidConnectCallback = null;
                            if (cb != null) cb.invoke(false, "TV declined or closed the Bluetooth HID connection. Pair from TV Settings > Bluetooth / Remotes & Accessories.");
                        }
                        break;
                    case BluetoothProfile.STATE_CONNECTING:
                        // Connecting is reported for the device without changing
                        // connectedHidDevice.
                        emitHidStateEvent(device, "connecting");
                        break;
                }
            }

            // Answers a host's GET_REPORT with an all-zero report sized for the requested ID. For
            // example, ID 2 gets 8 zero bytes, and any ID other than 1, 2 or 3 gets the default 2
            // bytes.
            @Override
            public void onGetReport(BluetoothDevice device, byte type, byte id, int bufferSize) {
                if (device != null) {
                    try {
                        // Reply buffer sized to the requested report
                        byte[] data = new byte[2];
                        switch (id) {
                            case 1: data = new byte[2]; break; // Consumer: 16-bit usage
                            case 2: data = new byte[8]; break; // Keyboard: modifiers, reserved, 6 keys
                            case 3: data = new byte[3]; break; // Mouse: buttons, X, Y
                        }
                        HidReportCalls.replyReport(hid, device, type, id, data);
                    } catch (Exception ignored) {}
                }
            }

            // The host's SET_REPORT data is ignored and only acknowledged.
            @Override
            public void onSetReport(BluetoothDevice device, byte type, byte id, byte[] data) {
                if (device != null) {
                    try {
                        HidReportCalls.acknowledgeSetReport(hid, device);
                    } catch (Exception ignored) {}
                }
            }
        };

        try {
            // If registerApp returns false or throws, the queued callbacks are failed now, because
            // onAppStatusChanged will not deliver an outcome.
            if (!HidDeviceCalls.registerApp(hid, sdp, qos, hidExecutor, bluetoothHidCallback)) {
                isHidAppRegistered = false;
                flushHidRegisterCallbacks(false);
            }
        } catch (Exception e) {
            isHidAppRegistered = false;
            flushHidRegisterCallbacks(false);
        }
    }

    @SuppressLint("MissingPermission")
    private void connectToHidHost(String address, MethodChannel.Result result) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            result.error("HID_UNSUPPORTED", "Bluetooth HID Remote requires Android 9 or higher.", null);
            return;
        }
        BluetoothAdapter adapter = getBluetoothAdapter();
        if (adapter == null || !adapter.isEnabled() || !hasBluetoothPermissions()) {
            result.error("BT_UNAVAILABLE", "Bluetooth is turned off or lacks permission.", null);
            return;
        }
        // Scans are stopped before pairing or connecting.
        stopAllBluetoothScansSafely();
        ensureBroadcastReceiverRegistered();
        BluetoothDevice host;
        try { host = adapter.getRemoteDevice(address); } catch (Exception e) { result.error("INVALID_ADDRESS", e.getMessage(), null); return; }
        // The callback may run on the HID executor or synchronously on this thread, so every
        // Result reply inside it is posted to the main thread.
        ensureHidDeviceRegistered(registered -> {
            BluetoothHidDevice hidProfile = hidDeviceProfile;
            if (!(Boolean) registered || hidProfile == null) {
                mainHandler.post(() -> result.error("HID_REGISTER_FAILED", "Could not initialize Android Bluetooth HID Remote service. Toggle Bluetooth off/on and retry.", null));
                return Unit.INSTANCE;
            }
            // A host that is already the connected device and that the profile reports as
            // connected is answered at once with its details.
            if (connectedHidDevice != null && Equality.areEqual(connectedHidDevice.getAddress(), host.getAddress()) && hidProfile.getConnectionState(host) == BluetoothProfile.STATE_CONNECTED) {
                mainHandler.post(() -> replyConnectedDevice(result, host));
                return Unit.INSTANCE;
            }
            // An unbonded host is paired first, and the HID connect runs only after the bond
            // callback reports success.
            if (host.getBondState() != BluetoothDevice.BOND_BONDED) {
                BooleanFlag bondCompleted = new BooleanFlag();
                // This attempt's bond callback, so that its timeout clears only its own fields.
                ValueCallback[] bondAttempt = new ValueCallback[1];
                Runnable bondTimeout = () -> {
                    if (bondCompleted.value) return;
                    bondCompleted.value = true;
                    if (pendingBondCallback == bondAttempt[0]) { pendingBondAddress = null; pendingBondCallback = null; }
                    result.error("BOND_TIMEOUT", "Pairing with " + (host.getName() != null ? host.getName() : address) + " timed out. Accept the Bluetooth pairing prompt on both your phone and TV.", null);
                };
                // Pairing fails with BOND_TIMEOUT if no bond result arrives within 25 seconds.
                mainHandler.postDelayed(bondTimeout, 25000);
                // Only one bond attempt is tracked; a new attempt overwrites these fields, and the
                // older attempt's timeout then leaves them in place.
                pendingBondAddress = host.getAddress();
                pendingBondCallback = bondAttempt[0] = bonded -> {
                    if (bondCompleted.value) return Unit.INSTANCE;
                    bondCompleted.value = true;
                    mainHandler.removeCallbacks(bondTimeout);
                    if ((Boolean) bonded) {
                        // After a successful bond, the HID connect starts 700 ms later on the main
                        // thread rather than immediately.
                        mainHandler.postDelayed(
                            () -> initiateHidConnect(host, hidProfile, result),
                            700
                        );
                    } else {
                        mainHandler.post(() -> result.error("BOND_FAILED", "Bluetooth pairing was cancelled or rejected by the TV. Try 'Pair New TV (Discoverable)' and select your phone on the TV.", null));
                    }
                    return Unit.INSTANCE;
                };
                // If createBond throws, the attempt ends at once: the timeout is removed, the
                // pending fields are cleared and BOND_ERROR is posted, all guarded by the flag so
                // only one reply is sent.
                try { host.createBond(); } catch (Exception e) { if (!bondCompleted.value) { bondCompleted.value = true; mainHandler.removeCallbacks(bondTimeout); pendingBondAddress = null; pendingBondCallback = null; mainHandler.post(() -> result.error("BOND_ERROR", e.getMessage(), null)); } }
                return Unit.INSTANCE;
            }
            // Already bonded hosts go straight to the HID connect.
            initiateHidConnect(host, hidProfile, result);
            return Unit.INSTANCE;
        });
    }

    /**
     * The success payload for a connect: connected true, the host's address, and its name or ""
     * when the name is null.
     */
    private void replyConnectedDevice(MethodChannel.Result result, BluetoothDevice device) {
        result.success(MapFactory.mapOf(new KeyValue("connected", true), new KeyValue("address", device.getAddress()), new KeyValue("name", device.getName() == null ? "" : device.getName())));
    }

    @SuppressLint("MissingPermission")
    private void initiateHidConnect(BluetoothDevice host, BluetoothHidDevice hidProfile, MethodChannel.Result result) {
        // Run-once guard for this connect attempt, shared by the timeout and the state callback.
        BooleanFlag connectCompleted = new BooleanFlag();
        // This attempt's callback, so that its timeout clears the pending fields only while they
        // are still this attempt's and not a newer one's.
        OutcomeCallback[] attempt = new OutcomeCallback[1];
        Runnable hidTimeout = () -> {
            if (connectCompleted.value) return;
            connectCompleted.value = true;
            if (pendingHidConnectCallback == attempt[0]) { pendingHidConnectAddress = null; pendingHidConnectCallback = null; }
            result.error("HID_TIMEOUT", "TV did not accept the Bluetooth HID connection in time. On your TV, open Settings > Bluetooth / Remotes & Accessories and select your phone.", null);
        };
        mainHandler.postDelayed(hidTimeout, 10000);
        // These fields are consumed by onConnectionStateChanged. A second connect attempt
        // overwrites them, and the first attempt can then only end by its own timeout, which leaves
        // the newer attempt's fields in place.
        pendingHidConnectAddress = host.getAddress();
        pendingHidConnectCallback = attempt[0] = (connected, err) -> {
            if (connectCompleted.value) return Unit.INSTANCE;
            connectCompleted.value = true;
            mainHandler.removeCallbacks(hidTimeout);
            // Posted because the callback runs from the HID state callback off the main thread.
            mainHandler.post(() -> {
                if ((Boolean) connected) {
                    replyConnectedDevice(result, host);
                } else {
                    result.error("HID_CONNECT_FAILED", err != null ? (String) err : "Bluetooth HID connection failed.", null);
                }
            });
            return Unit.INSTANCE;
        };
        // A false return from connect is answered HID_CONNECT_REJECTED and an exception
        // HID_CONNECT_ERROR. Each path first checks the flag, removes the timeout and clears the
        // pending fields, so at most one reply is sent.
        try { if (!hidProfile.connect(host)) { if (!connectCompleted.value) { connectCompleted.value = true; mainHandler.removeCallbacks(hidTimeout); pendingHidConnectAddress = null; pendingHidConnectCallback = null; mainHandler.post(() -> result.error("HID_CONNECT_REJECTED", "Bluetooth HID connect request could not start. Make sure the TV is paired in Bluetooth Settings.", null)); } } } catch (Exception e) { if (!connectCompleted.value) { connectCompleted.value = true; mainHandler.removeCallbacks(hidTimeout); pendingHidConnectAddress = null; pendingHidConnectCallback = null; mainHandler.post(() -> result.error("HID_CONNECT_ERROR", e.getMessage(), null)); } }
    }

    @SuppressLint("MissingPermission")
    private void disconnectHidHost(String address) {
        BluetoothHidDevice hid = hidDeviceProfile;
        BluetoothDevice target = connectedHidDevice;
        if (hid == null || target == null) return;
        if (address != null && (target.getAddress() == null || !target.getAddress().equalsIgnoreCase(address))) return;
        try { HidDeviceCalls.disconnect(hid, target); } catch (Exception ignored) {}
        connectedHidDevice = null;
        emitCurrentHidState();
    }

    @SuppressLint("MissingPermission")
    final void closeGattSafely(String address) {
        // The entry is removed before disconnecting, so the map never keeps a session whose close
        // threw.
        BluetoothGatt gatt = activeGattConnections.remove(address);
        if (gatt == null) return;
        try { gatt.disconnect(); gatt.close(); } catch (Exception ignored) {}
    }

    @SuppressLint("MissingPermission")
    private void emitCurrentHidState() {
        BluetoothDevice pluggedDevice = connectedHidDevice;
        if (pluggedDevice != null) {
            emitHidStateEvent(pluggedDevice, "connected");
        } else {
            emitHidStateEvent(null, "disconnected");
        }
    }

    @SuppressLint("MissingPermission")
    final void emitHidStateEvent(BluetoothDevice host, String state) {
        String name = "";
        try { if (host != null && hasBluetoothPermissions()) { String n = host.getName(); if (n != null) name = n; } } catch (Exception ignored) {}
        Map payload = MapFactory.mapOf(new KeyValue("state", state), new KeyValue("address", host != null && host.getAddress() != null ? host.getAddress() : ""), new KeyValue("name", name));
        mainHandler.post(() -> { if (bluetoothHidSink != null) bluetoothHidSink.success(payload); });
    }

    // Completes every callback waiting for the HID app registration.
    private void flushHidRegisterCallbacks(boolean success) {
        List<ValueCallback> callbacks;
        synchronized (pendingHidRegisterCallbacks) {
            // The list is copied and cleared under the lock and the callbacks run outside it. A
            // request that arrives during the flush therefore finds an empty list and starts a new
            // registration instead of being lost.
            callbacks = new ArrayList<>(pendingHidRegisterCallbacks);
            pendingHidRegisterCallbacks.clear();
        }
        for (ValueCallback cb : callbacks) {
            cb.invoke(success);
        }
    }

    // --- SYSTEM ACTIONS CHANNEL ---
    private void configureSystemChannel(BinaryMessenger messenger) {
        MethodChannel channel = new MethodChannel(messenger, systemChannelName);
        channel.setMethodCallHandler((call, result) -> {
            switch (call.method) {
                case "setKeepScreenOn":
                    Boolean on = call.argument("enabled");
                    // A missing or null argument counts as false.
                    boolean enabled = on != null && on;
                    // Window flags are changed on the main thread.
                    mainHandler.post(() -> {
                        if (enabled) {
                            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        } else {
                            getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }
                    });
                    result.success(true);
                    break;
                case "playRemoteClick":
                    String style = call.argument("style");
                    // A missing style becomes "click". Any style other than "ok" or "power" plays
                    // the standard sound.
                    playTactileClick(style != null ? style : "click");
                    result.success(true);
                    break;
                case "openExternalUrl":
                    String url = call.argument("url");
                    String trimmed = null;
                    if (url != null) {
                        // Trim whitespace and space characters from both ends
                        int start = 0;
                        // The trimming loops move start forward and end back past whitespace or
                        // space characters. For example, " ab " gives "ab", while "   " ends with
                        // start past end and gives the empty string.
                        int end = url.length() - 1;
                        while (start <= end && (Character.isWhitespace(url.charAt(start)) || Character.isSpaceChar(url.charAt(start)))) start++;
                        while (end >= start && (Character.isWhitespace(url.charAt(end)) || Character.isSpaceChar(url.charAt(end)))) end--;
                        trimmed = url.substring(start, end + 1);
                    }
                    Uri uri = null;
                    try { uri = Uri.parse(trimmed == null ? "" : trimmed); } catch (Exception ignored) {}
                    // The scheme is lowercased with Locale.ROOT, so "HTTPS:" is accepted and no
                    // locale-specific case mapping applies.
                    String scheme = (uri == null || uri.getScheme() == null) ? null : uri.getScheme().toLowerCase(Locale.ROOT);
                    // Only https and mailto links are opened.
                    if (uri == null || !(Equality.areEqual(scheme, "https") || Equality.areEqual(scheme, "mailto"))) {
                        result.success(false);
                        break;
                    }
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        // NEW_TASK lets the link open in its own task, apart from this activity's.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        result.success(true);
                    } catch (Exception e) {
                        // When no app can handle the link, or starting it throws for any other
                        // reason, the reply is false.
                        result.success(false);
                    }
                    break;
                default:
                    result.notImplemented();
                    break;
            }
        });
    }

    // Sample rate of the synthesized click sounds.
    private static final int CLICK_SAMPLE_RATE = 44100;
    /**
     * Each style's samples are synthesized once, on first use, and then reused. The arguments are
     * base frequency in hertz, length in milliseconds, decay rate and amplitude.
     */
    private final LazyValue clickPcmStandard = new SynchronizedLazyValue(() -> synthesizeClickPcm(1850, 15, 210.0, 0.24));
    private final LazyValue clickPcmOk = new SynchronizedLazyValue(() -> synthesizeClickPcm(1280, 19, 175.0, 0.28));
    private final LazyValue clickPcmPower = new SynchronizedLazyValue(() -> synthesizeClickPcm(960, 22, 150.0, 0.3));

    private short[] getClickPcmStandard() { return (short[]) clickPcmStandard.getValue(); }
    private short[] getClickPcmOk() { return (short[]) clickPcmOk.getValue(); }
    private short[] getClickPcmPower() { return (short[]) clickPcmPower.getValue(); }

    // Decaying sine click with an overtone at 2.35x the base frequency and a short linear attack.
    private short[] synthesizeClickPcm(double freq, int durMs, double decay, double amp) {
        // The sample count uses integer division. For example, the standard click gives 44100 * 15
        // / 1000 = 661 samples, and the power click gives 970.
        int n = CLICK_SAMPLE_RATE * durMs / 1000;
        short[] out = new short[n];
        for (int i = 0; i < n; i++) {
            double t = (double) i / CLICK_SAMPLE_RATE;
            // The attack ramps linearly over the first 18 samples, about 0.4 ms, so the click does
            // not start on a hard edge.
            double attack = i < 18 ? (double) i / 18.0 : 1.0;
            // The envelope falls off exponentially. At the end of the standard click t is about
            // 0.015, so exp(-0.015 * 210) is about 0.043 of full level.
            double env = Math.exp(-t * decay) * attack;
            double wave = Math.sin(freq * (2 * Math.PI) * t) * 0.7;
            wave = Math.sin(2.35 * freq * (2 * Math.PI) * t) * 0.3 + wave;
            // The mixed wave stays within plus or minus 1, so the standard click peaks near 0.24 *
            // 32767, about 7864. The clamp keeps the cast to short inside its range.
            int sample = (int) (wave * env * amp * Short.MAX_VALUE);
            out[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sample));
        }
        return out;
    }

    /**
     * Runs on soundExecutor. Nothing plays when the ringer is in silent mode, but vibrate mode
     * still plays, because only RINGER_MODE_SILENT is checked.
     */
    private void playTactileClick(String style) {
        soundExecutor.execute(() -> {
            try {
                Object audioService = getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                AudioManager audioManager = audioService instanceof AudioManager ? (AudioManager) audioService : null;
                boolean silent = audioManager != null && audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT;
                if (silent) return;
                short[] pcm = Equality.areEqual(style, "ok")
                        ? getClickPcmOk() : Equality.areEqual(style, "power")
                        ? getClickPcmPower() : getClickPcmStandard();
                // A static-mode track needs a buffer that holds the whole clip: 2 bytes per 16-bit
                // mono sample, so 1322 bytes for the standard click.
                int bytes = pcm.length * Short.BYTES;
                AudioTrack track = new AudioTrack.Builder()
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .build())
                        .setAudioFormat(new AudioFormat.Builder()
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .setSampleRate(CLICK_SAMPLE_RATE)
                                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                                .build())
                        .setBufferSizeInBytes(bytes)
                        .setTransferMode(AudioTrack.MODE_STATIC)
                        .build();
                // In static mode the data must be written before play is called.
                track.write(pcm, 0, pcm.length);
                track.play();
                // The track is released 80 ms later on the main thread, which is longer than the
                // longest clip of 22 ms.
                mainHandler.postDelayed(() -> releaseTrack(track), 80L);
            } catch (Exception ex) {
                // If building or playing the track throws, the system key-click effect plays
                // instead.
                mainHandler.post(() -> playSystemSoundEffect());
            }
        });
    }

    private static void releaseTrack(AudioTrack track) {
        // Stop and release errors are swallowed, since the track is not used afterwards.
        try { track.stop(); track.release(); } catch (Exception ignored) {}
    }

    private void playSystemSoundEffect() {
        try {
            Object audioService = getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            AudioManager audioManager = audioService instanceof AudioManager ? (AudioManager) audioService : null;
            if (audioManager != null) {
                audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);
            }
        } catch (Exception ignored) {}
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Bluetooth counts as enabled if the prompt returned RESULT_OK or the adapter is on
        // anyway. HID registration then starts, and "adapterOn" is emitted once it reports,
        // whatever the outcome.
        if (requestCode == enableBluetoothRequestCode) {
            boolean enabled = resultCode == RESULT_OK;
            if (!enabled) {
                BluetoothAdapter adapter = getBluetoothAdapter();
                enabled = adapter != null && adapter.isEnabled();
            }
            if (enabled) {
                ensureHidDeviceRegistered(ok -> {
                    emitHidStateEvent(null, "adapterOn");
                    return Unit.INSTANCE;
                });
            }
            // The waiting enable request is answered once and then cleared.
            if (pendingEnableBluetoothResult != null) {
                pendingEnableBluetoothResult.success(enabled);
            }
            pendingEnableBluetoothResult = null;
        } else if (requestCode == discoverableRequestCode) {
            // The discoverable prompt returns RESULT_CANCELED when refused, so any other code
            // means it was accepted. Registration then starts 300 ms later.
            if (resultCode != RESULT_CANCELED) {
                mainHandler.postDelayed(() -> ensureHidDeviceRegistered(ok -> {
                    emitHidStateEvent(null, "adapterOn");
                    return Unit.INSTANCE;
                }), 300);
            }
        }
    }

    @Override
    @SuppressLint("MissingPermission")
    public void onDestroy() {
        stopAllBluetoothScansSafely();
        if (classicReceiverRegistered) {
            try { unregisterReceiver(bluetoothBroadcastReceiver); } catch (Exception ignored) {}
            classicReceiverRegistered = false;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && hidDeviceProfile != null) {
                if (isHidAppRegistered) {
                    HidDeviceCalls.unregisterApp(hidDeviceProfile);
                }
                BluetoothAdapter adapter = getBluetoothAdapter();
                if (adapter != null) {
                    adapter.closeProfileProxy(BluetoothProfile.HID_DEVICE, hidDeviceProfile);
                }
            }
        } catch (Exception ignored) {}
        hidExecutor.shutdownNow();
        soundExecutor.shutdownNow();
        // The keys are copied first because closeGattSafely removes entries from the map being
        // iterated.
        for (String address : new ArrayList<>(activeGattConnections.keySet())) {
            closeGattSafely(address);
        }
        releaseLockSafely();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == bluetoothPermissionRequestCode) {
            // Granted only when the result array is non-empty and every entry is
            // PERMISSION_GRANTED. An interrupted request with no results answers false.
            boolean granted = grantResults.length != 0;
            for (int r : grantResults) {
                if (r != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
            if (pendingPermissionResult != null) {
                pendingPermissionResult.success(granted);
            }
            pendingPermissionResult = null;
        }
    }
}
