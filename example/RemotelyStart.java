/*
 * Drives the app end to end inside one Robolectric test. It fakes a phone with a bonded TV and a
 * stubbed HID profile, builds the activity through its lifecycle, then sends each line of a calls
 * file into the Flutter method channels. After every call, settle drains the main looper, answers
 * permission and Bluetooth prompts as a user would, and lets background work finish, so replies
 * and events print in order. fromJson turns each line's JSON argument into the maps, lists and
 * byte arrays the codec would deliver, and PrintedResult prints the app's answer. At the end the
 * activity is torn down and the number of Wi-Fi locks still held is printed.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHidDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.landedor.remotely.remotely.MainActivity;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

/**
 * Starts the app as Android does, under Robolectric, and plays the Flutter UI's part: it listens
 * on both event channels, sends the calls of a file (example/calls.txt, or -Dcalls=FILE) and
 * prints every reply and event. As the phone's user it allows every prompt the app opens.
 */
@RunWith(RobolectricTestRunner.class)
public class RemotelyStart {
    /**
     * Every channel name is this prefix plus either the first word of a call line or one of the
     * two event stream names.
     */
    private static final String PREFIX = "com.landedor.remotely/";
    private static final String TV_ADDRESS = "48:5F:99:10:20:30";

    private final Application app = RuntimeEnvironment.getApplication();
    private BluetoothAdapter adapter;
    private MainActivity activity;
    /**
     * Holds the last permission request already granted, so answerPrompts can tell a new request
     * from one it has answered in an earlier round.
     */
    private ShadowActivity.PermissionsRequest answeredRequest;

