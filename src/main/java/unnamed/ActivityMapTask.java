package unnamed;

import com.landedor.remotely.remotely.MainActivity;
import com.landedor.remotely.remotely.BluetoothBroadcastReceiver;
import com.landedor.remotely.remotely.CombinedScanCallback;

import java.util.Map;

/**
 * A task, posted to the main thread, that hands a scan result to the activity's scan sink: 2 for
 * a classic result from the broadcast receiver, 3 for an LE result from the scan callback.
 */
public final class ActivityMapTask implements Runnable {
    private final MainActivity activity;
    private final Map map;
    private final int id;

    public ActivityMapTask(MainActivity activity, Map map, int id) {
        this.activity = activity;
        this.map = map;
        this.id = id;
    }

    @Override
    public void run() {
        switch (id) {
            case 2:
                BluetoothBroadcastReceiver.dispatchScanResult(activity, map);
                break;
            case 3:
                CombinedScanCallback.dispatchScanResult(activity, map);
                break;
            default:
                throw new IllegalStateException("No scan task number " + id);
        }
    }
}
