package com.zalritra.radar.fragment;

import android.location.Address;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSONObject;
import com.squareup.okhttp.Request;
import com.zalritra.radar.R;
import com.zalritra.radar.activity.MainActivity;
import com.zalritra.radar.view.KeyValueTextView2;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.Arrays;

import ble.BleSender;

import callback.FalseAlarmListener;
import callback.ResponseCallback;

import dialog.DialogHelper;

import protocol.ByteUtils;

import util.Logger;
import util.PacketLogger;
import util.ToastUtil;

/**
 * Tab 2, the radar's basic parameters: parameter group 1, read with 0006 {1, 0} and saved with
 * 0101 {1, 0, group bytes}. The group's first 10 bytes are the rows below (distances big-endian
 * int16 in centimetres, shown in metres); the bytes after them are written back as they were read.
 * <pre>
 *   0-1 left distance   2-3 right distance   4-5 vertical distance   6-7 no-check distance
 *   8   sensitivity (1-10)                   9   delay before the bar drops (s)
 * </pre>
 * A successful save sets {@link #paraSet} (the study needs it) and uploads the location.
 */
public class ParaFragment extends BaseFragment implements View.OnClickListener {
    /** The radar's status frame, pushed unasked: byte 1 bit 0 green light, byte 7 bit 0 bar up, bit 1 bar down. */
    public static final String STATUS_CMD = "0108";
    public static final int GROUP = 1;
    public static final int FIELDS_LENGTH = 10;

    /** Parameters were saved on the linked radar. */
    public static boolean paraSet = false;
    public static String softwareVersion = "";
    public static boolean isAntiTheft = false;
    public static boolean isVersionOld = false;
    /** A location upload waits for MainActivity.lastAddress. */
    public static boolean locationMissing = false;
    /** Gets the radar's status frames (MainActivity shows the lights from them). */
    public static ResponseCallback studyCallback;
    /** The false-alarm tab, stopped before parameters are saved. */
    public static FalseAlarmListener currentFragment;

