package unnamed;

import com.landedor.remotely.remotely.MainActivity;
import com.landedor.remotely.remotely.BluetoothBroadcastReceiver;

import kotlin.Unit;

/**
 * A {@link ValueCallback} bound to the activity, whose number picks what it runs: 2 emits the
 * receiver's adapterOn state once HID registration has finished.
 */
public final class ActivityBooleanCallback implements ValueCallback {
    private final MainActivity activity;
    private final int id;

    public ActivityBooleanCallback(MainActivity activity, int id) {
        this.activity = activity;
        this.id = id;
    }

    @Override
    public Unit invoke(Object value) {
        switch (id) {
            case 2:
                return BluetoothBroadcastReceiver.dispatchAdapterOn(activity, (Boolean) value);
            default:
                throw new IllegalStateException("No activity callback number " + id);
        }
    }
}
