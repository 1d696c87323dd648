/*
 * Manages one GATT connection to a BLE device and serves as its callback, turning link events into
 * OnDeviceStateChange calls posted through a Handler and moving text to and from chosen
 * characteristics. connectDevice opens the link; on connect it starts service discovery and an
 * RSSI polling thread. Outgoing text is queued by sendTextWidthQueue, and a worker thread writes
 * at most 500 characters after a 100 ms pause; each acknowledged write then sends the rest of that
 * message, the next queued one, or reports the end. Notifications from the characteristic given to
 * enabledNotification reach onMessageReceived, and once close runs the instance takes no new
 * connections.
 */
package tw.com.teltenix.rs232toble.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import tw.com.teltenix.rs232toble.adapter.ScanResultAdapter;

public class BleConnector extends BluetoothGattCallback {
    private final String TAG = getClass().getSimpleName();
    private Context mContext;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt gatt;
    private BluetoothDevice device;
    private Handler UIHandler;
    private OnDataTransport mOnDataTransport;

    /**
     * Marked volatile because the GATT callback thread and the RSSI polling thread read and write
     * these flags alongside the caller's thread.
     */
    private volatile boolean isConnected;
    /**
     * Set by connectDevice and cleared by any connection state callback, so a second connectDevice
     * before that callback is ignored.
     */
    private boolean isConnecting;
    private OnDeviceStateChange mOnDeviceStateChange;
    /**
     * Nothing here sets it back to false, so after close this instance cannot connect again and
     * isConnected() reports false.
     */
    private volatile boolean isClosed;



    public BleConnector(Context context) {
        mContext = context;
        BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // A Handler built without a Looper binds to the creating thread's Looper, so listener
        // calls posted through it run on that thread; the object must be created on a thread that
        // has one, such as the main thread.
        UIHandler = new Handler();
        isClosed = false;
    }

    public void setOnDeviceStateChange(OnDeviceStateChange onDeviceStateChange) {
        mOnDeviceStateChange = onDeviceStateChange;
    }

    public boolean isConnected() {
        return isConnected && !isClosed;
    }

    public void connectDevice(ScanResultAdapter.BleDevice bleDevice) {
        // Ignored while an attempt is pending or after close.
        if (!isConnecting && !isClosed) {
            isConnecting = true;

            device = mBluetoothAdapter.getRemoteDevice(bleDevice.getDevice().getAddress());
            // The connection before is released first. autoConnect false makes one direct attempt
            // instead of waiting in the background for the device to appear.
            if (gatt != null) gatt.close();
            gatt = device.connectGatt(mContext, false, this);
        }
    }

    public void disconnect() {
        // The resulting STATE_DISCONNECTED callback clears isConnected and notifies the listener.
        if (isConnected) {
            gatt.disconnect();
        }
    }

    /**
     * Disconnects if linked, releases the GATT client and clears the write target; setting
     * isClosed then blocks connectDevice, ends the RSSI loop and makes isConnected() false.
     */
    public void close() {
        if (isConnected) {
            gatt.disconnect();
        }

        if (gatt != null) {
            gatt.close();

            characteristicToWrite = null;
            //Custom
            characteristic2 = null;
            characteristic3 = null;
        }
        isClosed = true;
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }


    private static final String UUID_CUSTOM_SERVICE = "49535343-fe7d-4ae5-8fa9-9fafd205e455";
    private static final String UUID_CUSTOM_CHARACTERISTIC_1= "49535343-1e4d-4bd9-ba61-23c647249616";
    private static final String UUID_CUSTOM_CHARACTERISTIC_2 = "49535343-8841-43f4-a8d4-ecbe34729bb3";
    private static final String UUID_CUSTOM_CHARACTERISTIC_3 = "49535343-4c8a-39b3-2f49-511cff073b7e";
    private static final String UUID_CHARACTERISTIC_NOTIFICATION_DESCRIPTOR = "00002902-0000-1000-8000-00805f9b34fb";

    private BluetoothGattCharacteristic characteristicToWrite;
    private BluetoothGattCharacteristic characteristicToReceive;
    //Custom
    private BluetoothGattCharacteristic characteristic2;
    private BluetoothGattCharacteristic characteristic3;


    /**
     * Stores the characteristic as the receive target even when disabling, sets the local
     * notification flag, then writes the enable or disable value to the descriptor so the device
     * starts or stops sending. If the characteristic has no such descriptor, only the local flag
     * changes.
     */
    public void enabledNotification(BluetoothGattCharacteristic characteristic, boolean isEnable) {
        if (gatt != null && characteristic != null) {
            characteristicToReceive = characteristic;
            gatt.setCharacteristicNotification(characteristic, isEnable);

            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(UUID_CHARACTERISTIC_NOTIFICATION_DESCRIPTOR));
            if (descriptor != null) {
                descriptor.setValue(isEnable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            }
        }
    }

