/*
 * Uses BluetoothScannerCompat from outside, on a main activity built with setup. The first test
 * builds a scanner with a listener that records each callback and calls onCreate. It then sends
 * adapter state broadcasts through the activity and checks that the four states reach their four
 * callbacks in order, and that nothing arrives after onDestroy. The second test checks that
 * checkPermissionNeeded returns false and requests both location permissions when neither is
 * granted. It also checks that the callback runs once a granting result is passed back, and that
 * the method returns true without a new request once fine location is held.
 */
package tw.com.teltenix.rs232toble.util;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tw.com.teltenix.rs232toble.MainActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The scanner's state listener and permission helper, as a caller uses them.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothScannerCompatTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void adapterStatesReachTheListenerBetweenOnCreateAndOnDestroy() {
        final List<String> heard = new ArrayList<>();
        // The builder is used in this order: init, then the listener, then build.
        BluetoothScannerCompat scanner = new BluetoothScannerCompat.Builder(activity).init()
                .setOnBleStateChange(new BluetoothScannerCompat.OnBleStateChangeAdapter() {
                    @Override public void stateTurningOn() { heard.add("turning on"); }
                    @Override public void stateOn() { heard.add("on"); }
                    @Override public void stateTurningOff() { heard.add("turning off"); }
                    @Override public void stateOff() { heard.add("off"); }
                }).build();
        scanner.onCreate();
        broadcastState(BluetoothAdapter.STATE_TURNING_ON);
        broadcastState(BluetoothAdapter.STATE_ON);
        broadcastState(BluetoothAdapter.STATE_TURNING_OFF);
        broadcastState(BluetoothAdapter.STATE_OFF);
        assertEquals(Arrays.asList("turning on", "on", "turning off", "off"), heard);

        scanner.onDestroy();
        // After onDestroy a broadcast must no longer reach the listener, so the count stays at
        // four.
        broadcastState(BluetoothAdapter.STATE_ON);
        assertEquals(4, heard.size());
    }

    @Test
    public void checkPermissionNeededAsksForBothOnlyWhenNeitherIsGranted() {
        BluetoothScannerCompat scanner = new BluetoothScannerCompat.Builder(activity).init().build();
        // A one-element array lets the anonymous callback count grants.
        final int[] grants = {0};
        PermissionManager.RequestPermissionCallback callback = new PermissionManager.RequestPermissionCallback() {
            @Override public void onPermissionGranted() { grants[0]++; }
        };
        String[] both = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        // false means the permission is not held yet, so a request is made instead.
        assertFalse(scanner.checkPermissionNeeded(callback));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(both, request.requestedPermissions);
        assertEquals(0, grants[0]);
        // The result goes to the scanner, not to the activity, and with both permissions granted
        // the callback runs exactly once.
        scanner.onRequestPermissionsResult(request.requestCode, both,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(1, grants[0]);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Holding fine location alone is enough for true.
        assertTrue(scanner.checkPermissionNeeded(callback));
        // assertSame shows that no new request was recorded after the first one.
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
    }

    /**
     * Sends the state change through the activity and drains the main looper, so that a registered
     * receiver has run before the asserts.
     */
    private void broadcastState(int state) {
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
