/*
 * Splits the 64-byte status answer into three ASCII fields and writes them into
 * RadarStateFragment's static views and ParaFragment's static flags. It then shows the linked
 * address and the name the scan recorded for it. On failure a confirm dialog can run the same
 * status read again with the same password callback.
 */
package listener;

import android.content.DialogInterface;

import com.zalritra.radar.R;
import com.zalritra.radar.fragment.ParaFragment;
import com.zalritra.radar.fragment.RadarStateFragment;
import com.zalritra.radar.fragment.SoftwareManagerFragment;

import ble.BleSender;

import callback.PasswordCallback;
import callback.ResponseCallback;

import dialog.DialogHelper;

import java.nio.charset.StandardCharsets;

import util.Logger;

/**
 * The radar's status (0106 {2}): SN (16 bytes), hardware version (16) and software version (32),
 * each ASCII padded with zero bytes. They go into the state views with the linked radar's name and
 * address; the software version also sets ParaFragment's softwareVersion, isAntiTheft (an "ITS_A"
 * version: anti-smash work mode) and isVersionOld (build date, its fifth "_" field, up to 210425).
 * A failed query offers to ask again.
 */
public class QueryCallback implements ResponseCallback {
    /**
     * SN 16 + hardware 16 + software 32 bytes; a shorter answer is treated as a failed read.
     */
    public static final int LENGTH = 64;

    public final RadarStateFragment fragment;
    public final PasswordCallback passwordCallback;

    public QueryCallback(RadarStateFragment fragment, PasswordCallback passwordCallback) {
        this.fragment = fragment;
        this.passwordCallback = passwordCallback;
    }

    @Override
    public void onResponse(String cmd, int code, int dataLength, byte[] data) {
        DialogHelper.dismissProgress();
        // The fragment may have been detached while the query ran; without an activity nothing is
        // shown.
        if (fragment.getActivity() == null) {
            return;
        }
        if (code != 0 || dataLength < LENGTH) {
            Logger.error("读取雷达状态失败 code=" + code + " length=" + dataLength);
            DialogHelper.showConfirm(fragment.getActivity(), fragment.getString(R.string.notice),
                    fragment.getString(R.string.request_data_fail), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The retry passes the same passwordCallback on, so the repeated read
                            // is set up like the first one.
                            RadarStateFragment.readStatus(fragment, passwordCallback);
                        }
                    }, new DialogInterface.OnClickListener() {
                        // The negative button only closes the dialog; no new query is sent.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            return;
        }
        String sn = text(data, 0, 16);
        String hardware = text(data, 16, 16);
        String software = text(data, 32, 32);
        RadarStateFragment.setDeviceSn(sn);
        RadarStateFragment.hardwareVerView.setText(hardware);
        RadarStateFragment.softwareVerView.setText(software);
        if (SoftwareManagerFragment.softwareVersionView != null) {
            SoftwareManagerFragment.softwareVersionView.setText(software);
        }
        ParaFragment.softwareVersion = software;
        ParaFragment.isAntiTheft = software.contains("ITS_A");
        RadarStateFragment.setWorkModel(ParaFragment.isAntiTheft);
        try {
            // Example: "A_B_C_D_210301" splits into five fields, and index 4 is 210301, which is
            // not above 210425, so isVersionOld is true.
            ParaFragment.isVersionOld = Integer.parseInt(software.split("_")[4]) <= 210425;
        } catch (RuntimeException e) {
            ParaFragment.isVersionOld = false;
        }
        String mac = BleSender.bleAddress;
        RadarStateFragment.addrView.setText(mac == null ? "" : mac);
        // addressToName is filled by ScanCallback, so an address that was never scanned has no
        // name and shows empty.
        String name = mac == null ? null : fragment.addressToName.get(mac);
        RadarStateFragment.nameView.setText(name == null ? "" : name);
    }

    /** ASCII text of a zero-padded field. */
    public static String text(byte[] data, int off, int len) {
        // The scan stops at the first zero byte or at off + len, so a full field with no padding
        // keeps all len bytes. Example: {'A','B',0,...} with off 0 and len 16 gives "AB", and trim
        // then drops any spaces.
        int end = off;
        while (end < off + len && data[end] != 0) {
            end++;
        }
        return new String(data, off, end - off, StandardCharsets.US_ASCII).trim();
    }
}