    /**
     * Pause in milliseconds before each chunk is written on its worker thread.
     */
    private final int delay = 100;
    public void setOnDataTransport(OnDataTransport callback) {
        mOnDataTransport = callback;
    }

    /**
     * True from the first enqueue until onCharacteristicWrite drains the queue, and reset on each
     * new connection; while it is true, sendTextWidthQueue only appends.
     */
    private boolean writing;

    /**
     * The head entry is the message being sent; it is removed only after its last chunk is
     * acknowledged.
     */
    private List<String> textQueue = new ArrayList<>();

    /**
     * Every call replaces the write target, so messages still queued go to the characteristic from
     * the most recent call.
     */
    public void sendTextWidthQueue(String sendText,BluetoothGattCharacteristic characteristic) {
        characteristicToWrite = characteristic;
        textQueue.add(sendText);
        if (!writing) {
            // Set now, since the write starts only after the delay.
            writing = true;
            sendText(sendText);
        }
    }

    /**
     * Holds the part of the current message past the chunk in flight, or null when that chunk is
     * the message's last part.
     */
    private String splitTextWaitingForWrite;


    /**
     * Runs on a new thread so the pause does not block the caller. Null or empty text issues no
     * write.
     */
    private void sendText(final String text1) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                String text = text1;


                if(characteristicToWrite != null) {
                    if (text != null && text.length() > 0) {
                        writing = true;
                        // Chunking example: a 1200-character message writes characters 0 to 499
                        // and keeps 700 here; the next acknowledgment writes 500 more and keeps
                        // 200; the last writes 200 and sets the remainder to null. The limit
                        // counts characters, not encoded bytes.
                        if (text.length() > 500) {
                            splitTextWaitingForWrite = text.substring(500);
                            text = text.substring(0, 500);

                            characteristicToWrite.setValue(text);
                            gatt.writeCharacteristic(characteristicToWrite);
                        } else {
                            splitTextWaitingForWrite = null;
                            characteristicToWrite.setValue(text);
                            gatt.writeCharacteristic(characteristicToWrite);
                        }
                    }
                }else{
                    logW("tideQControlKeyboard Characteristic not matched !");
                }

            }
        }).start();
    }






    @Override
    public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
        // Cleared for every state and status so that connectDevice can be called again.
        isConnecting = false;
        if (status == BluetoothGatt.GATT_SUCCESS) {
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    logD("device: " + device.getAddress() + " has been connected.");
                    isConnected = true;
                    // A new link starts with no write in flight and nothing left from the link before.
                    writing = false;
                    textQueue.clear();
                    // Results arrive in onServicesDiscovered.
                    gatt.discoverServices();

                    //讀取 RSSI 更新
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Polls every 2500 ms. The flags are checked before each read, so
                            // polling stops once the link is disconnected, closed or replaced.
                            while (isConnected && !isClosed && gatt == BleConnector.this.gatt) {
                                gatt.readRemoteRssi();
                                try {
                                    Thread.sleep(2500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }).start();

                    // Listener calls go through UIHandler so they run on its thread rather than
                    // the GATT callback thread.
                    if (mOnDeviceStateChange != null) {
                        UIHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mOnDeviceStateChange.onConnected();
                            }
                        });
                    }
                    break;

                case BluetoothProfile.STATE_DISCONNECTED:
                    logI("device: " + device.getAddress() + " has been disconnected.");
                    // Clearing this also ends the RSSI polling loop at its next check.
                    isConnected = false;
                    if (mOnDeviceStateChange != null) {
                        UIHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mOnDeviceStateChange.onDisconnected();
                            }
                        });
                    }
                    break;
            }

        } else {
            // Any non-success status counts as failure, whatever newState says.
            logW("connection failed. status " + status);
            isConnected = false;
            if (mOnDeviceStateChange != null) {
                UIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mOnDeviceStateChange.onStateFailed();
                    }
                });
            }
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            List<BluetoothGattService> services = gatt.getServices();
            if (services != null) {
                logI("Service Discovered: --- " + gatt.getServices().size() + " services.");

                for (BluetoothGattService service : services) {

                    if (service.getUuid().toString().equalsIgnoreCase(UUID_CUSTOM_SERVICE)) {
                        logI(" service uuid: " + service.getUuid().toString());

                        List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                        if (characteristics != null) {
                            for (BluetoothGattCharacteristic characteristic : characteristics) {
                                logI("   -- characteristic uuid: " + characteristic.getUuid().toString());

                                List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();
                                if (descriptors != null) {
                                    for (BluetoothGattDescriptor descriptor : descriptors) {
                                        logI("     -- descriptor uuid: " + descriptor.getUuid().toString());
                                    }
                                }
                            }
                        }
                    }

                }
            }
        } else {
            logI("Services Discovered failed. status " + status);
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        logI("onCharacteristicRead: " + status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // Only a read of the characteristic with the write target's UUID is logged, decoded as
            // text from offset 0.
            if (characteristic.getUuid().equals(characteristicToWrite.getUuid())) {
                String messageFrom = characteristic.getStringValue(0);
                logD("Message: " + messageFrom);
            }

        }

        super.onCharacteristicRead(gatt, characteristic, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        logI("onCharacteristicWrite: " + status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // Write acknowledgments drive the send queue; a non-success status or another
            // characteristic leaves the queue and remainder untouched.
            if (characteristic.getUuid().equals(characteristicToWrite.getUuid())) {
                // Part of the message remains, so it is reported and sent as the next chunk, which
                // sets a new remainder or null.
                if (!TextUtils.isEmpty(splitTextWaitingForWrite)) {
                    if (mOnDataTransport != null) {
                        mOnDataTransport.onDataTransport(splitTextWaitingForWrite);
                    }
                    sendText(splitTextWaitingForWrite);
                } else {
                    // The message is fully written, so drop it and either start the next queued
                    // one or finish.
                    textQueue.remove(0);

                    if (textQueue.size() > 0) {
                        if (mOnDataTransport != null) {
                            // The listener hears of each message just before it is sent, but not
                            // of the first message of a batch, which sendTextWidthQueue sends
                            // without this call.
                            mOnDataTransport.onDataTransport(textQueue.get(0));
                        }
                        sendText(textQueue.get(0));
                    } else {
                        writing = false;
                        if (mOnDataTransport != null) mOnDataTransport.onTransportFinish();
                    }
                }
            }

        }
        super.onCharacteristicWrite(gatt, characteristic, status);
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        logI("onDescriptorRead: " + status);

        if (status == BluetoothGatt.GATT_SUCCESS) {
            // Logs the raw bytes as signed decimals joined by spaces, e.g. {1, 0} logs as "1 0".
            byte[] messageBytes = descriptor.getValue();
            StringBuilder messageByteBuilder = new StringBuilder();
            for (byte byteChar : messageBytes) {
                if (messageByteBuilder.length() > 0) {
                    messageByteBuilder.append(" ");
                }
                messageByteBuilder.append(byteChar);
            }

            logD("onDescriptorRead: " + messageByteBuilder.toString());
        }
        super.onDescriptorRead(gatt, descriptor, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        logI("onDescriptorWrite: " + status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // After notifications are enabled, the written value ENABLE_NOTIFICATION_VALUE logs as
            // "1 0".
            byte[] messageBytes = descriptor.getValue();
            StringBuilder messageByteBuilder = new StringBuilder();
            for (byte byteChar : messageBytes) {
                if (messageByteBuilder.length() > 0) {
                    messageByteBuilder.append(" ");
                }
                messageByteBuilder.append(byteChar);

            }

            logD("onDescriptorWrite: " + messageByteBuilder.toString());
        }
        super.onDescriptorWrite(gatt, descriptor, status);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

        logI("onCharacteristicChanged");
        // Only values from the characteristic set by enabledNotification are forwarded, decoded as
        // text from offset 0. The listener is called directly on the GATT callback thread, unlike
        // the state listener.
        if (characteristicToReceive != null && characteristic.getUuid().equals(characteristicToReceive.getUuid())) {
            String messageFrom = characteristic.getStringValue(0);
            logD("Message: " + messageFrom);
            if (mOnDataTransport != null) {
                mOnDataTransport.onMessageReceived(messageFrom);
            }
        }

        super.onCharacteristicChanged(gatt, characteristic);
    }

    private void logI(String log) {
        Log.i(TAG, log);
    }

    private void logD(String log) {
        Log.d(TAG, log);
    }

    private void logW(String log) {
        Log.w(TAG, log);
    }

    private void logE(String log) {
        Log.e(TAG, log);
    }

    /**
     * Interface definition for a callback to be invoked when a Bluetooth device connection state changed.
     */
    public interface OnDeviceStateChange {
        /**
         * Posted through UIHandler after STATE_CONNECTED, once service discovery has been
         * requested.
         */
        void onConnected();

        void onDisconnected();

        /**
         * Posted when a connection state callback reports a non-success status.
         */
        void onStateFailed();
    }

    /**
     * Interface definition for a callback to be invoked when Data transporting to the Bluetooth Device or Message received from device.
     */
    public interface OnDataTransport {
        /**
         * Called on the GATT callback thread with the next message or remainder about to be
         * written.
         */
        void onDataTransport(String text);

        /**
         * Called once the queue is empty after the last acknowledged write.
         */
        void onTransportFinish();

        /**
         * Called on the GATT callback thread with each notification's value as text.
         */
        void onMessageReceived(String message);
    }

    /**
     * Implementation of {@link OnDataTransport} that subclasses can extend if they want
     * to listen for a subset of callbacks. It implements all methods as "noop".
     */
    public static class OnDataTransportAdapter implements OnDataTransport {
        @Override
        public void onDataTransport(String text) {

        }

        @Override
        public void onTransportFinish() {

        }

        @Override
        public void onMessageReceived(String message) {

        }
    }


}
