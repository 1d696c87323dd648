/*
 * Checks runtime permissions against the given activity and launches the system permission
 * request, keeping one pending callback that onRequestPermissionsResult runs when the answer is a
 * grant. The activity must forward its permission result here for the callback to fire.
 */
package tw.com.teltenix.rs232toble.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionManager {
    /**
     * Every request uses this one code, so results carrying any other code are ignored.
     */
    private final int REQUEST_PERMISSION = 1;

    private Activity mActivity;
    private RequestPermissionCallback mRequestPermissionCallback;

    public PermissionManager(Activity activity) {
        mActivity = activity;
    }

    public boolean checkIfNeedPermission(String permission){
        return ContextCompat.checkSelfPermission(mActivity, permission) != PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermission(RequestPermissionCallback callback, String... permission){
        // Replaces any earlier pending callback; only the most recent one can be called.
        mRequestPermissionCallback = callback;
        ActivityCompat.requestPermissions(mActivity, permission, REQUEST_PERMISSION);
    }

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults){
        switch (requestCode) {
            case REQUEST_PERMISSION:
                // Only the first permission's result is checked; on a denial the callback is kept
                // and not called.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (mRequestPermissionCallback != null)
                        mRequestPermissionCallback.onPermissionGranted();
                    mRequestPermissionCallback = null;
                }
                break;
        }
    }

    public interface RequestPermissionCallback{
        void onPermissionGranted();
    }
}
