package androidx.core.app;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for androidx.core's ActivityCompat (served only as an AAR that this Maven build cannot
 * use): hands the permission calls on to the framework's Context and Activity.
 */
public class ActivityCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
