package tw.com.teltenix.rs232toble.util;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Screen measurements in pixels.
 */
public class ScreenConfig {

    /**
     * Returns {width, height} of the activity's window in pixels.
     */
    public static int[] getWindowSize(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }
}
