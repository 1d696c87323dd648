/*
 * Holds BLE scan results for a ListView, one row per device address showing its name and latest
 * RSSI. addDevice merges repeat sightings by address, updating the RSSI in place instead of adding
 * a row, while setDataList replaces the whole list; both ask the view to redraw. The selected
 * device lives in a static field shared by every instance and set or read through static
 * accessors, and getView bolds and marks the row whose address matches it.
 */
package tw.com.teltenix.rs232toble.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tw.com.teltenix.rs232toble.R;

public class ScanResultAdapter extends BaseAdapter {
    private List<BleDevice> list;
    private LayoutInflater inflater;
    private Context mContext;
    /**
     * Being static, the selection outlives any single adapter and every instance sees the same
     * value; rows are matched to it by address, not by object identity.
     */
    private static BleDevice currentSelectedDevice;

    public ScanResultAdapter(Context context) {
        mContext = context;
        inflater = LayoutInflater.from(context);
        list = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    public static BleDevice getCurrentSelectedDevice() {
        return currentSelectedDevice;
    }

    public static void setCurrentSelectedDevice(BleDevice currentSelectedDevice) {
        ScanResultAdapter.currentSelectedDevice = currentSelectedDevice;
    }

    @Override
    public BleDevice getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }



    /**
     * Linear search by address. Example: a second sighting of an address already listed, now with
     * RSSI -60, keeps the first BleDevice object and its position but stores -60 as its RSSI.
     */
    public void addDevice(BleDevice newDevice) {
        BleDevice existedDevice = null;
        for (BleDevice device : list) {
            if (device.getDevice().getAddress().equals(newDevice.getDevice().getAddress())) {
                existedDevice = device;
                break;
            }
        }

        if (existedDevice != null) {
            // Only the RSSI is copied; the stored BluetoothDevice stays the one from the first
            // sighting.
            existedDevice.rssi = newDevice.rssi;

        } else {
            list.add(newDevice);
        }

        notifyDataSetChanged();
    }

    /**
     * Takes the caller's list by reference, so later addDevice calls append to that same list.
     */
    public void setDataList(List<BleDevice> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = inflater.inflate(R.layout.list_item_scan_result, viewGroup, false);
        }

        BleDevice device = getItem(i);


        TextView text_name = view.findViewById(R.id.text_name);
        TextView text_rssi = view.findViewById(R.id.text_rssi);
        ImageView image_tag = view.findViewById(R.id.image_tag);

        text_name.setText(device.getDevice().getName());
        // The int RSSI is shown as plain text, e.g. -72 appears as "-72".
        text_rssi.setText(String.valueOf(device.getRssi()));

        // The selected device is matched by hardware address, so a fresh BleDevice for the same
        // address still shows as selected.
        if (currentSelectedDevice != null && device.getDevice().getAddress().equals(currentSelectedDevice.getDevice().getAddress())) {
            text_name.setTypeface(Typeface.DEFAULT_BOLD);
            text_name.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.text_size_normal));
            image_tag.setImageResource(R.drawable.rs232_dot);
        } else {
            text_name.setTypeface(Typeface.DEFAULT);
            text_name.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.text_size_normal));
            // Resource ID 0 clears a dot left on a recycled row.
            image_tag.setImageResource(0);
        }

        return view;
    }


    /**
     * Pairs a scanned device with its signal strength; the outer adapter writes rssi directly,
     * since Java lets an enclosing class reach a nested class's private fields.
     */
    public static class BleDevice {
        private BluetoothDevice device;
        private int rssi;

        public BleDevice(BluetoothDevice device, int rssi) {
            this.device = device;
            this.rssi = rssi;
        }

        public BluetoothDevice getDevice() {
            return device;
        }

        public int getRssi() {
            return rssi;
        }
    }
}
