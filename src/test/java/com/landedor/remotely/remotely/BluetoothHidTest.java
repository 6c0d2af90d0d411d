/*
 * Robolectric tests for the HID-device side of the bluetooth channel: permissions, adapter status,
 * the enable and discoverable prompts, HID registration, bonding and connecting to a TV host,
 * reports, disconnecting, and adapter broadcasts. Every test starts from pairedTvWithBluetoothOn,
 * with permissions granted, the adapter on, one bonded TV and a shadowed HID profile proxy, and
 * with bluetooth_hid_state events gathered from the start. Delayed work such as timeouts runs only
 * when a test advances the looper clock with idleFor. Work on the app's background threads is
 * waited for with await.
 */
package com.landedor.remotely.remotely;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHidDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

import standins.ShadowBluetoothHidDevice;

@RunWith(RobolectricTestRunner.class)
public class BluetoothHidTest extends AppHarness {
    /**
     * Address of the bonded host in most tests; sendsReportsOnlyToTheConnectedHost also sends it
     * lowercased.
     */
    static final String TV = "48:5F:99:10:20:30";
    /**
     * Granted or denied together; the prompt test expects the app to request exactly these three,
     * in this order.
     */
    static final String[] PERMISSIONS = {
        "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_ADVERTISE"
    };

    BluetoothAdapter adapter;
    BluetoothDevice tv;
    BluetoothHidDevice proxy;
    ShadowBluetoothHidDevice hid;
    Events hidEvents;

