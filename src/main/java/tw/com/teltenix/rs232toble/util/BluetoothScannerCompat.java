/*
 * Wraps Bluetooth LE scanning so one object picks between the API 21 scanner with ScanCallback and
 * the older adapter LeScanCallback, and relays adapter and connection state broadcasts to a
 * listener. A Builder creates the instance in init, fetching the adapter and a PermissionManager,
 * then stores the callbacks that the scan methods choose from. The owning activity drives the
 * lifecycle: onCreate registers the broadcast receiver, onDestroy unregisters it and stops any
 * running scan. The activity must forward onRequestPermissionsResult here, or the location
 * permission request from checkPermissionNeeded never reports back. startScan and stopScan share
 * the scanning flag and pick a callback with the same test.
 */
package tw.com.teltenix.rs232toble.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.List;

public class BluetoothScannerCompat {
    private final String TAG = this.getClass().getSimpleName();

    private Activity mActivity;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mLeScanner;
    /**
     * Used only when the API 21 scanner can also be obtained; otherwise the legacy bleScanCallback
     * is used.
     */
    private ScanCallback bleScanCallbackPlus;
    /**
     * Filters and settings are applied only when both are set; if either is null the scan runs
     * without them.
     */
    private List<ScanFilter> scanFilters;
    private ScanSettings scanSettings;
    private BluetoothAdapter.LeScanCallback bleScanCallback;
    private OnBleStateChange mOnBleStateChange;
    private PermissionManager mPermissionManager;

    /**
     * Starts true and stays so until onCreate registers the receiver; onDestroy sets it back.
     */
    private boolean destroyed = true;
    /**
     * Keeps startScan from starting a second scan while one is running. stopScan clears it, and
     * onDestroy stops a running scan and clears it.
     */
    private boolean scanning;

    /**
     * Private so instances come only from Builder.init, which fills in the adapter and permission
     * manager that most methods use without null checks.
     */
    private BluetoothScannerCompat(Activity activity) {
        this.mActivity = activity;
    }

    /* ======================================================
        public interface
       ====================================================== */

    public void enable(){
        // Asks the system to show its turn-on-Bluetooth prompt; the outcome is not returned here,
        // and state changes reach the listener through the receiver only if onCreate has run.
        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        mActivity.startActivity(enableIntent);
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    public boolean isBluetoothEnabled(){
        return mBluetoothAdapter.isEnabled();
    }

    public boolean isLocationServiceEnabled(){
        // Below API 23 nothing is checked and the result stays true.
        boolean flag = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            LocationManager locationManager = (LocationManager)mActivity.getSystemService(Context.LOCATION_SERVICE);
            flag  = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            // Either provider counts: the result is true if GPS or network location is on.
            flag |= locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }

        return flag;
    }

