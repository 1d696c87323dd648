/*
 * Drives the main activity through its buttons and dialogs, with Robolectric's Bluetooth shadows
 * acting as both the local radio and a remote peripheral. setUp turns on Bluetooth and GPS
 * location, names two remote devices, builds one primary service with two writable, two notifying
 * and one read-only characteristic, and then launches the activity. The helpers chain scan, pick
 * and connect so that each test starts from the state it needs. connect stores the newest
 * BluetoothGatt in a field, and recordWrites wraps that gatt's callback to capture what the app
 * writes. Writes arrive asynchronously, so the write test polls with timeouts instead of only
 * draining the looper.
 */
package tw.com.teltenix.rs232toble;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import tw.com.teltenix.rs232toble.adapter.ScanResultAdapter;
import tw.com.teltenix.rs232toble.view.LockableScrollView;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen, driven through its own buttons, with Robolectric's Bluetooth
 * shadows as the radio and the peripheral.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainActivityTest {
    /**
     * Descriptor UUID that characteristic() adds to every characteristic; cccd() reads back the
     * value the app wrote there for notifications.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * WRITE_1 and WRITE_2 carry the write property, NOTIFY_1 and NOTIFY_2 the notify property, and
     * the second of each also allows read. READ allows only read, so it must appear in neither
     * list.
     */
    private static final UUID WRITE_1 = UUID.fromString("0000aa01-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE_2 = UUID.fromString("0000aa02-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY_1 = UUID.fromString("0000bb01-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY_2 = UUID.fromString("0000bb02-0000-1000-8000-00805f9b34fb");
    private static final UUID READ = UUID.fromString("0000cc01-0000-1000-8000-00805f9b34fb");

    private Application application;
    private BluetoothAdapter adapter;
    private LocationManager locationManager;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Two devices with different names and addresses, so list rows and the selected device can be
     * told apart.
     */
    private BluetoothDevice deviceA, deviceB;
    private BluetoothGattService service;
    /**
     * The gatt from the most recent connect(). A reconnect replaces it, so a test that needs an
     * earlier one keeps it in a local.
     */
    private BluetoothGatt gatt;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        adapter = ((BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Bluetooth and the GPS provider are on by default, so a scan press reaches the device
        // list unless a test turns one of them off.
        shadowOf(adapter).setEnabled(true);
        locationManager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        deviceA = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(deviceA).setName("Alpha");
        deviceB = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        shadowOf(deviceB).setName("Beta");
        // Every connection is given this one service, so values the app writes or sets on
        // descriptors can be read back from it directly.
        service = new BluetoothGattService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(characteristic(WRITE_1, BluetoothGattCharacteristic.PROPERTY_WRITE));
        service.addCharacteristic(characteristic(WRITE_2, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_READ));
        service.addCharacteristic(characteristic(NOTIFY_1, BluetoothGattCharacteristic.PROPERTY_NOTIFY));
        service.addCharacteristic(characteristic(NOTIFY_2, BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ));
        service.addCharacteristic(characteristic(READ, BluetoothGattCharacteristic.PROPERTY_READ));
        // setup runs create, start, resume and makes the window visible, so views can be clicked
        // at once.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Every characteristic has read and write permission and the descriptor, so only its
     * properties decide which list it appears in.
     */
    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        return characteristic;
    }

    @Test
    public void startsWithMessageAreaConnectDisabledAndCharacteristicButtonsHidden() {
        // 1280 px high at xhdpi: (1280 - (112 + 144)) / 4
        assertEquals(256, ((TextView) activity.findViewById(R.id.text_message)).getMinHeight());
        // Connect starts disabled with a color filter on its icon, which picking a device removes,
        // as the picking test checks.
        ImageView connect = activity.findViewById(R.id.button_connect);
        assertFalse(connect.isEnabled());
        assertNotNull(connect.getDrawable().getColorFilter());
        // INVISIBLE, unlike GONE, keeps the buttons' space in the layout while they are hidden.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.button_write).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.button_notification).getVisibility());
    }

    @Test
    public void withoutBluetoothLeShowsTheMessageAndClosesWhenItIsDismissed() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // A second activity is built after BLE support is switched off, because the activity from
        // setUp has already passed that check.
        ActivityController<MainActivity> noBle = Robolectric.buildActivity(MainActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("此裝置不支援低功耗藍芽裝置", message(dialog));
        dialog.dismiss();
        // Draining the looper lets the dismiss handling run, and that handling must finish the
        // activity.
        idle();
        assertTrue(noBle.get().isFinishing());
        // Takes the extra activity through pause, stop and destroy.
        noBle.pause().stop().destroy();
    }

    @Test
    public void scanAsksPermissionThenNeedsBluetoothThenLocation() {
        // With the permission denied and Bluetooth off, the first scan press can only lead to the
        // permission request.
        shadowOf(application).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(adapter).setEnabled(false);
        click(R.id.button_scan);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // The grant goes on by itself to the Bluetooth check.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The result is delivered by hand, because Robolectric records the request but never
        // answers it.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        AlertDialog bluetooth = latestDialog();
        assertEquals("Need to open Bluetooth to find the device", message(bluetooth));
        // The positive button must start the system's request-enable intent.
        bluetooth.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(adapter).setEnabled(true);
        // Both location providers are turned off, so the location check finds no source enabled.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        click(R.id.button_scan);
        AlertDialog location = latestDialog();
        assertEquals("Need to open Location to be found", message(location));
        location.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void scanListsEachDeviceOnceWhileTheListShows() {
        AlertDialog list = openScanList();
        // The list dialog's title is read from appcompat's alertTitle view.
        assertEquals("Searching..", ((TextView) list.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        found(deviceA, -70);
        found(deviceB, -80);
        // Hearing deviceA again, with a stronger signal, must update its row rather than add one:
        // two rows, with Alpha first showing -50.
        found(deviceA, -50);
        ListView rows = list.getListView();
        assertEquals(2, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("Alpha", ((TextView) row.findViewById(R.id.text_name)).getText().toString());
        assertEquals("-50", ((TextView) row.findViewById(R.id.text_rssi)).getText().toString());

        list.dismiss();
        idle();
        // Dismissing the list must unregister every scan callback on the scanner.
        assertTrue(scanner().getScanCallbacks().isEmpty());

        // Leaving the screen while the list shows stops the scan too.
        openScanList();
        controller.pause().stop().destroy();
        // Destroying the activity while the list is showing must also leave no callback
        // registered.
        assertTrue(scanner().getScanCallbacks().isEmpty());
    }

    @Test
    public void pickingARowSelectsTheDeviceAndEnablesConnect() {
        scanAndPick(deviceB);
        ImageView connect = activity.findViewById(R.id.button_connect);
        assertTrue(connect.isEnabled());
        assertNull(connect.getDrawable().getColorFilter());
        // The selection is read through a static method on ScanResultAdapter, after the pick.
        assertEquals(deviceB.getAddress(), ScanResultAdapter.getCurrentSelectedDevice().getDevice().getAddress());

        // A new scan lists A and then B in the order they are heard. B, the picked device, is row
        // 1 and must be bold with a tag image; A is normal with no image.
        ListView rows = openScanList().getListView();
        found(deviceA, -60);
        found(deviceB, -60);
        View picked = rows.getAdapter().getView(1, null, rows);
        View other = rows.getAdapter().getView(0, null, rows);
        assertEquals(Typeface.BOLD, ((TextView) picked.findViewById(R.id.text_name)).getTypeface().getStyle());
        assertNotNull(((ImageView) picked.findViewById(R.id.image_tag)).getDrawable());
        assertEquals(Typeface.NORMAL, ((TextView) other.findViewById(R.id.text_name)).getTypeface().getStyle());
        assertNull(((ImageView) other.findViewById(R.id.image_tag)).getDrawable());
    }

    @Test
    public void connectNeedsADeviceThenConnectsAndDisconnects() {
        click(R.id.button_connect);
        // With no device selected, connect shows a dialog instead of connecting.
        assertEquals("Did not choice any device yet", message(latestDialog()));

        connect(deviceA);
        BluetoothGatt first = gatt;
        // The connecting progress dialog must close once the peripheral accepts the link.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("connected", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_write).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_notification).getVisibility());

        // Pressed while connected, connect disconnects and hides the characteristic buttons again.
        click(R.id.button_connect);
        assertEquals("disconnected", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.button_write).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.button_notification).getVisibility());

        click(R.id.button_connect);
        // Connecting again releases the connection before.
        assertTrue(shadowOf(first).isClosed());
        // A disconnect reported with a non-success status must give the error toast and close the
        // progress dialog.
        shadowOf(deviceA).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
        idle();
        assertEquals("disconnected with error", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void sendWritesTheTextInChunksToTheChosenWriteCharacteristic() throws Exception {
        connect(deviceA);
        // recordWrites must follow connect, because it wraps the callback of the gatt that connect
        // just stored.
        List<String> written = recordWrites();
        // This send comes before any write characteristic is chosen. The empty check further down
        // also covers it.
        type("ignored");
        click(R.id.button_send);

        // Only the two characteristics with the write property are listed, in the order they were
        // added to the service.
        AlertDialog list = characteristicList(R.id.button_write);
        assertEquals(Arrays.asList(WRITE_1.toString(), WRITE_2.toString()), rowNames(list));
        pickRow(list, 1);
        type("");
        // Empty text must not be written; the sleep gives an asynchronous write time to appear
        // before checking that none did.
        click(R.id.button_send);
        Thread.sleep(300);
        assertTrue(written.isEmpty());

        StringBuilder longText = new StringBuilder();
        // 1200 characters cycling through a to z, so each 500-character chunk has distinct
        // content.
        for (int i = 0; i < 1200; i++) longText.append((char) ('a' + i % 26));
        type(longText.toString());
        click(R.id.button_send);
        waitFor(written, 1);
        type("second");
        click(R.id.button_send);
        // Four writes in all: 0 to 500, 500 to 1000 and 1000 to 1200 of the long text, then
        // "second".
        waitFor(written, 4);
        assertEquals(Arrays.asList(longText.substring(0, 500), longText.substring(500, 1000), longText.substring(1000), "second"), written);
        // The chosen characteristic holds the last value written, and WRITE_1, never chosen, was
        // never given a value.
        assertEquals("second", service.getCharacteristic(WRITE_2).getStringValue(0));
        assertNull(service.getCharacteristic(WRITE_1).getValue());

        // A send that comes before the one before it has been written waits for it.
        type("third");
        click(R.id.button_send);
        type("fourth");
        click(R.id.button_send);
        // Both values arrive in order, and the sleep then shows that no extra write follows.
        waitFor(written, 6);
        Thread.sleep(300);
        assertEquals(Arrays.asList("third", "fourth"), written.subList(4, written.size()));

        // A message that the link dropped is not written again over the next connection.
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_UNKNOWN);
        type("lost");
        click(R.id.button_send);
        Thread.sleep(300);
        // Connect while connected disconnects; connect() then links to the same device again and
        // gets a new gatt.
        click(R.id.button_connect);
        connect(deviceA);
        // The new gatt needs its own recorder, and the write characteristic is chosen again on the
        // new connection.
        written = recordWrites();
        pickRow(characteristicList(R.id.button_write), 1);
        type("fifth");
        click(R.id.button_send);
        waitFor(written, 1);
        Thread.sleep(300);
        // Only "fifth" arrives, so "lost" was not kept for the new link.
        assertEquals(Collections.singletonList("fifth"), written);
    }

    @Test
    public void notificationTurnsTheChosenCharacteristicOnAndTheOldOneOff() {
        connect(deviceA);
        AlertDialog list = characteristicList(R.id.button_notification);
        assertEquals(Arrays.asList(NOTIFY_1.toString(), NOTIFY_2.toString()), rowNames(list));
        // Choosing a notify characteristic must write the enable value to its descriptor.
        pickRow(list, 0);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, cccd(NOTIFY_1));

        // Choosing another must write the disable value to the old characteristic and the enable
        // value to the new one.
        pickRow(characteristicList(R.id.button_notification), 1);
        assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, cccd(NOTIFY_1));
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, cccd(NOTIFY_2));

        // Reopening the list shows the current choice, row 1, in bold with a tag image.
        ListView rows = characteristicList(R.id.button_notification).getListView();
        View chosen = rows.getAdapter().getView(1, null, rows);
        assertEquals(Typeface.BOLD, ((TextView) chosen.findViewById(R.id.text_name)).getTypeface().getStyle());
        assertNotNull(((ImageView) chosen.findViewById(R.id.image_tag)).getDrawable());
    }

    @Test
    public void notifiedTextGoesBeforeTheShownTextAndClearEmptiesIt() {
        connect(deviceA);
        pickRow(characteristicList(R.id.button_notification), 0);
        TextView message = activity.findViewById(R.id.text_message);
        notifyValue(NOTIFY_1, "one");
        // A value from NOTIFY_2, which was not chosen, must not change the text.
        notifyValue(NOTIFY_2, "not chosen");
        ((CheckBox) activity.findViewById(R.id.check_auto_new_line)).setChecked(true);
        // With auto new line checked, the newer value goes in front of the older one, separated by
        // a line break: "two\none".
        notifyValue(NOTIFY_1, "two");
        assertEquals("two\none", message.getText().toString());

        activity.findViewById(R.id.button_clear).performClick();
        assertEquals("", message.getText().toString());
    }

    @Test
    public void aFingerOnTheMessageAreaLocksTheScrollView() {
        TextView message = activity.findViewById(R.id.text_message);
        LockableScrollView scroll = activity.findViewById(R.id.scroll_root);
        // A finger down on the message area must switch the scroll view's touch scrolling off, so
        // onTouchEvent returns false. Lifting the finger switches it back on, and ScrollView then
        // accepts the down event.
        message.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        assertFalse(scroll.onTouchEvent(touch(MotionEvent.ACTION_DOWN)));
        message.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
        assertTrue(scroll.onTouchEvent(touch(MotionEvent.ACTION_DOWN)));
    }

    /**
     * One event at (10, 10) with zero times; callers only vary the action.
     */
    private static MotionEvent touch(int action) {
        return MotionEvent.obtain(0, 0, action, 10, 10, 0);
    }

    /**
     * Runs everything posted to the main looper, so clicks and callbacks take effect before the
     * asserts.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private void type(String text) {
        ((EditText) activity.findViewById(R.id.edit_input)).setText(text);
    }

    /**
     * The cast fails if the latest dialog is not an appcompat AlertDialog, for example the
     * connecting ProgressDialog.
     */
    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * The shadow of the adapter's LE scanner; its registered callbacks are the running scans.
     */
    private ShadowBluetoothLeScanner scanner() {
        return shadowOf(adapter.getBluetoothLeScanner());
    }

    /**
     * Grants the permission first, so that with Bluetooth and location on, the scan press goes
     * straight to the device list.
     */
    private AlertDialog openScanList() {
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        click(R.id.button_scan);
        return latestDialog();
    }

    /** An advertisement heard by every running scan. */
    private void found(BluetoothDevice device, int rssi) {
        for (ScanCallback callback : scanner().getScanCallbacks()) {
            // Each result has no scan record and a timestamp of 0; only the device and rssi matter
            // here.
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, rssi, 0));
        }
        idle();
    }

    private static void pickRow(AlertDialog dialog, int row) {
        ListView rows = dialog.getListView();
        // Clicks with the row's own view, using its position as both position and id.
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
        idle();
    }

    private static List<String> rowNames(AlertDialog dialog) {
        ListView rows = dialog.getListView();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // Each row is built fresh through the adapter and its text_name label is read.
            names.add(((TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.text_name)).getText().toString());
        }
        return names;
    }

    private void scanAndPick(BluetoothDevice device) {
        AlertDialog list = openScanList();
        // The one device heard becomes row 0, which is picked.
        found(device, -60);
        pickRow(list, 0);
    }

    /** Picks the device, presses connect and lets the peripheral accept the link. */
    private void connect(BluetoothDevice device) {
        scanAndPick(device);
        click(R.id.button_connect);
        // The progress dialog must be up before the link is accepted.
        assertEquals("Connecting..", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // Each connect adds a gatt to the device's list, so the last one is the gatt the app is
        // using now.
        gatt = gatts.get(gatts.size() - 1);
        // The service is added before the connection is reported, so any service discovery after
        // the connection finds it.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).notifyConnection(device.getAddress());
        idle();
    }

    private AlertDialog characteristicList(int button) {
        click(button);
        return latestDialog();
    }

    private byte[] cccd(UUID characteristic) {
        return service.getCharacteristic(characteristic).getDescriptor(CCCD).getValue();
    }

    private void notifyValue(UUID uuid, String value) {
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
        characteristic.setValue(value);
        // Calls the app's gatt callback directly, as an incoming notification would, with the
        // value already set on the shared characteristic.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
        idle();
    }

    /** The peripheral's side: keeps each value written to it, in order. */
    private List<String> recordWrites() {
        // Synchronized because values may be added from another thread while waitFor polls the
        // size.
        final List<String> written = Collections.synchronizedList(new ArrayList<String>());
        final BluetoothGattCallback connector = shadowOf(gatt).getGattCallback();
        // The wrapper forwards write results and connection changes to the app's own callback.
        // Only these two callbacks are overridden.
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                written.add(characteristic.getStringValue(0));
                connector.onCharacteristicWrite(gatt, characteristic, status);
            }
            @Override public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                connector.onConnectionStateChange(gatt, status, newState);
            }
        });
        return written;
    }

    /**
     * Polls every 20 ms for up to 5 s, then asserts the exact count, so a surplus write fails as
     * well as a missing one.
     */
    private static void waitFor(List<String> written, int count) {
        long end = System.currentTimeMillis() + 5000;
        while (written.size() < count && System.currentTimeMillis() < end) SystemClock.sleep(20);
        assertEquals(count, written.size());
    }
}
