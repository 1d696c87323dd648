/*
 * Feeds a ListView with one row per GATT characteristic, showing its UUID string and marking the
 * characteristic given at construction as selected. setShowingCharacteristic swaps in a whole list
 * and asks for a redraw. getView then compares each row's UUID text with the selected one's to
 * pick bold text with a dot image, or plain text with no image.
 */
package tw.com.teltenix.rs232toble.adapter;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tw.com.teltenix.rs232toble.R;

/**
 * 顯示藍芽裝置GATT的Characteristic
 */
public class CharacteristicAdapter extends BaseAdapter {
    /**
     * The caller's list is held by reference, not copied; getCount reports zero rows while it is
     * null.
     */
    private List<BluetoothGattCharacteristic> list;
    private LayoutInflater inflater;
    private Context mContext;
    /**
     * No method here changes it after construction, so the highlighted row stays the same for this
     * adapter's life.
     */
    private BluetoothGattCharacteristic currentSelectedCharacteristic;

    public CharacteristicAdapter(Context context,  BluetoothGattCharacteristic currentSelectedCharacteristic) {
        mContext = context;
        inflater = LayoutInflater.from(context);
        list = new ArrayList<>();
        this.currentSelectedCharacteristic = currentSelectedCharacteristic;
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public BluetoothGattCharacteristic getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row position doubles as the ID, so IDs follow positions when the list is replaced.
        return i;
    }

    public void setShowingCharacteristic(List<BluetoothGattCharacteristic> deviceList) {
        list = deviceList;
        notifyDataSetChanged();
    }


    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // The row layout is inflated only when no recycled view is given; a recycled row keeps its
        // old font and image, so both branches below reset them.
        if (view == null) {
            view = inflater.inflate(R.layout.list_item_scan_result, viewGroup, false);
        }

        BluetoothGattCharacteristic characteristic = getItem(i);

        TextView text_name = view.findViewById(R.id.text_name);
        TextView text_rssi = view.findViewById(R.id.text_rssi);
        ImageView image_tag = view.findViewById(R.id.image_tag);

        // The cast assumes text_name sits in a RelativeLayout; the bottom margin is 25 pixels.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) text_name.getLayoutParams();
        layoutParams.setMargins(0, 0, 0, 25);

        text_name.setText(characteristic.getUuid().toString());
        // The shared row layout has a signal field that characteristics have no value for, so it
        // is hidden.
        text_rssi.setVisibility(View.GONE);

        // Rows match by UUID text, so two distinct characteristic objects with the same UUID are
        // both shown as selected.
        if (currentSelectedCharacteristic != null && characteristic.getUuid().toString().equals(currentSelectedCharacteristic.getUuid().toString())) {
            text_name.setTypeface(Typeface.DEFAULT_BOLD);
            text_name.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.text_size_normal));
            image_tag.setImageResource(R.drawable.rs232_dot);
        } else {
            text_name.setTypeface(Typeface.DEFAULT);
            text_name.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.text_size_normal));
            // Resource ID 0 clears the image, removing a dot left on a recycled row.
            image_tag.setImageResource(0);
        }

        return view;
    }


}
