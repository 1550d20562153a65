/*
 * Loads and saves eight advanced trigger parameters over BLE. onCreate shows a progress dialog and
 * sends command 0204 with an empty payload, and ParaLoadCallback handles the reply. Saving reads
 * the eight fields and checks the width sum. It then packs each value into two bytes and sends
 * command 0202, whose reply goes to ChufaParaSaveCallback.
 */
package com.zalritra.radar.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.annotation.Nullable;

import listener.ParaLoadCallback;
import listener.ChufaParaSaveCallback;

import com.zalritra.radar.R;
import com.zalritra.radar.view.KeyValueTextView;

import ble.BleSender;

import dialog.DialogHelper;

import java.util.ArrayList;
import java.util.List;

import util.ExceptionLogger;
import util.ToastUtil;

import protocol.ByteUtils;

public class ChufaParaSettingActivity extends BaseActivity implements View.OnClickListener {
    /**
     * The eight views are read in declaration order on save, and that order is the order of the
     * two-byte fields in the 0202 payload.
     */
    public KeyValueTextView mubiaoXWidthView;
    public KeyValueTextView mubiaoYWidthView;
    public KeyValueTextView mubiaoWidthSumView;
    public KeyValueTextView snrSumView;
    public KeyValueTextView reserved1View;
    public KeyValueTextView reserved2View;
    public KeyValueTextView reserved3View;
    public KeyValueTextView reserved4View;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("触发参数高级设置");
        setContentView(R.layout.activity_chufa_para_setting);

        mubiaoXWidthView = findViewById(R.id.kvMubiaoXWidth);
        mubiaoYWidthView = findViewById(R.id.kvMubiaoYWidth);
        mubiaoWidthSumView = findViewById(R.id.kvMubiaoWidthSum);
        snrSumView = findViewById(R.id.kvSnrSum);
        reserved1View = findViewById(R.id.baoliu1);
        reserved2View = findViewById(R.id.baoliu2);
        reserved3View = findViewById(R.id.baoliu3);
        reserved4View = findViewById(R.id.baoliu4);

        Button btnSave = findViewById(R.id.btnSave);
        btnSave.setOnClickListener(this);
        // The dialog stays up until the 0204 reply is handled.
        DialogHelper.showProgress(this, "获取参数...", null);
        //读取参数 0204
        BleSender.send("0204", new byte[0], new ParaLoadCallback(this));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSave:
                // Any exception thrown while reading the fields or building the payload is logged
                // and ends in the 保存失败 toast, and nothing is sent.
                try {
                    int mubiaoXWidth = mubiaoXWidthView.getIntValue();
                    int mubiaoYWidth = mubiaoYWidthView.getIntValue();
                    int mubiaoWidthSum = mubiaoWidthSumView.getIntValue();
                    int snrSum = snrSumView.getIntValue();
                    int reserved1 = reserved1View.getIntValue();
                    int reserved2 = reserved2View.getIntValue();
                    int reserved3 = reserved3View.getIntValue();
                    int reserved4 = reserved4View.getIntValue();
                    // The width sum must exceed both single widths; for example X=5, Y=6 and sum=6
                    // is rejected because 6 <= 6.
                    if (mubiaoWidthSum <= mubiaoXWidth || mubiaoWidthSum <= mubiaoYWidth) {
                        ToastUtil.show("展宽和值过低");
                        return;
                    }
                    // Eight values at two bytes each make a 16-byte payload.
                    ArrayList<Byte> arrayList = new ArrayList<>();
                    addValueBytes(arrayList, mubiaoXWidth);
                    addValueBytes(arrayList, mubiaoYWidth);
                    addValueBytes(arrayList, mubiaoWidthSum);
                    addValueBytes(arrayList, snrSum);
                    addValueBytes(arrayList, reserved1);
                    addValueBytes(arrayList, reserved2);
                    addValueBytes(arrayList, reserved3);
                    addValueBytes(arrayList, reserved4);
                    DialogHelper.showProgress(this, "正在保存参数...", null);
                    //发送保存参数指令 0202
                    BleSender.send("0202", ByteUtils.toByteArray(arrayList), new ChufaParaSaveCallback(this));
                } catch (Exception e) {
                    e.printStackTrace();
                    ExceptionLogger.log(e);
                    ToastUtil.show("保存失败");
                }
                break;
        }
    }

    /**
     * Keeps only the entries at index 1 and then index 0 of ByteUtils.intToBytes, so each value
     * takes exactly two bytes and no further entries of that array are sent.
     */
    public final void addValueBytes(List<Byte> setValues, int value) {
        byte[] bytes = ByteUtils.intToBytes(value);
        setValues.add(bytes[1]);
        setValues.add(bytes[0]);
    }
}
