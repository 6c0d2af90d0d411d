/*
 * Groups the HID device profile calls behind static methods. createSdpSettings builds the record
 * from fixed name, description and provider strings, and registerApp hands that record to the
 * profile together with the caller's QoS, executor and callback. unregisterApp and disconnect pass
 * straight through. Each method returns the profile's boolean unchanged.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHidDevice;
import android.bluetooth.BluetoothHidDeviceAppQosSettings;
import android.bluetooth.BluetoothHidDeviceAppSdpSettings;

import java.util.concurrent.Executor;

/**
 * HID Device profile calls of API 28 and later: the app's SDP record, its registration and the
 * host's disconnection.
 */
public final class HidDeviceCalls {
    /**
     * These three strings are the name, description and provider written into the SDP record.
     */
    private static final String SDP_NAME = "Remotely";
    private static final String SDP_DESCRIPTION = "Keyboard, mouse and media remote";
    private static final String SDP_PROVIDER = "Remotely";

    private HidDeviceCalls() {
    }

    /** The SDP record of a combined keyboard and mouse (with media keys) using this descriptor. */
    public static BluetoothHidDeviceAppSdpSettings createSdpSettings(byte[] descriptor) {
        return new BluetoothHidDeviceAppSdpSettings(SDP_NAME, SDP_DESCRIPTION, SDP_PROVIDER,
                BluetoothHidDevice.SUBCLASS1_COMBO, descriptor);
    }

    /**
     * Asks the profile to register the app, with the QoS settings for the outgoing (device to
     * host) channel; the outcome arrives in the callback's onAppStatusChanged.
     */
    @SuppressLint("MissingPermission")
    public static boolean registerApp(BluetoothHidDevice hid, BluetoothHidDeviceAppSdpSettings sdp,
            BluetoothHidDeviceAppQosSettings qos, Executor executor, BluetoothHidDevice.Callback callback) {
        // The null is the incoming (host to device) QoS, so only the outgoing channel gets
        // settings.
        return hid.registerApp(sdp, null, qos, executor, callback);
    }

    @SuppressLint("MissingPermission")
    public static boolean unregisterApp(BluetoothHidDevice hid) {
        // Undoes registerApp on the same profile object and passes its boolean back unchanged.
        return hid.unregisterApp();
    }

    @SuppressLint("MissingPermission")
    public static boolean disconnect(BluetoothHidDevice hid, BluetoothDevice device) {
        return hid.disconnect(device);
    }
}
