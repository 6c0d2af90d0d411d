/*
 * Stand-in for the phone's IR emitter, a device: a Robolectric shadow of ConsumerIrManager,
 * applied to every run through robolectric.properties. Robolectric publishes no consumer_ir
 * service, so the constructor is replaced and the manager answers for an emitter of its own with
 * one carrier range. Like the platform it refuses a frequency outside that range or a negative
 * duration with IllegalArgumentException; each transmission it takes is kept and printed in one
 * line, showing what would have gone out.
 */
package standins;

import android.content.Context;
import android.hardware.ConsumerIrManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(ConsumerIrManager.class)
public class ShadowConsumerIrManager {
    public static final int MIN_FREQUENCY = 30000;
    public static final int MAX_FREQUENCY = 60000;

    /** One pattern sent at one carrier frequency. */
    public static final class Transmission {
        public final int frequency;
        public final int[] pattern;

        Transmission(int frequency, int[] pattern) {
            this.frequency = frequency;
            this.pattern = pattern;
        }
    }

    @RealObject
    private ConsumerIrManager realManager;

    private final List<Transmission> transmissions = new ArrayList<>();

    @Implementation
    protected void __constructor__(Context context) {
    }

    /**
     * Always true, unlike the platform, which reports whether the phone has an emitter.
     */
    @Implementation
    protected boolean hasIrEmitter() {
        return true;
    }

    /**
     * One fixed range, where the platform reports the ranges of the phone's own emitter.
     */
    @Implementation
    protected ConsumerIrManager.CarrierFrequencyRange[] getCarrierFrequencies() {
        return new ConsumerIrManager.CarrierFrequencyRange[] {
            realManager.new CarrierFrequencyRange(MIN_FREQUENCY, MAX_FREQUENCY)
        };
    }

    @Implementation
    protected void transmit(int carrierFrequency, int[] pattern) {
        if (carrierFrequency < MIN_FREQUENCY || carrierFrequency > MAX_FREQUENCY) {
            throw new IllegalArgumentException("Carrier frequency " + carrierFrequency + " Hz is outside "
                    + MIN_FREQUENCY + "-" + MAX_FREQUENCY + " Hz");
        }
        for (int duration : pattern) {
            if (duration < 0) {
                throw new IllegalArgumentException("Pattern durations must not be negative: " + duration);
            }
        }
        int[] sent = pattern.clone();
        transmissions.add(new Transmission(carrierFrequency, sent));
        System.out.println("[IR emitter] sent " + carrierFrequency + " Hz, " + sent.length + " durations (us): "
                + Arrays.toString(sent));
    }

    /** Every transmission taken so far, oldest first. */
    public List<Transmission> getTransmissions() {
        return transmissions;
    }
}
