/*
 * Stand-in for the phone's Bluetooth HID Device service and the TV it talks to, both devices: a
 * Robolectric shadow of BluetoothHidDevice, applied to every run through robolectric.properties,
 * for a TV that accepts. Registering reports the app registered through the executor it was
 * given; connect reports CONNECTING then CONNECTED; reports are taken only for the connected
 * host, kept and printed in one line; disconnect reports DISCONNECTED. A TV told not to answer
 * (setHostAnswers(false)) leaves a connect at CONNECTING until it is told to answer again, and
 * then accepts it. The TV's own requests,
 * GET_REPORT and SET_REPORT, are sent with requestReport and setReport, and the phone's answers
 * are kept. Hand an instance out with ShadowBluetoothAdapter.setProfileProxy.
 */
package standins;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHidDevice;
import android.bluetooth.BluetoothHidDeviceAppQosSettings;
import android.bluetooth.BluetoothHidDeviceAppSdpSettings;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BluetoothHidDevice.class)
public class ShadowBluetoothHidDevice {
    /** A report the phone sent or answered: its id and bytes. */
    public static final class Report {
        public final byte id;
        public final byte[] data;

        Report(byte id, byte[] data) {
            this.id = id;
            this.data = data;
        }
    }

    private Executor executor;
    private BluetoothHidDevice.Callback callback;
    private BluetoothHidDeviceAppSdpSettings sdpSettings;
    private volatile BluetoothDevice host;
    private volatile boolean hostAnswers = true;
    private volatile int hostState = BluetoothProfile.STATE_DISCONNECTED;
    private final List<Report> sentReports = new CopyOnWriteArrayList<>();
    private final List<Report> replies = new CopyOnWriteArrayList<>();
    private final List<Integer> errorReplies = new CopyOnWriteArrayList<>();

    /**
     * The constructor binds nothing, unlike the platform's, which connects to the Bluetooth HID
     * device service.
     */
    @Implementation
    protected void __constructor__(Context context, BluetoothAdapter adapter) {
    }

    /**
     * Always answers true without checks, whereas the platform throws IllegalArgumentException for
     * a null sdp, executor or callback.
     */
    @Implementation
    protected boolean registerApp(BluetoothHidDeviceAppSdpSettings sdp, BluetoothHidDeviceAppQosSettings inQos,
            BluetoothHidDeviceAppQosSettings outQos, Executor executor, BluetoothHidDevice.Callback callback) {
        this.executor = executor;
        this.callback = callback;
        this.sdpSettings = sdp;
        executor.execute(() -> callback.onAppStatusChanged(null, true));
        return true;
    }

    @Implementation
    protected boolean unregisterApp() {
        BluetoothHidDevice.Callback registered = callback;
        if (registered == null) {
            return false;
        }
        callback = null;
        host = null;
        hostState = BluetoothProfile.STATE_DISCONNECTED;
        executor.execute(() -> registered.onAppStatusChanged(null, false));
        return true;
    }

    @Implementation
    protected boolean connect(BluetoothDevice device) {
        BluetoothHidDevice.Callback registered = callback;
        if (registered == null || device == null) {
            return false;
        }
        host = device;
        hostState = BluetoothProfile.STATE_CONNECTING;
        executor.execute(() -> {
            registered.onConnectionStateChanged(device, BluetoothProfile.STATE_CONNECTING);
            if (!hostAnswers) {
                return;
            }
            hostState = BluetoothProfile.STATE_CONNECTED;
            registered.onConnectionStateChanged(device, BluetoothProfile.STATE_CONNECTED);
        });
        return true;
    }

    @Implementation
    protected boolean disconnect(BluetoothDevice device) {
        BluetoothHidDevice.Callback registered = callback;
        if (registered == null || !isHost(device)) {
            return false;
        }
        host = null;
        hostState = BluetoothProfile.STATE_DISCONNECTED;
        executor.execute(() -> registered.onConnectionStateChanged(device, BluetoothProfile.STATE_DISCONNECTED));
        return true;
    }

    @Implementation
    protected int getConnectionState(BluetoothDevice device) {
        return isHost(device) ? hostState : BluetoothProfile.STATE_DISCONNECTED;
    }

    @Implementation
    protected boolean sendReport(BluetoothDevice device, int id, byte[] data) {
        if (!isHost(device) || hostState != BluetoothProfile.STATE_CONNECTED) {
            return false;
        }
        Report report = new Report((byte) id, data.clone());
        sentReports.add(report);
        System.out.println("[HID host " + device.getAddress() + "] report " + id + ": " + hex(report.data));
        return true;
    }

    @Implementation
    protected boolean replyReport(BluetoothDevice device, byte type, byte id, byte[] data) {
        replies.add(new Report(id, data.clone()));
        return true;
    }

    @Implementation
    protected boolean reportError(BluetoothDevice device, byte error) {
        errorReplies.add((int) error);
        return true;
    }

    /** The TV asks for a report (GET_REPORT); the answer lands in getReplies. */
    public void requestReport(byte type, byte id, int bufferSize) {
        BluetoothHidDevice.Callback registered = callback;
        BluetoothDevice device = host;
        executor.execute(() -> registered.onGetReport(device, type, id, bufferSize));
    }

    /** The TV sets a report (SET_REPORT); the answer lands in getErrorReplies. */
    public void setReport(byte type, byte id, byte[] data) {
        BluetoothHidDevice.Callback registered = callback;
        BluetoothDevice device = host;
        executor.execute(() -> registered.onSetReport(device, type, id, data));
    }

    /** Whether the TV accepts connections; it does unless told otherwise. */
    public void setHostAnswers(boolean answers) {
        hostAnswers = answers;
        BluetoothHidDevice.Callback registered = callback;
        BluetoothDevice device = host;
        if (answers && registered != null && hostState == BluetoothProfile.STATE_CONNECTING) {
            hostState = BluetoothProfile.STATE_CONNECTED;
            executor.execute(() -> registered.onConnectionStateChanged(device, BluetoothProfile.STATE_CONNECTED));
        }
    }

    public boolean isRegistered() {
        return callback != null;
    }

    public BluetoothHidDeviceAppSdpSettings getSdpSettings() {
        return sdpSettings;
    }

    public List<Report> getSentReports() {
        return sentReports;
    }

    public List<Report> getReplies() {
        return replies;
    }

    public List<Integer> getErrorReplies() {
        return errorReplies;
    }

    private boolean isHost(BluetoothDevice device) {
        return host != null && device != null && host.getAddress().equals(device.getAddress());
    }

    private static String hex(byte[] data) {
        StringBuilder text = new StringBuilder();
        for (byte b : data) {
            text.append(text.length() == 0 ? "" : " ").append(String.format("%02x", b));
        }
        return text.toString();
    }
}
