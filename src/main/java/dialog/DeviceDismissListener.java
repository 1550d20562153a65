package dialog;

import android.app.Activity;
import android.content.DialogInterface;

import listener.DeviceSelectListener;

/** The scan list closed: tells the select listener (which knows whether a device was chosen). */
public class DeviceDismissListener implements DialogInterface.OnDismissListener {
    public final Activity activity;
    public final DeviceSelectListener selectListener;

    public DeviceDismissListener(Activity activity, DeviceSelectListener selectListener) {
        this.activity = activity;
        this.selectListener = selectListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        selectListener.onDismiss();
    }
}
