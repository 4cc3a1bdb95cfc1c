/*
 * Shows each detected Bluetooth device as one row of the platform's one-line list layout, with the
 * device name as its text. Items are the BluetoothDevice objects themselves.
 */
package jp.co.midetix.andconnect.view.detected;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * 検出した測定器の一覧(端末名を1行ずつ表示する).
 */
public class DetectedDeviceAdapter extends BaseAdapter {

    private final Context context;
    /**
     * The caller's list is held as passed, so later additions to it are read by getCount and
     * getView.
     */
    private final ArrayList<BluetoothDevice> deviceList;

    public DetectedDeviceAdapter(Context context, ArrayList<BluetoothDevice> deviceList) {
        this.context = context;
        this.deviceList = deviceList;
    }

    @Override
    public int getCount() {
        return deviceList.size();
    }

    @Override
    public Object getItem(int position) {
        return deviceList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it does not follow a device if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row already has the one-line layout, so only its text is reset.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        ((TextView) view.findViewById(android.R.id.text1)).setText(deviceList.get(position).getName());
        return view;
    }
}
