/*
 * Static wrappers for the HID report exchange. createQosSettings gives the fixed settings used at
 * registration, and the two reply methods answer a host's report requests through the profile,
 * returning its boolean unchanged.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHidDevice;
import android.bluetooth.BluetoothHidDeviceAppQosSettings;

/**
 * HID Device report calls of API 28 and later: the channel's QoS and the answers to the host's
 * GET_REPORT and SET_REPORT requests.
 */
public final class HidReportCalls {
    private HidReportCalls() {
    }

    /**
     * Best-effort QoS for the interrupt channel: 800 bytes/s token rate, 9-byte token bucket,
     * no peak bandwidth, 11.25 ms latency and the largest delay variation.
     */
    public static BluetoothHidDeviceAppQosSettings createQosSettings() {
        return new BluetoothHidDeviceAppQosSettings(BluetoothHidDeviceAppQosSettings.SERVICE_BEST_EFFORT,
                800, 9, 0, 11250, BluetoothHidDeviceAppQosSettings.MAX);
    }

    /** Answers a GET_REPORT with the report's data. */
    @SuppressLint("MissingPermission")
    public static boolean replyReport(BluetoothHidDevice hid, BluetoothDevice device, byte type, byte id, byte[] data) {
        // type and id are passed through as given, so they must be the ones from the request being
        // answered.
        return hid.replyReport(device, type, id, data);
    }

    /** Answers a SET_REPORT as handled. */
    @SuppressLint("MissingPermission")
    public static boolean acknowledgeSetReport(BluetoothHidDevice hid, BluetoothDevice device) {
        // A SET_REPORT is answered through reportError with the success code, which carries the
        // handshake result. The report data itself is not examined here.
        return hid.reportError(device, BluetoothHidDevice.ERROR_RSP_SUCCESS);
    }
}
