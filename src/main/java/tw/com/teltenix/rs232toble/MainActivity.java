/*
 * Runs the main screen of a terminal that exchanges text with a BLE device. The user scans through
 * checkCanScan, which checks permission, Bluetooth and location before opening a dialog that fills
 * a ScanResultAdapter while scanning; picking an entry stores it as the static current device and
 * enables connect. BleConnector handles the connection, and its state callbacks toggle the write
 * and notification buttons and clear the chosen characteristics, which those buttons let the user
 * pick through showCharacteristicList. Send writes the input text to the write characteristic, and
 * each incoming message is placed above the earlier text.
 */
package tw.com.teltenix.rs232toble;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.util.ArrayList;
import java.util.List;

import tw.com.teltenix.rs232toble.adapter.CharacteristicAdapter;
import tw.com.teltenix.rs232toble.adapter.ScanResultAdapter;
import tw.com.teltenix.rs232toble.util.BleConnector;
import tw.com.teltenix.rs232toble.util.BluetoothScannerCompat;
import tw.com.teltenix.rs232toble.util.PermissionManager;
import tw.com.teltenix.rs232toble.util.ScreenConfig;
import tw.com.teltenix.rs232toble.view.LockableScrollView;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "Main";
    /**
     * Created in onCreate; checkCanScan asks it for the location permission and
     * onRequestPermissionsResult hands it the system's answer.
     */
    PermissionManager mPermissionManager;
    /**
     * Stays null when building the scanner throws IllegalStateException in onCreate; onDestroy
     * checks for that.
     */
    BluetoothScannerCompat mBluetoothScannerCompat;
    @Bind(R.id.scroll_root)     LockableScrollView scroll_root;
    @Bind(R.id.edit_input)      EditText editInput;
    @Bind(R.id.text_message)    TextView textMessage;
    @Bind(R.id.button_clear)    ImageView button_clear;
    @Bind(R.id.check_auto_new_line) CheckBox check_auto_new_line;
    @Bind(R.id.button_connect)    ImageView button_connect;
    @Bind(R.id.button_write)    ImageView button_write;
    @Bind(R.id.button_notification) ImageView button_notification;
    
    /**
     * Only one scan dialog at a time: checkCanScan dismisses the previous one, which also stops
     * its scan, before creating another.
     */
    private Dialog scanResultDialog;
    /**
     * Replaced by a new, empty adapter for every scan dialog; the scan callbacks set up in
     * onCreate read this field on each result, so results go into the newest list.
     */
    private ScanResultAdapter bleAdapter;
    /**
     * Shown while connecting and dismissed by each BleConnector state callback.
     */
    ProgressDialog progressDialog;
    private BleConnector bleConnector;
    private Dialog showCharacteristicDialog;
    /**
     * Adapter of the latest characteristic dialog; the click listeners passed to
     * showCharacteristicList resolve the picked position through it.
     */
    private CharacteristicAdapter characteristicAdapterListAdapter;
    /**
     * The toast last shown by toastMessage, kept so that the next message can cancel it.
     */
    private Toast toast;
    
    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);
        // The selected device is held statically in ScanResultAdapter, so it is cleared here; a
        // new activity instance starts with no device and with connect disabled until one is
        // picked.
        ScanResultAdapter.setCurrentSelectedDevice(null);
        mPermissionManager = new PermissionManager(this);
        final int[] windowsSize = ScreenConfig.getWindowSize(this);
        float offset_layout_title = getResources().getDimensionPixelOffset(R.dimen.actionbar_min_height);
        float offset_layout_input = getResources().getDimensionPixelOffset(R.dimen.layout_input_height);
        // The text area gets a quarter of what remains after the title bar and input heights are
        // taken from the second entry of the window size: with 1900 there and offsets 112 and 200,
        // (1900 - 312) / 4 gives 397 pixels; the cast applies before the division, so it is
        // whole-number division.
        int minHeight = (int)(windowsSize[1] - (offset_layout_title + offset_layout_input)) / 4;
        textMessage.setMinHeight(minHeight);
        textMessage.setMovementMethod(new ScrollingMovementMethod());
        // While a finger is on the message view, the outer LockableScrollView stops scrolling, so
        // drags move the message text instead of the page; lifting or cancelling turns it back on.
        // Returning false leaves the event to the TextView, whose ScrollingMovementMethod does the
        // scrolling.
        textMessage.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        scroll_root.setScrollingEnabled(false);
                    break;
    
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        scroll_root.setScrollingEnabled(true);
                    break;
                }
                return false;
            }
        });
        button_clear.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                textMessage.setText("");
            }
        });
        // If the builder's init or build throws IllegalStateException, its message is shown and
        // the activity finishes once the dialog is dismissed.
        try {
            BluetoothScannerCompat.Builder builder = new BluetoothScannerCompat.Builder(this).init();
            // Lollipop and newer use the ScanCallback API with one empty filter, which matches
            // every device, in low-power mode; older versions use LeScanCallback. Both paths wrap
            // each found device with its RSSI into the current bleAdapter.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                List<ScanFilter> scanFilters = new ArrayList<>();
                scanFilters.add(new ScanFilter.Builder().build());
                ScanSettings.Builder scanSettingBuilder = new ScanSettings.Builder();
                scanSettingBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_POWER);
                ScanSettings scanSettings = scanSettingBuilder.build();
                builder.setOnScanCallback(scanFilters, scanSettings, new ScanCallback() {
                    @Override public void onScanResult(int callbackType, ScanResult result) {
                        super.onScanResult(callbackType, result);
                        // bleAdapter is set here because scanning starts only in the scan dialog's
                        // onShow, after checkCanScan has created the adapter.
                        bleAdapter.addDevice(new ScanResultAdapter.BleDevice(result.getDevice(), result.getRssi()));
                    }
                });
            }
            else {
                builder.setOnScanCallback(new BluetoothAdapter.LeScanCallback() {
                    @Override
                    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                        bleAdapter.addDevice(new ScanResultAdapter.BleDevice(device, rssi));
                    }
                });
            }
            mBluetoothScannerCompat = builder.build();
            mBluetoothScannerCompat.onCreate();
        }
        catch (IllegalStateException ex) {
            new AlertDialog.Builder(this).setMessage(ex.getMessage()).setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            }).show();
        }
        // Created whether or not scanner setup succeeded, which onDestroy relies on when it calls
        // close without a null check.
        bleConnector = new BleConnector(this);
        bleConnector.setOnDeviceStateChange(new BleConnector.OnDeviceStateChange() {
            @Override public void onConnected() {
                dismissProgressDialog();
                button_write.setVisibility(View.VISIBLE);
                button_notification.setVisibility(View.VISIBLE);
                toastMessage("connected");
            }
    
            // After a disconnect the chosen characteristics belong to the old GATT connection, so
            // both are cleared and the buttons that pick them are hidden; a new connection starts
            // with nothing selected.
            @Override public void onDisconnected() {
                dismissProgressDialog();
                button_write.setVisibility(View.INVISIBLE);
                button_notification.setVisibility(View.INVISIBLE);
                characteristicToSend = null;
                characteristicToNotification = null;
                toastMessage("disconnected");
            }
    
            // Handled like a disconnect, with its own toast text.
            @Override public void onStateFailed() {
                dismissProgressDialog();
                button_write.setVisibility(View.INVISIBLE);
                button_notification.setVisibility(View.INVISIBLE);
                characteristicToSend = null;
                characteristicToNotification = null;
                toastMessage("disconnected with error");
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
        bleConnector.setOnDataTransport(new BleConnector.OnDataTransportAdapter() {
            @Override public void onMessageReceived(final String message) {
                // The views are only touched inside this Runnable on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        String readyMessage;
                        // New text goes in front of the existing text, so the newest message sits
                        // at the top: with auto new line on, receiving "a" then "b" shows
                        // "b\na\n", and with it off, "ba".
                        if (check_auto_new_line.isChecked()) readyMessage = message.concat("\n");
                        else readyMessage = message;
                        String preText = textMessage.getText().toString();
                        textMessage.setText(readyMessage.concat(preText));
                    }
                });
            }
        });
        // Start state: connect is disabled until a device is picked, and write and notification
        // stay hidden until onConnected shows them.
        enabledButton(button_connect, false);
        button_write.setVisibility(View.INVISIBLE);
        button_notification.setVisibility(View.INVISIBLE);
    }
    
    /**
     * Created once and shared by all buttons; MULTIPLY with gray darkens the icon to mark it
     * disabled.
     */
    PorterDuffColorFilter disableFilter = new PorterDuffColorFilter(Color.parseColor("#888888"), PorterDuff.Mode.MULTIPLY);
    /**
     * Sets the drawable's filter and the enabled flag together, so a button looks disabled exactly
     * when it ignores clicks; a null filter restores the original colours.
     */
    private void enabledButton(ImageView button, boolean enable){
        if (enable == true) {
            button.getDrawable().setColorFilter(null);
            button.setEnabled(true);
        }
        else {
            button.getDrawable().setColorFilter(disableFilter);
            button.setEnabled(false);
        }
    }
    /**
     * Works through the scan preconditions in order and stops at the first one missing: location
     * permission, then Bluetooth on, then location service on. Only the permission branch retries
     * by itself; the Bluetooth and location dialogs open system screens, and the user presses scan
     * again afterwards.
     */
    void checkCanScan(){
        if (mPermissionManager.checkIfNeedPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            mPermissionManager.requestPermission(new PermissionManager.RequestPermissionCallback() {
                @Override
                public void onPermissionGranted() {
                    // Re-runs every check after the grant, so the Bluetooth and location checks
                    // still apply.
                    checkCanScan();
                }
            }, Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        else if (mBluetoothScannerCompat.isBluetoothEnabled() == false) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setMessage("Need to open Bluetooth to find the device");
            dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    Intent myIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivity(myIntent);
                }
            });
            dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                }
            });
            dialog.show();
        }
        else if (mBluetoothScannerCompat.isLocationServiceEnabled() == false) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setMessage("Need to open Location to be found");
            dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(myIntent);
                }
            });
            dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                }
            });
            dialog.show();
        }
        else {
            // Each scan opens a fresh adapter and dialog, so results of a previous scan are not
            // carried over.
            bleAdapter = new ScanResultAdapter(this);
            if(scanResultDialog != null) scanResultDialog.dismiss();
            scanResultDialog = new AlertDialog.Builder(this)
                    .setTitle("Searching..")
                    .setAdapter(bleAdapter, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            // Picking an entry records the device statically and enables connect;
                            // the dialog closes on this pick, and its dismiss listener stops the
                            // scan.
                            ScanResultAdapter.setCurrentSelectedDevice(bleAdapter.getItem(which));
                            enabledButton(button_connect, true);
                        }
                    }).create();
            // Scanning is tied to the dialog: it starts when the dialog appears and stops on any
            // dismissal, including back or a tap outside.
            scanResultDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override public void onShow(DialogInterface dialog) {
                    mBluetoothScannerCompat.startScan();
                }
            });
            scanResultDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override public void onDismiss(DialogInterface dialog) {
                    mBluetoothScannerCompat.stopScan();
                }
            });
            scanResultDialog.show();
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // bleConnector is set unconditionally in onCreate, while the scanner may not be, hence the
        // null check only on the scanner.
        bleConnector.close();
        if (mBluetoothScannerCompat != null) mBluetoothScannerCompat.onDestroy();
    }
    
    /**
     * Posts to the UI thread so both clicks and connector callbacks can call it; a new dialog is
     * created only when none is showing, so repeated calls do not stack dialogs.
     */
    private void showProgressDialog(final String title, final String message){
        runOnUiThread(new Runnable() {
            @Override public void run() {
                if (progressDialog == null || progressDialog.isShowing() == false)
                progressDialog = ProgressDialog.show(MainActivity.this, title, message);
            }
        });
    }
    /**
     * Also posted to the UI thread, so it runs in order after a showProgressDialog posted earlier.
     */
    private void dismissProgressDialog(){
        runOnUiThread(new Runnable() {
            @Override public void run() {
                if (progressDialog != null)
                progressDialog.dismiss();
            }
        });
    }
    /**
     * Cancels the previous toast before showing the next, so a quick run of state messages
     * replaces one another instead of queueing.
     */
    private void toastMessage(final String message){
        runOnUiThread(new Runnable() {
            @Override public void run() {
                if (MainActivity.this.toast != null) {
                    toast.cancel();
                }
                toast = Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }
    /**
     * Reached through the view binder's listeners; the switch on the view id chooses the action.
     */
    @OnClick({R.id.button_scan, R.id.button_about, R.id.button_connect, R.id.button_write, R.id.button_notification, R.id.button_send})
    public void onClick(View view) {
        switch (view.getId()) {
            
            case R.id.button_scan:
            checkCanScan();
            break;
            
            case R.id.button_about:
            startActivity(new Intent(this, ActivityAbout.class));
            overridePendingTransition(R.anim.slide_in_from_right_to_left, R.anim.fade_out_half);
            break;
            
            case R.id.button_connect:
            // One button toggles: when not connected it connects to the selected device, otherwise
            // it disconnects.
            if (bleConnector.isConnected() == false) {
                ScanResultAdapter.BleDevice device = ScanResultAdapter.getCurrentSelectedDevice();
                // Without a selected device the alert shows and break leaves the switch, so no
                // progress dialog or connection attempt starts.
                if (device == null) {
                    new AlertDialog.Builder(this).setMessage("Did not choice any device yet").setNegativeButton(android.R.string.ok, null).show();
                    break;
                }
                // The progress dialog stays until one of the connector's state callbacks dismisses
                // it.
                showProgressDialog("Connect", "Connecting..");
                bleConnector.connectDevice(device);
            }
            else {
                bleConnector.disconnect();
            }
            break;
            
            case R.id.button_write:
            // The current choice is passed to the list adapter as lastCharacteristic; picking an
            // entry only stores it as the target for send, and nothing is written yet.
            showCharacteristicList(characteristicToSend, BluetoothGattCharacteristic.PROPERTY_WRITE, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    characteristicToSend = characteristicAdapterListAdapter.getItem(which);
                }
            });
            break;
            
            case R.id.button_notification:
            // Keeps notification on for one characteristic at a time: the first pick enables it, a
            // pick with another UUID disables the old one before enabling the new, and picking the
            // same UUID again changes nothing.
            showCharacteristicList(characteristicToNotification, BluetoothGattCharacteristic.PROPERTY_NOTIFY, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    BluetoothGattCharacteristic characteristic = characteristicAdapterListAdapter.getItem(which);
                    if(characteristicToNotification == null) {
                        characteristicToNotification = characteristic;
                        bleConnector.enabledNotification(characteristicToNotification, true);
                        lastEnabled = true;
                    }
                    else if (characteristicToNotification.getUuid().toString().equals(characteristic.getUuid().toString()) == false) {
                        bleConnector.enabledNotification(characteristicToNotification, false);
                        characteristicToNotification = characteristic;
                        bleConnector.enabledNotification(characteristicToNotification, true);
                        lastEnabled = true;
                    }
                }
            });
            break;
    
            case R.id.button_send:
            // Sends only when connected, a write characteristic is chosen and the input is not
            // empty; otherwise the click does nothing. The text stays in the field after sending.
            if(bleConnector.isConnected() && characteristicToSend != null)
            if (editInput.length() > 0)
            bleConnector.sendTextWidthQueue(editInput.getText().toString(), characteristicToSend);
            break;
        }
    }
    private boolean lastEnabled;
    private BluetoothGattCharacteristic characteristicToSend, characteristicToNotification;
    /**
     * Collects each characteristic of each discovered service whose property bits include the
     * given flag and lists them in a dialog whose clicks go to clickListener. With PROPERTY_WRITE
     * (0x08), properties 0x1A give 0x1A & 0x08 = 0x08 and are listed, while 0x12 gives 0 and is
     * skipped.
     */
    private void showCharacteristicList(BluetoothGattCharacteristic lastCharacteristic, int property, DialogInterface.OnClickListener clickListener) {
        List<BluetoothGattCharacteristic> mCharacteristicList = new ArrayList<>();
        BluetoothGatt gatt = bleConnector.getGatt();
        // Needs a GATT connection; the write and notification buttons that lead here are made
        // visible only in onConnected.
        if (gatt == null) {
            throw new IllegalStateException("not build connection yet");
        }
        List<BluetoothGattService> services = gatt.getServices();
        if (services != null)
        for (BluetoothGattService service : services) {
            List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
            if (characteristics != null)
            for (BluetoothGattCharacteristic characteristic : characteristics) {
                if ((characteristic.getProperties() & property) != 0) {
                    mCharacteristicList.add(characteristic);
                }
            }
        }
        // When nothing matches, no dialog appears and the click has no visible effect.
        if (mCharacteristicList.size() != 0) {
            // An older characteristic dialog is closed first, and characteristicAdapterListAdapter
            // is replaced before the listener can be called, so a picked position always maps into
            // this list.
            if (showCharacteristicDialog != null) showCharacteristicDialog.dismiss();
            characteristicAdapterListAdapter = new CharacteristicAdapter(this, lastCharacteristic);
            characteristicAdapterListAdapter.setShowingCharacteristic(mCharacteristicList);
            showCharacteristicDialog = new AlertDialog.Builder(this)
                    .setTitle("Select one Characteristic")
                    .setAdapter(characteristicAdapterListAdapter, clickListener)
                    .create();
            showCharacteristicDialog.show();
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Forwards the system's answer to the PermissionManager that issued the request from
        // checkCanScan.
        mPermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    
}
