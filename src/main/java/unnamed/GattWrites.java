/*
 * Wraps the three-argument writeCharacteristic, so callers pass the bytes in the call and reuse
 * the characteristic's configured write type instead of choosing one.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * GATT writes of API 33 and later, which take the value with the call.
 */
public final class GattWrites {
    private GattWrites() {
    }

    /**
     * Starts a write with the characteristic's own write type; BluetoothStatusCodes.SUCCESS
     * when it started, another status code otherwise.
     */
    @SuppressLint("MissingPermission")
    public static int writeCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        // The result is an int status code, not a boolean.
        return gatt.writeCharacteristic(characteristic, value, characteristic.getWriteType());
    }
}
