package unnamed;

import android.bluetooth.BluetoothDevice;

import com.landedor.remotely.remotely.GattInspectCallback;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;

/**
 * A task, posted to the main thread, that answers a Flutter call with a list: 4 sends the GATT
 * callback's services reply for the device.
 */
public final class ReplyTask implements Runnable {
    private final int id;
    private final MethodChannel.Result result;
    private final BluetoothDevice device;
    private final List list;

    public ReplyTask(int id, MethodChannel.Result result, BluetoothDevice device, List list) {
        this.id = id;
        this.result = result;
        this.device = device;
        this.list = list;
    }

    @Override
    public void run() {
        switch (id) {
            case 4:
                GattInspectCallback.dispatchServicesReply(result, device, (ArrayList) list);
                break;
            default:
                throw new IllegalStateException("No reply task number " + id);
        }
    }
}
