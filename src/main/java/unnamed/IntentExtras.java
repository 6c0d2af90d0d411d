/*
 * Reads the device extra of a Bluetooth broadcast through the typed getParcelableExtra overload;
 * the private constructor keeps the class from being instantiated.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;

/**
 * Typed intent extras of API 33 and later.
 */
public final class IntentExtras {
    private IntentExtras() {
    }

    /** The broadcast's EXTRA_DEVICE, or null when it has none. */
    public static BluetoothDevice getDeviceExtra(Intent intent) {
        return intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice.class);
    }
}
