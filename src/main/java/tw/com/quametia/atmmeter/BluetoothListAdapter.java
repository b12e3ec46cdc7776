/*
 * Binds each scanned device to one row of bluetooth_list_item, filling the name, address and
 * signal-strength views from the list given to the constructor.
 */
package tw.com.quametia.atmmeter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import tw.com.quametia.atmmeter.model.DbBluetooth;

/**
 * Rows of the device list: name, address and rssi.
 */
public class BluetoothListAdapter extends ArrayAdapter<DbBluetooth> {

    public BluetoothListAdapter(Context context, List<DbBluetooth> devices) {
        super(context, R.layout.bluetooth_list_item, devices);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row is reused as it is. Inflating with attachToRoot false takes the parent's
        // layout params without adding the row to the parent.
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.bluetooth_list_item, parent, false);
        }

        // All three views are filled on every call, because a reused row still holds another
        // device's text. An rssi of -42 shows as "-42 dBm".
        DbBluetooth device = getItem(position);
        ((TextView) view.findViewById(R.id.nameTextView)).setText(device.name);
        ((TextView) view.findViewById(R.id.addressTextView)).setText(device.address);
        ((TextView) view.findViewById(R.id.rssiTextView)).setText(device.rssi + " dBm");

        return view;
    }
}
