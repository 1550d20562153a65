/*
 * Handles a tap in the scan list by reading the tapped device's address, marking the choice,
 * closing the dialog and passing the address on to connect.
 */
package dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;

import adapter.DeviceListAdapter;

import listener.DeviceSelectListener;

/** A tap on a device in the scan list: closes the list and hands the device's address on. */
public class DeviceItemClickListener implements AdapterView.OnItemClickListener {
    public final Activity activity;
    public final DialogInterface dialog;
    public final DeviceSelectListener selectListener;

    public DeviceItemClickListener(Activity activity, DialogInterface dialog, DeviceSelectListener selectListener) {
        this.activity = activity;
        this.dialog = dialog;
        this.selectListener = selectListener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String mac = ((DeviceListAdapter) parent.getAdapter()).getAddress(position);
        // Set before dismiss, because closing the dialog calls the select listener's onDismiss,
        // which would otherwise log that no device was chosen.
        selectListener.selected = true;
        dialog.dismiss();
        selectListener.onSelect(mac);
    }
}
