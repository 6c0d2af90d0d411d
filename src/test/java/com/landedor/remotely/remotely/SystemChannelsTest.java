/*
 * Calls the app's network and system channels through the harness and checks what they leave on
 * Robolectric's shadows: the Wi-Fi lock count, the window's keep-screen-on flag, the clips
 * ShadowSpeakerAudioTrack records, the started activity, and what teardown releases. The
 * remote-click test reads that shadow's static clip list by index from zero, so it needs the list
 * empty when the test starts.
 */
package com.landedor.remotely.remotely;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.view.WindowManager;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standins.ShadowSpeakerAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class SystemChannelsTest extends AppHarness {
    private int heldLocks() {
        return shadowOf(activity.getApplicationContext().getSystemService(WifiManager.class)).getActiveLockCount();
    }

    private boolean keepsScreenOn() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void multicastLockIsHeldOnceAndFreedByRelease() {
        assertEquals(true, call("network", "acquireMulticastLock", null).value);
        assertEquals(true, call("network", "acquireMulticastLock", null).value);
        // Both acquires answer true, yet only one lock is held and one release frees it, so a
        // repeated acquire must not stack a second hold.
        assertEquals(1, heldLocks());
        assertEquals(true, call("network", "releaseMulticastLock", null).value);
        assertEquals(0, heldLocks());
    }

    @Test
    public void keepScreenOnSetsAndClearsTheWindowFlag() {
        assertEquals(true, call("system", "setKeepScreenOn", Map.of("enabled", true)).value);
        assertTrue(keepsScreenOn());
        // With no arguments the call still answers true and clears the flag, so a missing enabled
        // key counts as false.
        assertEquals(true, call("system", "setKeepScreenOn", null).value);
        assertEquals(false, keepsScreenOn());
    }

    @Test
    public void remoteClickPlaysTheStylesClipUnlessSilent() throws InterruptedException {
        List<short[]> played = ShadowSpeakerAudioTrack.getPlayedClips();
        assertEquals(true, call("system", "playRemoteClick", Map.of("style", "ok")).value);
        call("system", "playRemoteClick", Map.of("style", "unknown"));
        await(() -> played.size() == 2);
        assertEquals(837, played.get(0).length);
        // An unknown style still plays a clip, 661 samples against 837 for ok, and its sample at
        // index 100 is not silence.
        assertEquals(661, played.get(1).length);
        assertTrue(played.get(1)[100] != 0);

        activity.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        assertEquals(true, call("system", "playRemoteClick", Map.of("style", "power")).value);
        // The silent-ringer call still answers true, so only the count staying at two after the
        // wait shows that nothing played.
        Thread.sleep(300);
        idle();
        assertEquals(2, played.size());
    }

    @Test
    public void openExternalUrlOpensOnlyHttpsAndMailto() {
        assertEquals(true, call("system", "openExternalUrl", Map.of("url", " HTTPS://example.com ")).value);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The surrounding spaces are trimmed and the scheme matches in any case, yet the Uri
        // handed to the activity keeps the upper-case scheme.
        assertEquals(Uri.parse("HTTPS://example.com"), opened.getData());
        assertEquals(true, call("system", "openExternalUrl", Map.of("url", "mailto:help@example.com")).value);

        // Other schemes, plain http included, and a call without arguments answer false.
        assertEquals(false, call("system", "openExternalUrl", Map.of("url", "javascript:alert(1)")).value);
        assertEquals(false, call("system", "openExternalUrl", Map.of("url", "http://example.com")).value);
        assertEquals(false, call("system", "openExternalUrl", null).value);
    }

    @Test
    public void destroyReleasesTheLockAndClosesGattSessions() {
        shadowOf(activity.getApplication()).grantPermissions(BluetoothHidTest.PERMISSIONS);
        BluetoothAdapter adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        call("network", "acquireMulticastLock", null);
        call("bluetooth", "inspectServices", Map.of("address", BluetoothScanGattTest.BULB));
        BluetoothGatt gatt = shadowOf(adapter.getRemoteDevice(BluetoothScanGattTest.BULB)).getBluetoothGatts().get(0);

        // Destroying the activity alone must free the multicast lock and close the GATT session
        // that inspectServices opened.
        controller.pause().stop().destroy();
        assertEquals(0, heldLocks());
        assertTrue(shadowOf(gatt).isClosed());
    }
}
