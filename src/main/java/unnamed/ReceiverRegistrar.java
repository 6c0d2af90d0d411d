/*
 * Registers a broadcast receiver with an export flag in one static call.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

/**
 * Receiver registration of API 33 and later, which asks for an export flag.
 */
public final class ReceiverRegistrar {
    private ReceiverRegistrar() {
    }

    /**
     * Registers the receiver as exported, so the Bluetooth stack, which runs outside this app,
     * can deliver its broadcasts.
     */
    public static void register(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // RECEIVER_EXPORTED lets broadcasts sent from other processes reach the receiver, not only
        // those sent by this app itself.
        context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
    }
}
