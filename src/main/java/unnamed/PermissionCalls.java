/*
 * Wraps the Context and Activity runtime permission methods as static calls. A check answers at
 * once. A request only opens the prompt and returns, leaving the outcome to the activity's result
 * callback, so callers must keep their pending state until that callback runs.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;

/**
 * Runtime permission calls of API 23 and later.
 */
public final class PermissionCalls {
    private PermissionCalls() {
    }

    /** PERMISSION_GRANTED or PERMISSION_DENIED for this app. */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    /** Opens the permission prompt; its answer comes to onRequestPermissionsResult. */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