    public static KeyValueTextView2 leftDistanceView, rightDistanceView, verticalDistanceView, noCheckDistanceView;
    public static KeyValueTextView2 sensitivityView, delayView;
    /** Group 1 as last read (its bytes after the rows are saved unchanged). */
    public static byte[] group;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_para, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        leftDistanceView = view.findViewById(R.id.kvLeftDistance);
        rightDistanceView = view.findViewById(R.id.kvRightDistance);
        verticalDistanceView = view.findViewById(R.id.kvVerticalDistance);
        noCheckDistanceView = view.findViewById(R.id.kvNoCheckDistance);
        sensitivityView = view.findViewById(R.id.kvSensitivity);
        delayView = view.findViewById(R.id.kvDelay);
        view.findViewById(R.id.btn_read_para).setOnClickListener(this);
        view.findViewById(R.id.btn_save_para).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_read_para) {
            readParameters();
        } else if (v.getId() == R.id.btn_save_para) {
            saveParameters();
        }
    }

    public void readParameters() {
        if (BleSender.connection == null) {
            ToastUtil.show(getString(R.string.please_connect_device));
            return;
        }
        DialogHelper.showProgress(getActivity(), getString(R.string.request_data), null);
        BleSender.send("0006", new byte[]{GROUP, 0x00}, new ResponseCallback() {
            @Override
            public void onResponse(String cmd, int code, int dataLength, byte[] data) {
                DialogHelper.dismissProgress();
                if (getActivity() == null) {
                    return;
                }
                if (code != 0 || dataLength < FIELDS_LENGTH) {
                    showMessageDialog(getString(R.string.read_para_fail));
                    return;
                }
                group = data.clone();
                leftDistanceView.setValue(metres(ByteUtils.toInt(data, 0, 2)));
                rightDistanceView.setValue(metres(ByteUtils.toInt(data, 2, 2)));
                verticalDistanceView.setValue(metres(ByteUtils.toInt(data, 4, 2)));
                noCheckDistanceView.setValue(metres(ByteUtils.toInt(data, 6, 2)));
                sensitivityView.setValue(data[8] & 0xFF);
                delayView.setValue(data[9] & 0xFF);
                ToastUtil.show(getString(R.string.read_para_success));
            }
        });
    }

    public void saveParameters() {
        if (BleSender.connection == null) {
            ToastUtil.show(getString(R.string.please_connect_device));
            return;
        }
        byte[] body = group != null && group.length >= FIELDS_LENGTH ? group.clone() : new byte[FIELDS_LENGTH];
        final String[] values;
        try {
            values = new String[]{text(leftDistanceView), text(rightDistanceView), text(verticalDistanceView),
                    text(noCheckDistanceView), text(sensitivityView), text(delayView)};
            for (int i = 0; i < 4; i++) {
                int cm = Math.round(Float.parseFloat(values[i]) * 100);
                body[i * 2] = (byte) (cm >> 8);
                body[i * 2 + 1] = (byte) cm;
            }
            body[8] = (byte) Integer.parseInt(values[4]);
            body[9] = (byte) Integer.parseInt(values[5]);
        } catch (RuntimeException e) {
            ToastUtil.show(getString(R.string.para_invalid));
            return;
        }
        if (currentFragment != null) {
            currentFragment.stopShowing();
        }
        DialogHelper.showProgress(getActivity(), getString(R.string.para_setting), null);
        BleSender.send("0101", ByteUtils.concat(new byte[]{GROUP, 0x00}, body), new ResponseCallback() {
            @Override
            public void onResponse(String cmd, int code, int dataLength, byte[] data) {
                DialogHelper.dismissProgress();
                if (getActivity() == null) {
                    return;
                }
                if (code != 0) {
                    showMessageDialog(getString(R.string.para_set_fail));
                    return;
                }
                group = body;
                paraSet = true;
                leftDistanceView.setValue(values[0]);
                rightDistanceView.setValue(values[1]);
                verticalDistanceView.setValue(values[2]);
                noCheckDistanceView.setValue(values[3]);
                ToastUtil.show(getString(R.string.para_set_success));
                uploadLocation();
            }
        });
    }

    /** The row's shown text, trimmed. */
    static String text(KeyValueTextView2 row) {
        return row.valueView.getText().toString().trim();
    }

    static String metres(int cm) {
        return String.valueOf(cm / 100f);
    }

    /**
     * Posts the radar's SN and the phone's last address to the server (/radar/location); with no
     * address known yet it sets {@link #locationMissing}, and MainActivity calls again once one is.
     */
    public static void uploadLocation() {
        Address address = MainActivity.lastAddress;
        if (address == null) {
            locationMissing = true;
            Logger.debug("位置未知，稍后上传");
            return;
        }
        locationMissing = false;
        String sn;
        try {
            sn = RadarStateFragment.getDeviceId();
        } catch (RuntimeException e) {
            sn = "";
        }
        JSONObject params = new JSONObject();
        params.put("radarSn", sn);
        params.put("country", address.getCountryName());
        params.put("province", address.getAdminArea());
        params.put("city", address.getLocality());
        params.put("district", address.getSubLocality());
        params.put("street", address.getFeatureName());
        params.put("latitude", address.hasLatitude() ? address.getLatitude() : null);
        params.put("longitude", address.hasLongitude() ? address.getLongitude() : null);
        PacketLogger.post("/radar/location", params, new StringCallback() {
            @Override
            public void onError(Request request, Exception e) {
                Logger.error("位置上传失败：" + e);
            }

            @Override
            public void onResponse(Object response) {
                Logger.debug("位置上传：" + response);
            }
        });
    }

    /**
     * Bytes as the link received them: a status frame ({@link #STATUS_CMD}) goes to
     * {@link #studyCallback} as (command, status, length, data); anything else is left to BleSender.
     */
    public static void onRawBytes(byte[] raw) {
        ResponseCallback callback = studyCallback;
        if (callback == null || raw == null || raw.length < 8 || (raw[0] & 0xFF) != BleSender.HEAD0
                || (raw[1] & 0xFF) != BleSender.HEAD1) {
            return;
        }
        if (!STATUS_CMD.equals(ByteUtils.toHexString(new byte[]{raw[2], raw[3]}))) {
            return;
        }
        int n = (raw[5] & 0xFF) << 8 | (raw[6] & 0xFF);
        if (n < 8 || raw.length < 7 + n) {
            return;
        }
        callback.onResponse(STATUS_CMD, raw[4] & 0xFF, n, Arrays.copyOfRange(raw, 7, 7 + n));
    }
}
