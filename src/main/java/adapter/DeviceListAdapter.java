/*
 * Keeps scan results as rows of three strings (name, address, signal as text) and shows each in
 * the platform's two-line list item. add merges rows by address with case ignored, so a device
 * seen again replaces its own row in place instead of adding another. Every change calls
 * notifyDataSetChanged so the list redraws.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** The devices a scan found, one row each: name, then address and signal strength. */
public class DeviceListAdapter extends BaseAdapter {
    public final Context context;
    public final List<String[]> devices = new ArrayList<>();

    public DeviceListAdapter(Context context) {
        this.context = context;
    }

    /** Adds a device, or updates its name and signal when its address is listed already. */
    public void add(String name, String address, int rssi) {
        // Example: add("Old", "AA:BB", -80) then add("Radar", "aa:bb", -60) leaves one row {Radar,
        // aa:bb, -60}, so the stored address takes the newest spelling.
        String[] row = {name, address, String.valueOf(rssi)};
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i)[1].equalsIgnoreCase(address)) {
                devices.set(i, row);
                notifyDataSetChanged();
                return;
            }
        }
        devices.add(row);
        notifyDataSetChanged();
    }

    public String getAddress(int position) {
        return devices.get(position)[1];
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        String[] row = devices.get(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(row[0]);
        ((TextView) view.findViewById(android.R.id.text2)).setText(row[1] + "  " + row[2] + " dBm");
        return view;
    }
}
