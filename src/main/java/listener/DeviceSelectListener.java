package listener;

import com.zalritra.radar.fragment.RadarStateFragment;

import util.Logger;

/** The device list's outcome: a chosen radar is connected; closing the list without one does nothing. */
public class DeviceSelectListener {
    public final RadarStateFragment fragment;
    /** A device was chosen from this list. */
    public boolean selected;

    public DeviceSelectListener(RadarStateFragment fragment) {
        this.fragment = fragment;
    }

    public void onSelect(String mac) {
        selected = true;
        fragment.currentMac = mac;
        Logger.debug("选择设备：" + mac);
        RadarStateFragment.connectDevice(fragment, mac);
    }

    /** The list closed (after a choice or without one). */
    public void onDismiss() {
        RadarStateFragment.deviceListShown = false;
        if (!selected) {
            Logger.debug("未选择设备");
        }
    }
}
