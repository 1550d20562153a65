/*
 * Drives the radar's background-learning screen over BLE. onCreate sets up a chart with fixed
 * axes. Each button in onClick sends one request through ByteUtils or BleSender and shows a
 * progress dialog that the response callback dismisses. The study button runs a learning pass only
 * when ParaFragment.paraSet is true, and the fetch button loads 136 two-byte values into the
 * chart. The compare button scores how closely the chart's previous and current arrays correlate,
 * against a threshold read back from the device, and a restart can be requested directly or by
 * aborting a study.
 */
package com.zalritra.radar.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import androidx.annotation.Nullable;

import listener.RestartAction;

import com.zalritra.radar.R;
import com.zalritra.radar.fragment.ParaFragment;
import com.zalritra.radar.view.DoubleLineChartView;

import ble.BleSender;

import callback.ResponseCallback;

import dialog.DialogHelper;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

import util.DateUtil;
import util.Logger;
import util.ToastUtil;

import protocol.ByteUtils;

public class BackgroundLearnActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Holds the axis setup and the two data arrays that btn_compare reads back as previousData and
     * data.
     */
    public DoubleLineChartView chart;
    public Button studyButton;
    public Button getDataButton;
    public Button compareButton;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_mine);
        setTitle(R.string.bg_study);
        chart = findViewById(R.id.lineChartView);
        studyButton = findViewById(R.id.btn_study);
        getDataButton = findViewById(R.id.btn_getData);
        compareButton=findViewById(R.id.btn_compare);
        studyButton.setOnClickListener(this);
        getDataButton.setOnClickListener(this);
        compareButton.setOnClickListener(this);
        Button restartButton = findViewById(R.id.restartRadar);
        restartButton.setOnClickListener(this);
        // One label per chart point, 0 through 135, filled in the loop below; 136 matches the
        // point count that btn_getData accepts.
        String xLabels[] = new String[136];
        // Y axis labels from -50 to 200 in five equal steps
        String yLabels[] = {"0", "2", "3", "4", "5", "6"};
        BigDecimal maxValue = new BigDecimal("200");
        BigDecimal minValue = new BigDecimal("-50");
        // valueRange = 200 - (-50) = 250.
        chart.valueRange = maxValue.subtract(minValue);
        // Scale 5 rounding half up: 250 / 5 = 50.00000.
        BigDecimal step = maxValue.subtract(minValue).divide(new BigDecimal(5), 5, BigDecimal.ROUND_HALF_UP);
        // The five lower labels are minValue plus i steps rounded to two places, giving -50.00,
        // 0.00, 50.00, 100.00 and 150.00; the sixth is set from maxValue below, so the top label
        // is exactly 200.00.
        for (int i = 0; i < 5; i++) {
            yLabels[i] = minValue.add(step.multiply(new BigDecimal("" + i)), new MathContext(5, RoundingMode.HALF_EVEN))
                    .setScale(2, BigDecimal.ROUND_HALF_UP).toString();
        }
        yLabels[5] = maxValue.setScale(2, BigDecimal.ROUND_HALF_UP).toString();
        float lastData[];
        float currentData[];
        {
            lastData = new float[136];
            currentData = new float[136];
            for (int i = 0; i < 136; i++) {
                lastData[i] = (int) (Math.random() * 100) - 50;
                currentData[i] = (int) (Math.random() * 100) + 50;
                xLabels[i] = String.valueOf(i);
            }
        }
        chart.xLabels = xLabels;
        chart.yLabels = yLabels;
        // Both arrays start null, so btn_compare shows the please_get_2_study_data toast until
        // data has been loaded.
        chart.previousData = null;
        chart.data = null;
        // valueMin is parsed from the first label, giving -50.00.
        chart.valueMin = new BigDecimal(chart.yLabels[0]);
        chart.invalidate();
    }

    @Override
    public void onClick(View v) {
        // hint_id stays 0 unless a branch needs a toast; the check at the end of the method shows
        // it once.
        int hint_id = 0;
        switch (v.getId()) {
            case R.id.btn_study:
                // Learning needs the parameters to be set first; otherwise only the
                // please_set_para hint is shown and nothing is sent.
                if (!ParaFragment.paraSet) {
                    hint_id = R.string.please_set_para;
                } else {
                    // The progress dialog is shown before startStudy, so it is already visible while
                    // the device works. Its button aborts by waking a waiter on BleSender.lock and
                    // then asks for a restart.
                    DialogHelper.showProgress(this, DateUtil.getStudyTip(this), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            synchronized (BleSender.lock) {
                                BleSender.lock.notify();
                            }
                            try {
                                // Pauses the UI thread for 10 ms after waking the waiter and
                                // before the restart dialog and request follow.
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            //请求重启雷达
                            DialogHelper.showProgress(BackgroundLearnActivity.this, getString(R.string.restarting), null);
                            ByteUtils.restartRadar(new RestartAction(BackgroundLearnActivity.this));
                        }
                    });
                    // Sends the study command with argument byte 4. The callback waits 2 s and
                    // then dismisses the progress dialog. A zero status gives a toast asking for a
                    // restart; any other status shows study_fail with the text that
                    // ByteUtils.studyErrorText gives for that status byte.
                    ByteUtils.startStudy((byte) 4, new ResponseCallback() {
                        @Override
                        public void onResponse(String cmd, final int status, int dataLength, byte[] data) {
                            Handler mHandler2 = new Handler();
                            mHandler2.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    DialogHelper.dismissProgress();
                                    if (status == 0) {
                                        ToastUtil.show(getString(R.string.study_complete_please_restart));
                                    } else {
                                        BaseActivity.showMessageDialog
                                                (BackgroundLearnActivity.this, getString(R.string.study_fail) + "\n" + ByteUtils.studyErrorText(BackgroundLearnActivity.this, (byte) status));
                                    }
                                }
                            }, 2000);
                        }
                    });
                }
                break;
            case R.id.btn_getData:
                // Command 0103 with payload 0x0C requests the learned data; the callback dismisses
                // the dialog first, so every outcome clears it.
                DialogHelper.showProgress(BackgroundLearnActivity.this, getString(R.string.get_study_data), null);
                BleSender.send("0103", new byte[]{(byte) 0x0C}, new ResponseCallback() {
                    @Override
                    public void onResponse(String cmd, int status, int dataLen, byte[] frame) {
                        DialogHelper.dismissProgress();
                        if (status != 0) {
                            ToastUtil.show(getString(R.string.get_study_data_fail));
                            return;
                        }
                        // Only exactly 136 points of two bytes each (272 bytes) are accepted; any
                        // other length is logged and treated as a failure.
                        if (dataLen != 136 * 2) {
                            Logger.error("获取背景学习数据长度不正确");
                            ToastUtil.show(getString(R.string.get_study_data_fail));
                            return;
                        }
                        final float data[] = new float[dataLen / 2];
                        // Each point is the two-byte integer at offset 2*i, so point 3 is read
                        // from frame[6] and frame[7].
                        for (int i = 0; i < data.length; i++) {
                            data[i] = ByteUtils.toInt(frame, i * 2, 2);
                        }
                        // The chart receives all 136 values as floats.
                        chart.setData(data);
                    }
                });
                break;
            case R.id.restartRadar:
                //请求重启雷达
                DialogHelper.showProgress(BackgroundLearnActivity.this, getString(R.string.restarting), null);
                // The dialog is dismissed as soon as the response arrives; the success toast
                // follows 2 s later, and a failed status shows nothing.
                ByteUtils.restartRadar(new ResponseCallback() {
                    @Override
                    public void onResponse(String cmd, final int status, int dataLength, byte[] data) {
                        DialogHelper.dismissProgress();
                        Handler mHandler2 = new Handler();
                        mHandler2.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // 重启结果
                                if (status == 0) {
                                    ToastUtil.show(getString(R.string.restart_complete));
                                }
                            }
                        }, 2000);
                    }
                });
                break;
            case R.id.btn_compare:
                float g;
                // Compares the chart's previous array (x) with its current one (y); -999 marks
                // that there is no previous array, which leads to the toast below without sending
                // anything.
                float[] lastData = chart.previousData,
                currentData=chart.data;
                if (lastData == null) {
                    g = -999;
                } else {
                    // Only the common prefix of the two arrays is used.
                    int minLength = lastData.length > currentData.length ?
                            currentData.length : lastData.length;
                    float xSum = 0f;
                    float ySum = 0f;
                    float xSSum, ySSum, xySum;
                    xSSum = ySSum = xySum = 0f;
                    for (int i = 0; i < minLength; i++) {
                        xSum += lastData[i];
                        ySum += currentData[i];
                    }
                    // Each term uses n*x_i - Σx, which is n times the deviation from the mean; the
                    // n² factors cancel in the ratio below, so g is the absolute Pearson
                    // correlation, between 0 and 1.
                    for (int i = 0; i < minLength; i++) {
                        xSSum += (minLength * lastData[i] - xSum) * (minLength * lastData[i] - xSum);
                        ySSum += (minLength * currentData[i] - ySum) * (minLength * currentData[i] - ySum);
                        xySum += (minLength * lastData[i] - xSum) * (minLength * currentData[i] - ySum);
                    }
                    g = (float) (Math.abs(xySum) / (Math.sqrt(xSSum) * Math.sqrt(ySSum)));
                    // Rounds to two decimals: 0.8567 becomes round(85.67) = 86 and then 0.86.
                    g = Math.round(g * 100) / 100f;
                }
                if (g == -999) {
                    ToastUtil.show(getString(R.string.please_get_2_study_data));
                    return;
                }
                DialogHelper.showProgress(this, getString(R.string.request_data), null);
                // A final copy, because the anonymous callback below reads it.
                final float score = g;
                // Command 0006 with payload 04 00 reads a parameter block. The threshold is the
                // four-byte integer at offset 4, in hundredths, so 85 gives a limit of 0.85. A
                // failed status only dismisses the dialog.
                BleSender.send("0006", new byte[]{(byte) 0x04,0}, new ResponseCallback() {
                    @Override
                    public void onResponse(String cmd, int status, int dataLength, byte[] data) {
                        DialogHelper.dismissProgress();
                        if (status != 0) {
                            return;
                        }
                        int yuzhi = ByteUtils.toInt(data,4,4);
                        float limit=yuzhi / 100f;
                        // Shows the score and how it compares with the limit, for example 0.86 >=
                        // 0.85.
                        String comments = getString(R.string.xiangguanxishuwei) + "\n" +
                                "\t\t" +score+
                                (score<limit?" < ":" >= ") +limit;
                        // Both button handlers are empty, so the dialog only reports the result.
                        DialogHelper.showConfirm(BackgroundLearnActivity.this, getString(R.string.notice),
                                comments, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                    }
                });
            default:
        }
        if (hint_id != 0) {
            ToastUtil.show(getString(hint_id));
        }
    }
}