    @Test
    public void run() throws Exception {
        // The phone: Bluetooth off, one paired TV, and the HID service that talks to it.
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        // The same device object is then named, marked bonded and set as the adapter's only bonded
        // device.
        BluetoothDevice tv = adapter.getRemoteDevice(TV_ADDRESS);
        shadowOf(tv).setName("Living Room TV");
        shadowOf(tv).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Set.of(tv));
        // With this proxy in place, a later request for the HID_DEVICE profile is served with this
        // stubbed BluetoothHidDevice.
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HID_DEVICE, Shadow.newInstanceOf(BluetoothHidDevice.class));

        // setup runs the create, start, postCreate, resume and visible steps, so the Flutter
        // engine exists once it returns.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        BinaryMessenger messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        // Both listeners are registered before any call is sent, so events sent during the first
        // call are printed too, each tagged with its stream name.
        for (String stream : new String[] {"bluetooth_scan", "bluetooth_hid_state"}) {
            messenger.listen(PREFIX + stream, null, event -> System.out.println("  event " + stream + ": " + event));
        }

        String file = System.getProperty("calls", "example/calls.txt");
        // All lines are read up front, and a missing file throws before any call is sent.
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // A line has the form CHANNEL METHOD [JSON], and the limit of 3 keeps spaces inside
            // the JSON intact. For example, ch m {"data":[1,2]} goes to PREFIX+"ch" with method m
            // and a map whose data is a two-byte array. A line with a single word has no parts[1]
            // and throws.
            String[] parts = line.split("\\s+", 3);
            String label = parts[0] + " " + parts[1];
            // nextValue reads only the first JSON value on the line, and anything after it is
            // ignored.
            Object arguments = parts.length > 2 ? fromJson(new JSONTokener(parts[2]).nextValue(), null) : null;
            System.out.println("> " + label + (arguments == null ? "" : " " + parts[2]));
            messenger.invokeMethod(PREFIX + parts[0], parts[1], arguments, new PrintedResult(label));
            // Settling after each call keeps that call's replies and events ahead of the next
            // call's header.
            settle();
        }
        // Tearing down runs the activity's pause, stop and destroy callbacks. The settle that
        // follows lets work they post finish before the lock count is read.
        controller.pause().stop().destroy();
        settle();
        System.out.println("> activity destroyed; Wi-Fi locks held: "
                + shadowOf(app.getSystemService(WifiManager.class)).getActiveLockCount());
    }

    /** Lets the app's executors and the main looper run, answers prompts, then a second passes. */
    private void settle() throws InterruptedException {
        // Ten short rounds interleave main-looper work with real sleeps. Tasks on other threads
        // can then post back, and new prompts are answered between rounds.
        for (int round = 0; round < 10; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            answerPrompts();
            Thread.sleep(20);
        }
        // idleFor advances the looper clock by one second, which runs delayed tasks such as
        // timeouts that fall within that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A few more rounds pick up any work that those delayed tasks posted.
        for (int round = 0; round < 5; round++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The user allows the permission prompt, turning Bluetooth on and being discoverable. */
    private void answerPrompts() {
        ShadowActivity shadowActivity = shadowOf(activity);
        ShadowActivity.PermissionsRequest request = shadowActivity.getLastRequestedPermission();
        // The shadow keeps returning the same request object, and this identity check stops it
        // from being granted again on every round.
        if (request != null && request != answeredRequest) {
            answeredRequest = request;
            System.out.println("  [user] allows " + Arrays.toString(request.requestedPermissions));
            // Granting in the shadow before calling onRequestPermissionsResult means any
            // permission check made inside that callback already sees the grant.
            shadowOf(app).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }
        ShadowActivity.IntentForResult prompt;
        // Each started-for-result intent is taken from the queue once. Intents with other actions
        // are dropped without an answer.
        while ((prompt = shadowActivity.getNextStartedActivityForResult()) != null) {
            String action = prompt.intent.getAction();
            if (Intent.ACTION_VIEW.equals(action)) {
                System.out.println("  [system] opens " + prompt.intent.getData());
                continue;
            }
            if (!BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(action)
                    && !BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE.equals(action)) {
                continue;
            }
            System.out.println("  [user] allows " + action);
            // The STATE_ON broadcast is sent only when the adapter is still off, so a second
            // prompt does not resend it.
            if (!adapter.isEnabled()) {
                shadowOf(adapter).setEnabled(true);
                app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                        .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
            }
            // Android answers the discoverable prompt with the granted duration.
            int answer = BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE.equals(action)
                    ? prompt.intent.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 120)
                    : Activity.RESULT_OK;
            // With no duration extra, a discoverable request is answered with 120. receiveResult
            // delivers the answer to the activity's onActivityResult with a null data intent.
            shadowActivity.receiveResult(prompt.intent, answer, null);
        }
    }

    /** JSON as the Flutter codec hands it over: a list under data or value becomes byte[]. */
    private static Object fromJson(Object json, String key) throws Exception {
        // Objects become insertion-ordered maps, and each key is passed down so that only arrays
        // directly under data or value become bytes. Deeper elements get a null key.
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String name = keys.next();
                map.put(name, fromJson(object.get(name), name));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            if ("data".equals(key) || "value".equals(key)) {
                byte[] bytes = new byte[array.length()];
                for (int i = 0; i < bytes.length; i++) {
                    // The narrowing cast keeps the low 8 bits: 255 becomes -1 and 256 becomes 0.
                    bytes[i] = (byte) array.getInt(i);
                }
                return bytes;
            }
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.get(i), null));
            }
            return list;
        }
        // JSON null becomes Java null, and numbers, strings and booleans pass through as the
        // tokener produced them.
        return json == JSONObject.NULL ? null : json;
    }

    /**
     * Prints the outcome of one call under its label, whichever of the three result callbacks the
     * app uses.
     */
    private static final class PrintedResult implements MethodChannel.Result {
        private final String label;

        PrintedResult(String label) {
            this.label = label;
        }

        @Override
        public void success(Object result) {
            System.out.println("< " + label + ": " + result);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            // errorDetails is not printed.
            System.out.println("< " + label + ": error " + errorCode + ": " + errorMessage);
        }

        @Override
        public void notImplemented() {
            System.out.println("< " + label + ": notImplemented");
        }
    }
}
