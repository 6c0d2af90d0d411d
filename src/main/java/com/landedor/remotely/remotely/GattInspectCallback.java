/*
 * Runs one GATT inspection for a single Dart call. A successful connect starts discovery, a
 * successful discovery produces the services with the writability of each characteristic, and a
 * failing discovery or a disconnect becomes an error. The shared replied flag and a timeout
 * runnable on the main handler let only the first of discovery, disconnect and timeout answer the
 * result. This callback removes its entry from MainActivity's activeGattConnections on disconnect
 * and closes the session through closeGattSafely when discovery fails. Every reply is posted to
 * the main handler.
 */
package com.landedor.remotely.remotely;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import unnamed.BooleanFlag;
import unnamed.KeyValue;
import unnamed.MapFactory;

/*
 * GattCallback used by inspectGattServices. Discovers GATT services and characteristic
 * properties and replies to the Dart method channel with the service list.
 */
public final class GattInspectCallback extends BluetoothGattCallback {
    final MainActivity mainActivity;
    /**
     * The key for this session in activeGattConnections, also passed to closeGattSafely when
     * discovery fails.
     */
    final String address;
    /**
     * This flag is shared with the timeout runnable. Whichever sets it first replies, and every
     * later path sees it set and stays silent. The callbacks run on a binder thread and the
     * timeout on the main thread, so each checks and sets it under its lock.
     */
    final BooleanFlag replied;
    /**
     * Removed from the main handler once a reply is chosen, so it does not run afterwards.
     */
    final Runnable timeoutRunnable;
    final MethodChannel.Result result;
    /**
     * Read again at reply time, so isBonded reflects the bond state when the reply is sent, not
     * when inspection began.
     */
    final BluetoothDevice device;

    public GattInspectCallback(MainActivity activity, String address, BooleanFlag replied, Runnable timeoutRunnable, MethodChannel.Result result, BluetoothDevice device) {
        super();
        this.mainActivity = activity;
        this.address = address;
        this.replied = replied;
        this.timeoutRunnable = timeoutRunnable;
        this.result = result;
        this.device = device;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // A successful (status == GATT_SUCCESS == 0) connection change to STATE_CONNECTED is the
        // cue to start service discovery once the GATT link is actually up.
        if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
            // A connected report with a failing status matches neither branch. The reply then
            // comes from the timeout or from a later disconnect.
            gatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // Disconnected: drop this session's entry, if a later inspect has not replaced it, and
            // close the client, then reply to the Dart caller if nothing has replied yet.
            mainActivity.activeGattConnections.remove(address, gatt);
            // A failing close is swallowed, so the reply below still runs.
            try { gatt.close(); } catch (Exception ignored) {}
            // The session is closed on every disconnect, but an error reply is sent only when
            // nothing has replied yet. A disconnect after a success reply only closes it. The
            // reply is posted to the main thread.
            synchronized (replied) {
                if (!replied.value) {
                    replied.value = true;
                    mainActivity.mainHandler.removeCallbacks(timeoutRunnable);
                    // The status in the message is the one passed to this disconnect callback, not
                    // a discovery status.
                    mainActivity.mainHandler.post(() -> result.error("GATT_DISCONNECTED", "Device disconnected before GATT services could be discovered (status " + status + ").", null));
                }
            }
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // The hard timeout may have already fired and replied; never reply twice.
        // The flag is set before either outcome. A later disconnect, or a timeout already queued,
        // then cannot send a second reply.
        synchronized (replied) {
            if (replied.value) return;
            replied.value = true;
        }
        // Removing the timeout outside the lock is enough because the flag is already set. A
        // timeout that still runs finds it set and stays silent.
        mainActivity.mainHandler.removeCallbacks(timeoutRunnable);

        if (status != BluetoothGatt.GATT_SUCCESS) {
            // The connection is closed only on failure. On success nothing here closes it. The
            // reply is posted to the main thread.
            mainActivity.closeGattSafely(address);
            mainActivity.mainHandler.post(() -> result.error("GATT_DISCOVERY_FAILED", "Service discovery failed (status " + status + ").", null));
            return;
        }

        // Build the list of services with their characteristics and whether each one is writable.
        List<BluetoothGattService> gattServices = gatt.getServices();
        // The lists are presized to the service and characteristic counts. A device with no
        // services still gets a success reply with an empty services list.
        List<Map<String, Object>> gattServiceList = new ArrayList<>(gattServices.size());
        for (BluetoothGattService service : gattServices) {
            // Locale.ROOT keeps the lowercase form independent of the device's default locale.
            KeyValue uuidEntry = new KeyValue("uuid", service.getUuid().toString().toLowerCase(Locale.ROOT));
            List<BluetoothGattCharacteristic> gattCharacteristics = service.getCharacteristics();
            List<Map<String, Object>> characteristics = new ArrayList<>(gattCharacteristics.size());
            for (BluetoothGattCharacteristic characteristic : gattCharacteristics) {
                // Writable if either the WRITE (0x08) or WRITE_NO_RESPONSE (0x04) bit is set. For
                // example, properties 0x0A (READ|WRITE) give true, and 0x12 (READ|NOTIFY) give
                // false.
                boolean writable = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0
                        || (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0;
                Map<String, Object> characteristicInfo = MapFactory.mapOf(
                        new KeyValue("uuid", characteristic.getUuid().toString().toLowerCase(Locale.ROOT)),
                        new KeyValue("writable", writable)
                );
                characteristics.add(characteristicInfo);
            }
            gattServiceList.add(MapFactory.mapOf(uuidEntry, new KeyValue("characteristics", characteristics)));
        }

        // replied is already true here, so neither the timeout nor a disconnect can reply while
        // this posted task is pending.
        mainActivity.mainHandler.post(() -> sendServicesReply(result, device, gattServiceList));
    }

    /**
     * Runs on the main thread through the posted task, which is where the bond state is read.
     */
    private static final void sendServicesReply(MethodChannel.Result result, BluetoothDevice device, List<? extends Map<String, Object>> servicesList) {
        // "connected" is always true because this reply is reached only after a successful
        // discovery.
        Map<String, Object> payload = MapFactory.mapOf(
                new KeyValue("connected", true),
                new KeyValue("isBonded", device.getBondState() == BluetoothDevice.BOND_BONDED),
                new KeyValue("services", servicesList)
        );
        result.success(payload);
    }
}