    /**
     * Returns true without asking when either location permission is already granted. When both
     * are missing it starts the system request and returns false; the callback runs later, and
     * only if the first result is a grant.
     */
    public boolean checkPermissionNeeded(PermissionManager.RequestPermissionCallback callback) {
        boolean flag = false;

        if (mPermissionManager.checkIfNeedPermission(Manifest.permission.ACCESS_COARSE_LOCATION) &&
                mPermissionManager.checkIfNeedPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            mPermissionManager.requestPermission(
                    callback,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION);
        } else {
            flag = true;
        }

        return flag;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void startScan(){
        // A call made while a scan is running does nothing, so the same callback is not registered
        // twice.
        if (!scanning) {
            scanning = true;

            // lazy init
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (mLeScanner == null) {
                    // getBluetoothLeScanner returns null while Bluetooth is off, and then the
                    // legacy branch below is tried instead.
                    mLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
                }
            }

            // Both callbacks may be set; the API 21 callback wins whenever the scanner exists.
            if (mLeScanner != null && bleScanCallbackPlus != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                // >= API 21
                Log.d(TAG, "startScan() called with API 21+");
                if (scanFilters != null && scanSettings != null) {
                    Log.d(TAG, "with filter");
                    mLeScanner.startScan(scanFilters, scanSettings, bleScanCallbackPlus);
                } else {
                    Log.d(TAG, "without filter");
                    mLeScanner.startScan(bleScanCallbackPlus);
                }
            } else if (mBluetoothAdapter != null && bleScanCallback != null) {
                // >= API 18
                Log.d(TAG, "startScan() called with API 18+");
                mBluetoothAdapter.startLeScan(bleScanCallback);
            } else {
                // Reached when the Builder was given no callback, or only the API 21 one while no
                // scanner could be obtained.
                throw new IllegalStateException("no callbacks found");
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void stopScan(){
        // Cleared first, so the flag drops even when the adapter is off and no platform stop call
        // is made.
        scanning = false;

        // call method only when the bluetooth adapter is enabled
        if (mBluetoothAdapter.isEnabled()) {
            // no need for lazy init
            // if scan callback is not initialized, it should never call the method
            if (mLeScanner != null && bleScanCallbackPlus != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // >= API 21
                Log.d(TAG, "stopScan() called with API 21+");
                // Uses the same condition order as startScan, so the callback that started the
                // scan is the one stopped.
                mLeScanner.stopScan(bleScanCallbackPlus);
            } else if (mBluetoothAdapter != null && bleScanCallback != null) {
                // >= API 18
                Log.d(TAG, "stopScan() called with API 18+");
                mBluetoothAdapter.stopLeScan(bleScanCallback);
            }
        }
    }

    /* ======================================================
            Lifecycle Methods
       ====================================================== */

    public void onCreate() {
        // Forwards adapter state and connection state broadcasts to OnBleStateChange. onDestroy
        // must unregister it.
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        mActivity.registerReceiver(mBluetoothEnabledReceiver, filter);
        destroyed = false;
    }

    public void onDestroy() {
        // The receiver is registered only in onCreate, so this call must follow it.
        mActivity.unregisterReceiver(mBluetoothEnabledReceiver);
        destroyed = true;
        // stopScan reaches the platform only while the adapter is enabled.
        if (scanning) stopScan();
    }

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        mPermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /* ======================================================
        Builder
       ====================================================== */

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static class Builder{
        /**
         * Created by init; every setter and build write into or return it, so init must be called
         * first.
         */
        private BluetoothScannerCompat mBluetoothScannerCompat;
        private Activity mActivity;

        public Builder(Activity activity){
            mActivity = activity;
        }

        public Builder init() throws IllegalStateException {
            mBluetoothScannerCompat = new BluetoothScannerCompat(mActivity);
            mBluetoothScannerCompat.mPermissionManager = new PermissionManager(mActivity);

            // Obtain the Bluetooth adapter
            mBluetoothScannerCompat.mBluetoothAdapter = ((BluetoothManager) mActivity.getSystemService(Context.BLUETOOTH_SERVICE))
                    .getAdapter();

            if (mBluetoothScannerCompat.mBluetoothAdapter == null) {
                // Thrown when the system gives no Bluetooth adapter, so callers of init must be
                // ready to catch it.
                throw new IllegalStateException("此裝置不支援低功耗藍芽裝置");
            }

            return this;
        }

        /**
         * Null values are allowed: a null callback leaves the API 21 path unused, and null filters
         * or settings make startScan scan unfiltered.
         */
        public Builder setOnScanCallback(@Nullable List<ScanFilter> scanFilters, @Nullable ScanSettings scanSettings, @Nullable ScanCallback scanCallback){
            mBluetoothScannerCompat.bleScanCallbackPlus = scanCallback;
            mBluetoothScannerCompat.scanFilters = scanFilters;
            mBluetoothScannerCompat.scanSettings = scanSettings;
            return this;
        }

        public Builder setOnScanCallback(@Nullable BluetoothAdapter.LeScanCallback scanCallback){
            mBluetoothScannerCompat.bleScanCallback = scanCallback;
            return this;
        }

        public Builder setOnBleStateChange(OnBleStateChange callback){
            mBluetoothScannerCompat.mOnBleStateChange = callback;
            return this;
        }

        public BluetoothScannerCompat build(){
            // Returns the instance made by init; onCreate still has to be called before state
            // broadcasts are delivered.
            return mBluetoothScannerCompat;
        }

    }

    /* ======================================================
        Internal Callbacks
       ====================================================== */

    private interface OnBleStateChange {
        void stateTurningOn();
        void stateOn();
        void stateTurningOff();
        void stateOff();
        void stateDisconnecting();
        void stateDisconnected();
        void stateConnecting();
        void stateConnected();
    }

    /**
     * Gives empty bodies for every state method, so a caller subclasses it and overrides only the
     * states it needs; it is also the public type through which a listener for the private
     * interface can be made.
     */
    public static class OnBleStateChangeAdapter implements OnBleStateChange{

        @Override
        public void stateTurningOn() {}
        @Override
        public void stateOn() {}
        @Override
        public void stateTurningOff() {}
        @Override
        public void stateOff() {}
        @Override
        public void stateConnecting() {}
        @Override
        public void stateConnected() {}
        @Override
        public void stateDisconnecting() {}
        @Override
        public void stateDisconnected() {}
    }

    private final BroadcastReceiver mBluetoothEnabledReceiver = new BroadcastReceiver() {
        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public void onReceive(Context context, Intent intent) {
            // Without a listener every broadcast is ignored.
            if (mOnBleStateChange != null) {
                // Connection states come in their own extra. A missing extra yields ERROR, which
                // matches no case and is ignored.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.ERROR));
                // Adapter states and connection states use distinct constants, so one switch
                // serves both extras.
                switch (state) {
                    case BluetoothAdapter.STATE_TURNING_ON:
                        mOnBleStateChange.stateTurningOn();
                        break;
                    case BluetoothAdapter.STATE_ON:
                        mOnBleStateChange.stateOn();
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        mOnBleStateChange.stateTurningOff();
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        mOnBleStateChange.stateOff();
                        break;
                    case BluetoothAdapter.STATE_CONNECTED:
                        mOnBleStateChange.stateConnected();
                        break;
                    case BluetoothAdapter.STATE_CONNECTING:
                        mOnBleStateChange.stateConnecting();
                        break;
                    case BluetoothAdapter.STATE_DISCONNECTED:
                        mOnBleStateChange.stateDisconnected();
                        break;
                    case BluetoothAdapter.STATE_DISCONNECTING:
                        mOnBleStateChange.stateDisconnecting();
                        break;
                }
            }
        }
    };

}
