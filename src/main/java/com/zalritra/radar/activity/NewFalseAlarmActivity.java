/*
 * Runs a screen that starts and stops a live display on a BLE device and draws a dot chart. The
 * start button sends command "0103" with payload 22 and disables itself. The stop button sends
 * "0103" with payload 0 and enables start again. The running flag follows these clicks and blocks
 * the back button while a display is on. onCreate binds the views and gives the DotChartView fixed
 * X labels and Y labels computed from "7.00" and "1.00". onDestroy sends the stop payload once
 * more.
 */
package com.zalritra.radar.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.Nullable;

import ble.BleSender;

import callbacks.StartShowCallback;
import callbacks.StopShowCallback;

import com.zalritra.radar.R;
import com.zalritra.radar.view.DotChartView;

import java.math.BigDecimal;
import java.text.DecimalFormat;

import util.ToastUtil;

public class NewFalseAlarmActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Bound in onCreate and public; nothing in this class writes to them after that.
     */
    public TextView energyText, chufatianjianText, manzuquyuText, manzumenxianText, zuiqiangdianText, distanceXText, distanceYText, speedXText;
    public final static int IDLE = 0;
    public DotChartView chartView;
    /**
     * True from a start click until a stop click; onBackPressed will not leave the screen while it
     * is true.
     */
    public boolean running = false;

    public Button start,stop;

    /**
     * Keeps at most four decimals and drops trailing zeros: 1.5f gives "1.5", 3.0f gives "3", and
     * 0.123456f is rounded to "0.1235".
     */
    public final String formateFloat(float f) {
        DecimalFormat decimalFormat = new DecimalFormat("0.####");
        return decimalFormat.format(f);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.showFalseAlarm:// 在界面显示更新的虚警
                running = true;
                // Start is disabled right after sending so repeated taps do not resend; only the
                // stop case enables it again.
                BleSender.send("0103", new byte[]{22}, new StartShowCallback(this));
                start.setEnabled(false);
                break;
            case R.id.stopShow:// 停止显示虚警
                // The flag and the start button are reset before the stop command is sent.
                running = false;
                start.setEnabled(true);
                BleSender.send("0103", new byte[]{0}, new StopShowCallback(this));
                break;
        }
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_false_alarm);
        setTitle(R.string.new_false_alarm);

        distanceXText = findViewById(R.id.distance_x);
        distanceYText = findViewById(R.id.distance_y);
        speedXText = findViewById(R.id.speed);
        energyText = findViewById(R.id.energy_value);
        manzuquyuText = findViewById(R.id.manzuquyu);
        manzumenxianText = findViewById(R.id.manzumenxian);
        zuiqiangdianText = findViewById(R.id.zuiqiangdian);
        chufatianjianText = findViewById(R.id.chufatianjian);
        start = findViewById(R.id.showFalseAlarm);
        stop = findViewById(R.id.stopShow);
        start.setOnClickListener(this);
        stop.setOnClickListener(this);

        chartView = findViewById(R.id.dotChartView);
        chartView.setTitle(getString(R.string.max_strong));
        // Eleven fixed labels in steps of 0.5, symmetric about 0.
        String[] xLabel = {"-2.5", "-2.0", "-1.5", "-1.0", "-0.5", "0", "0.5", "1.0", "1.5", "2.0", "2.5"};
        String[] yLabel = chartView.computeAxisLabels("7.00", "1.00");
        chartView.xLabels = xLabel;
        chartView.yLabels = yLabel;
        // segmentRange is the second Y label as a decimal, so computeAxisLabels must return at least
        // two parseable labels.
        chartView.segmentRange = new BigDecimal(chartView.yLabels[1]);
        // The labels and segmentRange are assigned straight to the chart's fields, so a redraw is
        // requested to show them.
        chartView.invalidate();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stop is sent on every destroy, even if no display was started, so a display left running
        // is asked to stop when the screen closes.
        BleSender.send("0103", new byte[]{0}, new StopShowCallback(this));
    }

    /**
     * Splits a byte into eight 0/1 values, most significant bit first. The loop fills from index 7
     * down and takes the low bit each time, so 5 gives {0,0,0,0,0,1,0,1}. The shift keeps the sign
     * of a negative byte, but only the eight low bits are read, so -1 gives all ones.
     */
    public static byte[] toBits(byte num) {
        byte[] bits = new byte[8];
        for (int i = 7; i >= 0; i--) {
            bits[i] = (byte) (num & 1);
            num >>= 1;
        }
        return bits;
    }

    /**
     * Adds one "0" in front per recursive call until the length reaches len, so padLeft("101", 5)
     * gives "00101". A string already at or past len comes back unchanged and is never cut.
     */
    public final String padLeft(String src, int len) {
        if (src.length() >= len) {
            return src;
        }
        return padLeft("0" + src, len);
    }

    /**
     * Looks the view up by id on each call and casts it, so id must name a TextView in the current
     * layout.
     */
    public final void setIntText(@IdRes int id, int v) {
        ((TextView) findViewById(id)).setText(String.valueOf(v));
    }

    @Override
    public void onBackPressed() {
        // While a display is running, back only shows a notice, and the user has to stop first.
        if (running) {
            ToastUtil.show(getString(R.string.stopShow_please));
        } else {
            super.onBackPressed();
        }
    }
}