    @Before
    public void pairedTvWithBluetoothOn() {
        // Granting up front keeps calls from failing with BT_UNAUTHORIZED unless a test denies the
        // permissions again.
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        tv = adapter.getRemoteDevice(TV);
        shadowOf(tv).setName("Living Room TV");
        shadowOf(tv).setBondState(BluetoothDevice.BOND_BONDED);
        // The bonded set feeds getPairedDevices, and the TV's BOND_BONDED state lets connecting
        // skip the bonding step.
        shadowOf(adapter).setBondedDevices(Set.of(tv));
        // The shadow of this proxy records registration, sent reports and replies, and decides
        // whether the host answers connections.
        proxy = Shadow.newInstanceOf(BluetoothHidDevice.class);
        hid = Shadow.extract(proxy);
        // The app's request for the HID_DEVICE profile proxy is answered with this object.
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HID_DEVICE, proxy);
        // Listening before any test body runs means hidEvents holds every state from the initial
        // one onward.
        hidEvents = listen("bluetooth_hid_state");
    }

    /**
     * Waits past call's single idle for calls the app answers only after background or delayed
     * work.
     */
    Reply awaitReply(Reply reply) {
        await(() -> reply.answered);
        return reply;
    }

    Reply connect(String address) {
        return awaitReply(call("bluetooth", "connectHidDevice", Map.of("address", address)));
    }

    boolean sawState(String state) {
        // Searches every event so far, not only the last, since a state such as connecting is soon
        // followed by others.
        return hidEvents.received.stream().anyMatch(event -> state.equals(((Map<?, ?>) event).get("state")));
    }

    void broadcast(Intent intent) {
        // The idle delivers the broadcast to the receivers the app registered.
        activity.sendBroadcast(intent);
        idle();
    }

    @Test
    public void requestPermissionsAnswersAtOnceWhenGranted() {
        // With permissions already granted, the answer is true at once and no prompt is recorded.
        assertEquals(true, call("bluetooth", "requestPermissions", null).value);
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void requestPermissionsAnswersFromThePrompt() {
        // Denying the permissions forces the app to open the prompt.
        shadowOf(activity.getApplication()).denyPermissions(PERMISSIONS);
        Reply allowed = call("bluetooth", "requestPermissions", null);
        ShadowActivity.PermissionsRequest prompt = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(PERMISSIONS, prompt.requestedPermissions);
        // The reply stays open until the prompt's result comes back.
        assertFalse(allowed.answered);
        // Grant results of 0 are PERMISSION_GRANTED for all three, so the pending reply answers
        // true.
        activity.onRequestPermissionsResult(prompt.requestCode, PERMISSIONS, new int[] {0, 0, 0});
        assertEquals(true, allowed.value);

        Reply interrupted = call("bluetooth", "requestPermissions", null);
        // Empty arrays are what Android delivers for an interrupted request; the same request code
        // is reused, and the app answers false.
        activity.onRequestPermissionsResult(prompt.requestCode, new String[0], new int[0]);
        assertEquals(false, interrupted.value);
    }

    @Test
    public void statusTellsThePowerAndPermissionState() {
        Map<String, Object> on = call("bluetooth", "getBluetoothStatus", null).map();
        assertEquals("poweredOn", on.get("state"));
        assertEquals(true, on.get("supportsHidDevice"));
        // With the adapter off and permissions still granted, the state is poweredOff.
        shadowOf(adapter).setEnabled(false);
        assertEquals("poweredOff", call("bluetooth", "getBluetoothStatus", null).map().get("state"));
        // Once permissions are denied, the state reads unauthorized even though the adapter is
        // off.
        shadowOf(activity.getApplication()).denyPermissions(PERMISSIONS);
        assertEquals("unauthorized", call("bluetooth", "getBluetoothStatus", null).map().get("state"));
    }

    @Test
    public void enableBluetoothAnswersFromThePromptAndRegisters() {
        shadowOf(adapter).setEnabled(false);
        // With the adapter off, the call opens the system enable prompt and leaves the reply
        // pending.
        Reply reply = call("bluetooth", "enableBluetooth", null);
        ShadowActivity.IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, prompt.intent.getAction());

        // The adapter is switched on before RESULT_OK is delivered, as it would be after the user
        // accepts.
        shadowOf(adapter).setEnabled(true);
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, null);
        assertEquals(true, reply.value);
        // After the accepted prompt the app reports adapterOn from background work and registers
        // the HID app.
        await(() -> sawState("adapterOn"));
        assertTrue(hid.isRegistered());
    }

    @Test
    public void pairedDevicesMarkTheConnectedHost() {
        // The only entry is the bonded TV, not yet connected as a HID host.
        Map<String, Object> before = ((List<Map<String, Object>>) call("bluetooth", "getPairedDevices", null).value).get(0);
        assertEquals(TV, before.get("id"));
        assertEquals("Living Room TV", before.get("name"));
        assertEquals(false, before.get("isConnectedHid"));
        // After a connect, the same entry reports isConnectedHid true.
        connect(TV);
        Map<String, Object> after = ((List<Map<String, Object>>) call("bluetooth", "getPairedDevices", null).value).get(0);
        assertEquals(true, after.get("isConnectedHid"));
    }

    @Test
    public void requestDiscoverableRegistersThenPromptsFor120Seconds() {
        // The HID app is registered before the discoverable prompt is started with a 120-second
        // duration.
        Reply reply = awaitReply(call("bluetooth", "requestDiscoverable", null));
        assertEquals(true, reply.value);
        assertTrue(hid.isRegistered());
        Intent prompt = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, prompt.getAction());
        assertEquals(120, prompt.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));

        // For the discoverable request, Android's result code is the granted duration rather than
        // RESULT_OK, hence 120.
        shadowOf(activity).receiveResult(prompt, 120, null);
        // Advances the looper clock 300 ms so delayed work queued after the prompt's result can
        // run before adapterOn is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        await(() -> sawState("adapterOn"));
    }

    @Test
    public void registerHidDeviceRegistersTheCombinedRemote() {
        assertEquals(true, awaitReply(call("bluetooth", "registerHidDevice", null)).value);
        // SUBCLASS1_COMBO in the SDP settings registers a combined keyboard and pointing device.
        assertEquals(BluetoothHidDevice.SUBCLASS1_COMBO, hid.getSdpSettings().getSubclass());
        // The status map reports the registration that just finished.
        assertEquals(true, call("bluetooth", "getBluetoothStatus", null).map().get("hidRegistered"));
    }

    @Test
    public void connectsToTheBondedTv() {
        // A connect to a bonded host answers with its address and name.
        assertEquals(Map.of("connected", true, "address", TV, "name", "Living Room TV"), connect(TV).value);
        // connecting is emitted before connected, and the last state event carries the host's
        // address.
        assertTrue(sawState("connecting"));
        assertEquals("connected", hidEvents.last().get("state"));
        assertEquals(TV, hidEvents.last().get("address"));
    }

    @Test
    public void bondsWithAnUnbondedTvBeforeConnecting() {
        // This address is not in the bonded set, so the app must bond before connecting.
        BluetoothDevice newTv = adapter.getRemoteDevice("11:22:33:44:55:66");
        Reply reply = call("bluetooth", "connectHidDevice", Map.of("address", "11:22:33:44:55:66"));
        // The activity sets pendingBondCallback once bonding has started, so the test waits for it
        // before broadcasting the bond result.
        await(() -> activity.pendingBondCallback != null);
        // The reply stays open while the bond is outstanding.
        assertFalse(reply.answered);

        // A BOND_BONDED broadcast for this device completes the bond the app waits for.
        broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, newTv)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        // 700 ms of looper time lets the delayed connect step after bonding run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals(true, awaitReply(reply).map().get("connected"));

        BluetoothDevice refusing = adapter.getRemoteDevice("77:88:99:AA:BB:CC");
        // A second unbonded device, whose bond ends in BOND_NONE below.
        Reply refused = call("bluetooth", "connectHidDevice", Map.of("address", "77:88:99:AA:BB:CC"));
        await(() -> activity.pendingBondCallback != null);
        // BOND_NONE for the pending device fails the call with BOND_FAILED instead of connecting.
        broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, refusing)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE));
        assertEquals("BOND_FAILED", awaitReply(refused).errorCode);
    }

    @Test
    public void aRetriedConnectOrBondOutlivesTheFirstAttemptsTimeout() {
        // The host ignores connection attempts, so nothing ends the first attempt but its timeout.
        hid.setHostAnswers(false);
        Reply first = call("bluetooth", "connectHidDevice", Map.of("address", TV));
        await(() -> sawState("connecting"));
        // Five seconds pass before the retry starts on the same address.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Reply retry = call("bluetooth", "connectHidDevice", Map.of("address", TV));
        // Another five seconds: the first attempt is now ten seconds old and has timed out, while
        // the retry is five seconds old and still pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("HID_TIMEOUT", first.errorCode);
        // Once the host answers, the retry connects, so the first attempt's timeout did not cancel
        // it.
        hid.setHostAnswers(true);
        assertEquals(true, awaitReply(retry).map().get("connected"));

        BluetoothDevice newTv = adapter.getRemoteDevice("11:22:33:44:55:66");
        Reply firstBond = call("bluetooth", "connectHidDevice", Map.of("address", "11:22:33:44:55:66"));
        // The first bond attempt waits five seconds with no bond broadcast before the retry
        // starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Reply retryBond = call("bluetooth", "connectHidDevice", Map.of("address", "11:22:33:44:55:66"));
        // Twenty more seconds: the first bond attempt, 25 seconds old, has timed out, and the
        // retry, 20 seconds old, is still waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals("BOND_TIMEOUT", firstBond.errorCode);
        // The bond broadcast now completes the retry's bond, and the retry connects.
        broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, newTv)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals(true, awaitReply(retryBond).map().get("connected"));
    }

    @Test
    public void sendsReportsOnlyToTheConnectedHost() {
        connect(TV);
        // Eight-byte keyboard report with usage 4, the A key, in the first key slot.
        byte[] keyA = {0, 0, 4, 0, 0, 0, 0, 0};
        // The lowercased address still matches the connected host, and the report goes out as id 2
        // with the bytes unchanged.
        assertEquals(true, call("bluetooth", "sendHidReport", Map.of("address", TV.toLowerCase(), "reportId", 2, "data", keyA)).value);
        assertArrayEquals(keyA, hid.getSentReports().get(0).data);
        assertEquals(2, hid.getSentReports().get(0).id);
        // An address other than the connected host answers false, and no second report is sent.
        assertEquals(false, call("bluetooth", "sendHidReport", Map.of("address", "11:22:33:44:55:66", "reportId", 2, "data", keyA)).value);
        assertEquals(1, hid.getSentReports().size());
    }

    @Test
    public void disconnectsTheHost() {
        connect(TV);
        // Disconnecting the connected host answers true.
        assertEquals(true, call("bluetooth", "disconnectHidDevice", Map.of("address", TV)).value);
        // The disconnected event carries empty strings, not nulls, for address and name.
        assertEquals(Map.of("state", "disconnected", "address", "", "name", ""), hidEvents.last());
        // The proxy shows the TV disconnected after the call.
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, proxy.getConnectionState(tv));
    }

    @Test
    public void adapterBroadcastsClearAndRestoreTheHidState() {
        connect(TV);
        // Turning the adapter off emits adapterOff and clears both the registration and the
        // connected host.
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        assertEquals("adapterOff", hidEvents.last().get("state"));
        Map<String, Object> status = call("bluetooth", "getBluetoothStatus", null).map();
        assertEquals(false, status.get("hidRegistered"));
        assertNull(status.get("connectedHidAddress"));

        // Turning it back on emits adapterOn from background work, and the HID app is registered
        // again.
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        await(() -> "adapterOn".equals(hidEvents.last().get("state")));
        assertEquals(true, call("bluetooth", "getBluetoothStatus", null).map().get("hidRegistered"));
    }

    @Test
    public void answersTheHostsReportRequests() {
        connect(TV);
        // The host asks for input report 2 with a buffer size of 64.
        hid.requestReport(BluetoothHidDevice.REPORT_TYPE_INPUT, (byte) 2, 64);
        // The host sets output report 2 to one byte.
        hid.setReport(BluetoothHidDevice.REPORT_TYPE_OUTPUT, (byte) 2, new byte[] {1});
        // Both answers come from background work, so the test waits until each has been recorded
        // once.
        await(() -> hid.getReplies().size() == 1 && hid.getErrorReplies().size() == 1);
        assertEquals(2, hid.getReplies().get(0).id);
        // The requested report comes back as eight zero bytes with id 2.
        assertArrayEquals(new byte[8], hid.getReplies().get(0).data);
        // The set-report request is acknowledged with ERROR_RSP_SUCCESS.
        assertEquals(Integer.valueOf(BluetoothHidDevice.ERROR_RSP_SUCCESS), hid.getErrorReplies().get(0));
    }

    @Test
    public void errorPathsAnswerWithTheirCodes() {
        // A whitespace-only address is rejected as INVALID_ARGS before any Bluetooth work.
        assertEquals("INVALID_ARGS", call("bluetooth", "connectHidDevice", Map.of("address", "  ")).errorCode);
        // A report without data is rejected the same way.
        assertEquals("INVALID_ARGS", call("bluetooth", "sendHidReport", Map.of("address", TV, "reportId", 2)).errorCode);
        shadowOf(activity.getApplication()).denyPermissions(PERMISSIONS);
        // With permissions denied, the enable and discoverable calls fail with BT_UNAUTHORIZED
        // before opening any prompt.
        assertEquals("BT_UNAUTHORIZED", call("bluetooth", "enableBluetooth", null).errorCode);
        assertEquals("BT_UNAUTHORIZED", call("bluetooth", "requestDiscoverable", null).errorCode);

        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        // The host stays silent, so only the timeout ends the connect.
        hid.setHostAnswers(false);
        Reply reply = call("bluetooth", "connectHidDevice", Map.of("address", TV));
        await(() -> sawState("connecting"));
        // Ten seconds of looper time are enough for the connect to time out with HID_TIMEOUT.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("HID_TIMEOUT", reply.errorCode);
    }
}
