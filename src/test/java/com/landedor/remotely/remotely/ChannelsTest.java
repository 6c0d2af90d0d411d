/*
 * Checks that launching MainActivity binds the network, ir, bluetooth and system method channels
 * and both bluetooth event channels.
 */
package com.landedor.remotely.remotely;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChannelsTest extends AppHarness {
    @Test
    public void startingTheAppBindsEveryChannel() {
        for (String channel : new String[] {"network", "ir", "bluetooth", "system"}) {
            // A notImplemented answer to an unknown method proves that a handler is bound to the
            // channel.
            assertTrue(channel, call(channel, "noSuchMethod", null).notImplemented);
        }
        listen("bluetooth_scan");
        Events hid = listen("bluetooth_hid_state");
        // The HID state channel sends a disconnected state, with empty address and name, as soon
        // as it is listened to.
        assertEquals(Map.of("state", "disconnected", "address", "", "name", ""), hid.last());
    }
}
