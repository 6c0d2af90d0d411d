/*
 * Tests the ir channel against a shadowed ConsumerIrManager that records every transmission: it
 * covers emitter presence, the carrier range, a transmit whose pattern mixes whole and fractional
 * numbers, and the argument and failure errors.
 */
package com.landedor.remotely.remotely;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import standins.ShadowConsumerIrManager;

@RunWith(RobolectricTestRunner.class)
public class IrChannelTest extends AppHarness {
    private ShadowConsumerIrManager emitter() {
        // The emitter is read from the application context, where its shadow keeps the
        // transmissions it received.
        return Shadow.extract(activity.getApplicationContext().getSystemService(Context.CONSUMER_IR_SERVICE));
    }

    @Test
    public void reportsTheEmitterAndItsCarrierRange() {
        assertEquals(true, call("ir", "hasIrEmitter", null).value);
        // The single carrier range from the emitter comes back as a list of one map with min and
        // max.
        assertEquals(List.of(Map.of("min", 30000, "max", 60000)), call("ir", "getCarrierFrequencies", null).value);
    }

    @Test
    public void transmitNarrowsThePatternToIntsAndSendsIt() {
        // The pattern mixes integers with doubles, as a Dart list of numbers can.
        Reply reply = call("ir", "transmit", Map.of("frequency", 38000, "pattern", List.of(9000, 4500, 562.7, 1687.5)));

        assertEquals(true, reply.value);
        ShadowConsumerIrManager.Transmission sent = emitter().getTransmissions().get(0);
        assertEquals(38000, sent.frequency);
        // The doubles are truncated toward zero: 562.7 becomes 562 and 1687.5 becomes 1687.
        assertArrayEquals(new int[] {9000, 4500, 562, 1687}, sent.pattern);
    }

    @Test
    public void transmitRejectsMissingArgumentsAndFailedTransmissions() {
        // A missing frequency and an empty pattern both fail with INVALID_ARGS.
        assertEquals("INVALID_ARGS", call("ir", "transmit", Map.of("pattern", List.of(9000))).errorCode);
        assertEquals("INVALID_ARGS", call("ir", "transmit", Map.of("frequency", 38000, "pattern", List.of())).errorCode);
        // A frequency of 20000, below the reported 30000 minimum, ends in IR_TRANSMIT_FAILED.
        assertEquals("IR_TRANSMIT_FAILED", call("ir", "transmit", Map.of("frequency", 20000, "pattern", List.of(9000))).errorCode);
        // None of the three calls recorded a transmission.
        assertEquals(0, emitter().getTransmissions().size());
    }
}
