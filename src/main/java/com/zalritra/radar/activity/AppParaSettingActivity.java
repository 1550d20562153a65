/*
 * Shows the device serial, two verification switches that mirror AppSettings flags, and a update
 * delay kept in a static field. The Save button writes these back. On opening, the screen also
 * asks the connected device over BLE for its Bluetooth firmware version.
 */
package com.zalritra.radar.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.zalritra.radar.R;
import com.zalritra.radar.view.KeyValueTextView3;

import text.StringBuilderFactory;

import settings.AppSettings;

import ble.BleSender;

import callback.ResponseCallback;

import util.DeviceUtil;
import util.ToastUtil;

/**
 * 应用参数设置
 */

public class AppParaSettingActivity extends BaseActivity {
    public KeyValueTextView3 verifyOpenClose;
    public KeyValueTextView3 verifyOpenClose2;
    public KeyValueTextView3 updateDelayView;
    public TextView bleVersionText;
    /**
     * Static, so it keeps its value across screens for the life of the process. It starts at 10
     * and only Save changes it.
     */
    public static int updateDelay = 10;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.app_para);
        setContentView(R.layout.activity_app_para);
        TextView deviceSn = findViewById(R.id.deviceSn);
        deviceSn.setText(StringBuilderFactory.create("设备编号：").append(DeviceUtil.getDeviceSn()).toString());
        verifyOpenClose = findViewById(R.id.ver_verify_open_close);
        verifyOpenClose2 = findViewById(R.id.ver_verify_open_close2);
        updateDelayView = findViewById(R.id.kvUpdateDelay);
        bleVersionText = findViewById(R.id.tvBleVer);
        // Each flag is shown as the open or close string.
        verifyOpenClose.setValue(!AppSettings.verifyEnabled ? getString(R.string.close) : getString(R.string.open));
        verifyOpenClose2.setValue(!AppSettings.verifyEnabled2 ? getString(R.string.close) : getString(R.string.open));
        updateDelayView.setValue(String.valueOf(updateDelay));
        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Non-numeric input saves nothing and says so.
                int delay;
                try {
                    delay = Integer.parseInt(updateDelayView.getValue());
                } catch (NumberFormatException e) {
                    ToastUtil.show(getString(R.string.save_para_exception));
                    return;
                }
                // Any value other than the close string, ignoring case, counts as enabled. The
                // flags are written only after the delay has parsed, so bad input leaves all three
                // values unchanged.
                AppSettings.verifyEnabled = !verifyOpenClose.getValue().equalsIgnoreCase(getString(R.string.close));
                AppSettings.verifyEnabled2 = !verifyOpenClose2.getValue().equalsIgnoreCase(getString(R.string.close));
                ToastUtil.show("保存成功");
                updateDelay = delay;
            }
        });

        // Command "0009" is sent with no payload. On a non-zero status the version text keeps its
        // layout value. The reply bytes are decoded with the platform default charset.
        BleSender.send("0009", null, new ResponseCallback() {
            @Override
            public void onResponse(String cmd, int status, int dataLength, byte[] data) {
                if ( status != 0 ) {
                    return;
                }
                bleVersionText.setText(StringBuilderFactory.create("蓝牙固件版本：").append(new String(data)).toString());
            }
        });
    }

}
