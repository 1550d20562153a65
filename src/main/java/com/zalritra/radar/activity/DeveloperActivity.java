/*
 * Developer screen that reads and writes grouped parameters through BleSender. onCreate binds the
 * views and routes every button to onClick. The section buttons toggle a panel, and only when
 * opening it do they send a read request whose callback is given the activity. applyReadResponse
 * turns a response for groups 2 to 6 into displayed text. The save buttons go through
 * confirmAndSave, which after confirmation calls one of five static save methods; each reads its
 * panel fields, packs a packet that starts with the group number and a zero byte, shows a progress
 * dialog and sends it with command "0101". The yutian switch uses command "011C" for both its read
 * and its save.
 */
package com.zalritra.radar.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.annotation.Nullable;

import callback.PipeiNoticeListener;
import callback.ReadNormalLimitCallback;
import callback.SaveMatchParaCallback;
import callback.SaveYutianLimitCallback;
import callback.SaveNormalLimitCallback;
import callback.ReadYutianLimitCallback;
import callback.SaveYutianSwitchCallback;
import callback.ReadYutianSwitchCallback;
import callback.StartRadarCallback;
import callback.StopRadarCallback;
import callback.ReadRadarPara2Callback;
import callback.BarValueCalculator;
import callback.ScaledValueSetter;
import callback.ByteFieldDisplayer;
import callback.ChainedByteEncoder;
import callback.ReadRadarPara3Callback;
import callback.ReadRadarPara4Callback;
import callback.SaveTimeDelayCallback;
import callback.BarCompareConfirmListener;
import callback.BarCompareCancelListener;
import callback.BarCompareWarnOkListener;
import callback.BarCompareWarnCancelListener;
import callback.SaveBarCompareCallback;
import callback.PipeiConfirmListener;

import com.zalritra.radar.R;
import com.zalritra.radar.view.KeyValueTextView;

import java.util.ArrayList;

import ble.BleSender;
import dialog.DialogHelper;
import util.DateUtil;
import util.ExceptionLogger;
import util.Logger;
import util.ToastUtil;

import protocol.ByteUtils;

/**
 * 开发者模式
 */
public class DeveloperActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Panels for groups 2, 3 and 4. onClick treats their visibility as each section's open or
     * closed state, so a section must be hidden before the next click on its button sends another
     * read.
     */
    public View paraLine2;
    
    public View paraLine3;
    public View paraLine4;

    public Button btnRadarPara2; // 雷达参数按钮
    public Button btnRadarPara3;
    public Button btnRadarPara4;

    /**
     * Group 2 value. saveTimeDelay parses it as a float and sends it truncated, while
     * applyReadResponse fills it from 4 bytes at offset 0 through ByteFieldDisplayer.
     */
    public KeyValueTextView timeDelay;

    /**
     * Group 3 range, shown and entered as the device number divided by 100. saveBarCompare sends
     * nothing unless its max/min check lands between 0 and 1.4.
     */
    public KeyValueTextView barRangeMax;
    public KeyValueTextView barRangeMin;

    /**
     * Group 4 fields. With targetLimit first, they are read from and written to the packet in this
     * order: targetLimit, learnEnvX, mateEnvX, weiwenBeiShu, guanliandianshu, weiwenXiShu,
     * xueXishiMaxFangCha, each scaled by 100.
     */
    public KeyValueTextView learnEnvX;
    public KeyValueTextView mateEnvX;
    public KeyValueTextView weiwenBeiShu;
    public KeyValueTextView guanliandianshu;
    public KeyValueTextView weiwenXiShu;
    public KeyValueTextView xueXishiMaxFangCha;
    /**
     * First field of group 3, ahead of barRangeMax and barRangeMin in both the read and the save
     * packet.
     */
    public KeyValueTextView distanceModelLimit;
    public KeyValueTextView targetLimit;

    public Button startRadarButton;
    public Button stopRadarButton;

    /**
     * Kept as fields, while btnSave0x04 and the other save buttons are only local in onCreate
     * because they are never used after being wired.
     */
    public Button btnSave0x02;
    public Button btnSave0x03;

    /**
     * Shows the yutian switch state as text. Saving accepts only the exact open or close strings
     * from resources.
     */
    public KeyValueTextView yutianSwitch;
    public View yutianLine;

    /**
     * Group 5 values: eight 2-byte fields read from offsets 2 to 17 and saved as plain integers
     * taken from getIntValue.
     */
    public KeyValueTextView normalLimit1;
    public KeyValueTextView normalLimit2;
    public KeyValueTextView normalLimit3;
    public KeyValueTextView normalLimit4;
    public KeyValueTextView normalLimit5;
    public KeyValueTextView normalLimit6;
    public KeyValueTextView normalLimit7;
    public KeyValueTextView normalLimit8;
    public View normalLimitLine;

    /**
     * Group 6 values, laid out exactly like group 5 in both the read and the save.
     */
    public KeyValueTextView yutianLimit1;
    public KeyValueTextView yutianLimit2;
    public KeyValueTextView yutianLimit3;
    public KeyValueTextView yutianLimit4;
    public KeyValueTextView yutianLimit5;
    public KeyValueTextView yutianLimit6;
    public KeyValueTextView yutianLimit7;
    public KeyValueTextView yutianLimit8;
    public View yutianLimitLine;

    /**
     * Binds every view before any click can arrive, so the fields are set before onClick or
     * applyReadResponse touch them. All clickable views share this activity as their listener, so
     * a new button needs both a setOnClickListener here and a case in onClick.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_developer);

        setTitle(R.string.otherEvn);

        paraLine2 = findViewById(R.id.line_para2);
        
        paraLine3 = findViewById(R.id.line_para3);
        paraLine4 = findViewById(R.id.line_para4);
        btnRadarPara2 = findViewById(R.id.btn_radar_para2);
        btnRadarPara3 = findViewById(R.id.btn_radar_para3);
        btnRadarPara4 = findViewById(R.id.btn_radar_para4);
        btnRadarPara2.setOnClickListener(this);
        
        btnRadarPara3.setOnClickListener(this);
        btnRadarPara4.setOnClickListener(this);
        timeDelay = findViewById(R.id.kvTimeDelay);

        barRangeMax = findViewById(R.id.kvBarRangeMax);
        barRangeMin = findViewById(R.id.kvBarRangeMin);

        distanceModelLimit = findViewById(R.id.kvDistanceModelLimit);

        targetLimit = findViewById(R.id.kvtargetLimit);
        learnEnvX = findViewById(R.id.kvlearnEnvX);
        mateEnvX = findViewById(R.id.kvMateEnvX);
        weiwenBeiShu = findViewById(R.id.kvWeiwenBeiShu);
        guanliandianshu = findViewById(R.id.kvGuanliandianshu);
        weiwenXiShu = findViewById(R.id.kvWeiwenXiShu);
        xueXishiMaxFangCha = findViewById(R.id.kvXueXishiMaxFangCha);

        startRadarButton = findViewById(R.id.startRadar);
        stopRadarButton = findViewById(R.id.stopRadar);

        startRadarButton.setOnClickListener(this);
        stopRadarButton.setOnClickListener(this);

        // These buttons are only wired, never touched later, so they stay local.
        Button btnBackLearn = findViewById(R.id.btnBackLearn);
        btnBackLearn.setOnClickListener(this);

        btnSave0x02 = findViewById(R.id.btnSave0x02);
        btnSave0x03 = findViewById(R.id.btnSave0x03);
        Button btnSave0x04 = findViewById(R.id.btnSave0x04);
        btnSave0x04.setOnClickListener(this);

        btnSave0x02.setOnClickListener(this);
        btnSave0x03.setOnClickListener(this);

        // 雨天门限

        findViewById(R.id.btn_radar_yutian).setOnClickListener(this);

        yutianSwitch = findViewById(R.id.kvYutian);

        // Save button for the yutian switch; the matching read toggle is btn_radar_yutian.
        findViewById(R.id.btnSave0xYt).setOnClickListener(this);
        yutianLine = findViewById(R.id.line_yutian);
        normalLimit1 = findViewById(R.id.kvNormalLimit1);
        normalLimit2 = findViewById(R.id.kvNormalLimit2);
        normalLimit3 = findViewById(R.id.kvNormalLimit3);
        normalLimit4 = findViewById(R.id.kvNormalLimit4);
        normalLimit5 = findViewById(R.id.kvNormalLimit5);
        normalLimit6 = findViewById(R.id.kvNormalLimit6);
        normalLimit7 = findViewById(R.id.kvNormalLimit7);
        normalLimit8 = findViewById(R.id.kvNormalLimit8);

        findViewById(R.id.btnSaveNormalLimit).setOnClickListener(this);

        normalLimitLine = findViewById(R.id.line_normal_limit);

        findViewById(R.id.btn_normal_limit).setOnClickListener(this);

        yutianLimit1 = findViewById(R.id.kvYUtianLimit1);
        yutianLimit2 = findViewById(R.id.kvYUtianLimit2);
        yutianLimit3 = findViewById(R.id.kvYUtianLimit3);
        yutianLimit4 = findViewById(R.id.kvYUtianLimit4);
        yutianLimit5 = findViewById(R.id.kvYUtianLimit5);
        yutianLimit6 = findViewById(R.id.kvYUtianLimit6);
        yutianLimit7 = findViewById(R.id.kvYUtianLimit7);
        yutianLimit8 = findViewById(R.id.kvYUtianLimit8);
        findViewById(R.id.btnSaveYutianLimit).setOnClickListener(this);

        yutianLimitLine = findViewById(R.id.line_yutian_limit);

        findViewById(R.id.btn_yutian_limit).setOnClickListener(this);

        Button btnFalseAlarm = findViewById(R.id.btnFalseAlarm);
        btnFalseAlarm.setOnClickListener(this);

    }

    /**
     * Dispatches on the view id. A toggle case returns early when its panel is already visible, so
     * closing never sends anything. Opening sends the read and shows the panel at once, so the
     * panel shows whatever its fields last held until a response is applied.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_radar_para2:
                if (paraLine2.getVisibility() == View.VISIBLE) {
                    paraLine2.setVisibility(View.GONE);
                    return;
                }
                // Read request: the group number and then a zero byte, sent with command "0006".
                // The same array goes to the callback. The groups 2 to 6 used here are the same
                // numbers applyReadResponse switches on.
                byte[] data2 = new byte[]{0x02, 0x00};
                BleSender.send("0006", data2, new ReadRadarPara2Callback(this, data2));
                paraLine2.setVisibility(View.VISIBLE);
                return;

            case R.id.btn_radar_para3:
                if (paraLine3.getVisibility() == View.VISIBLE) {
                    paraLine3.setVisibility(View.GONE);
                    return;
                }
                byte[] data3 = new byte[]{0x03, 0x00};
                BleSender.send("0006", data3, new ReadRadarPara3Callback(this, data3));
                paraLine3.setVisibility(View.VISIBLE);
                return;
            case R.id.btn_radar_para4:
                if (paraLine4.getVisibility() == View.VISIBLE) {
                    paraLine4.setVisibility(View.GONE);
                    return;
                }
                byte[] data4 = new byte[]{0x04, 0x00};
                BleSender.send("0006", data4, new ReadRadarPara4Callback(this, data4));
                paraLine4.setVisibility(View.VISIBLE);
                return;

            // Saves pass no view; confirmAndSave chooses the save method from the type byte alone.
            case R.id.btnSave0x02:
                confirmAndSave(null, (byte) 2);
                return;
            case R.id.btnSave0x03:
                confirmAndSave(null, (byte) 3);
                return;

            // Start and stop send a null payload; only the command string and the callback differ.
            case R.id.startRadar:
                Logger.log("启动雷达");
                BleSender.send("0004", null, new StartRadarCallback(this));
                return;

            case R.id.stopRadar:
                Logger.log("停止雷达");
                BleSender.send("0003", null, new StopRadarCallback(this));
                return;

            // Opens another activity and sends nothing from here.
            case R.id.btnBackLearn:
                Intent intent = new Intent(this, BackgroundLearnActivity.class);
                startActivity(intent);
                return;
            case R.id.btnSave0xYt:
                Logger.log("保存雨天门限开关");
                int value;
                // Compares against the localized open and close strings, so the displayed text
                // must match exactly. Any other text, including an empty field, shows para_error
                // and sends nothing.
                if (yutianSwitch.getValue().equals(getString(R.string.yutiankaiguan_str_open))) {
                    value = 1;
                } else if (yutianSwitch.getValue().equals(getString(R.string.yutiankaiguan_str_close))) {
                    value = 0;
                } else {
                    ToastUtil.show(getString(R.string.para_error));
                    return;
                }

                // The payload is the single byte 1 or 0.
                BleSender.send("011C", new byte[]{(byte) value}, new SaveYutianSwitchCallback(this));
                return;

            case R.id.btn_radar_yutian:
                if (yutianLine.getVisibility() == View.VISIBLE) {
                    yutianLine.setVisibility(View.GONE);
                    return;
                }
                Logger.log("读取雨天门限开关");
                // The read uses the same command as the save, but with the one byte 0x02 instead
                // of 0 or 1.
                byte[] data9 = new byte[]{0x02};
                BleSender.send("011C", data9, new ReadYutianSwitchCallback(this, data9));
                yutianLine.setVisibility(View.VISIBLE);
                return;

            case R.id.btn_normal_limit:
                if (normalLimitLine.getVisibility() == View.VISIBLE) {
                    normalLimitLine.setVisibility(View.GONE);
                    return;
                }
                // Same toggle-and-read pattern as groups 2 to 4, with group number 5.
                byte[] data5 = new byte[]{0x05, 0x00};
                BleSender.send("0006", data5, new ReadNormalLimitCallback(this, data5));
                normalLimitLine.setVisibility(View.VISIBLE);
                return;

            case R.id.btn_yutian_limit:
                if (yutianLimitLine.getVisibility() == View.VISIBLE) {
                    yutianLimitLine.setVisibility(View.GONE);
                    return;
                }

                // Group 6 read; the response fills the yutianLimit fields from the same offsets as
                // group 5.
                byte[] data6 = new byte[]{0x06, 0x00};
                BleSender.send("0006", data6, new ReadYutianLimitCallback(this, data6));
                yutianLimitLine.setVisibility(View.VISIBLE);
                return;

            // The type numbers match the first packet byte that each save method writes: 4 for the
            // match parameters, 5 and 6 for the limit sets.
            case R.id.btnSave0x04:
                confirmAndSave(null, (byte) 4);
                return;

            case R.id.btnSaveNormalLimit:
                confirmAndSave(null, (byte) 5);
                return;

            case R.id.btnSaveYutianLimit:
                confirmAndSave(null, (byte) 6);
                return;
            case R.id.btnFalseAlarm:
                Intent i2 = new Intent(this, NewFalseAlarmActivity.class);
                startActivity(i2);
                return;
            // Views not listed here are ignored.
            default:
                return;
        }
    }

    /**
     * Shows a confirmation dialog, and only the positive button runs a save, chosen by type 2 to
     * 6; any other type does nothing. Exceptions thrown while a save method builds its packet,
     * such as the NumberFormatException that Float.parseFloat throws for empty or non-numeric
     * text, are caught here. They are printed, passed to ExceptionLogger and reported with
     * save_para_exception, so no packet is sent for that attempt.
     */
    public final void confirmAndSave(final KeyValueTextView valueTextView, final byte type) {
        DialogHelper.showConfirm(this,
                getString(R.string.para_modify_confirm),
                getString(R.string.save_current_para_setting),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            switch (type) {
                                case 2: // 保存时间延迟
                                    saveTimeDelay(DeveloperActivity.this, null);
                                    break;
                                case 3: // 保存距离模式门限和范围
                                    saveBarCompare(DeveloperActivity.this, null);
                                    break;
                                case 4: // 保存学习匹配参数
                                    saveMatchParams(DeveloperActivity.this, null);
                                    break;
                                case 5:
                                    saveNormalLimits(DeveloperActivity.this, null);
                                    break;
                                case 6:
                                    saveYutianLimits(DeveloperActivity.this, null);
                                    break;
                                default:
                                    break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            ExceptionLogger.log(e);
                            ToastUtil.show(getString(R.string.save_para_exception));
                        }
                    }
                }, new DialogInterface.OnClickListener() {
                    // Cancel takes no action.
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
    }

    // 将读取到的参数显示到对应的控件上
    public static void applyReadResponse(DeveloperActivity a, byte[] msg, int paraType) {
        // Stops before touching any view if the activity is finishing, since a response can arrive
        // after the screen is closed. A paraType outside 2 to 6 matches no case and leaves every
        // view unchanged.
        if (a.isFinishing()) {
            return;
        }

        switch (paraType) {
            case 5: {
                // Groups 5 and 6 start at offset 2, not 0: eight 2-byte fields at offsets 2, 4 and
                // so on up to 16, so msg needs at least 18 bytes.
                ByteFieldDisplayer.display(msg, 2, 2, a.normalLimit1);
                ByteFieldDisplayer.display(msg, 4, 2, a.normalLimit2);
                ByteFieldDisplayer.display(msg, 6, 2, a.normalLimit3);
                ByteFieldDisplayer.display(msg, 8, 2, a.normalLimit4);
                ByteFieldDisplayer.display(msg, 10, 2, a.normalLimit5);
                ByteFieldDisplayer.display(msg, 12, 2, a.normalLimit6);
                ByteFieldDisplayer.display(msg, 14, 2, a.normalLimit7);
                ByteFieldDisplayer.display(msg, 16, 2, a.normalLimit8);
                break;
            }
            case 6: {
                ByteFieldDisplayer.display(msg, 2, 2, a.yutianLimit1);
                ByteFieldDisplayer.display(msg, 4, 2, a.yutianLimit2);
                ByteFieldDisplayer.display(msg, 6, 2, a.yutianLimit3);
                ByteFieldDisplayer.display(msg, 8, 2, a.yutianLimit4);
                ByteFieldDisplayer.display(msg, 10, 2, a.yutianLimit5);
                ByteFieldDisplayer.display(msg, 12, 2, a.yutianLimit6);
                ByteFieldDisplayer.display(msg, 14, 2, a.yutianLimit7);
                ByteFieldDisplayer.display(msg, 16, 2, a.yutianLimit8);
                break;
            }
            case 2:
                // Group 2 is one 4-byte value at offset 0.
                ByteFieldDisplayer.display(msg, 0, 4, a.timeDelay);
                break;

            case 3:
            
                // Group 3 is three 4-byte values at offsets 0, 4 and 8, each divided by 100 for
                // display; for example, 1250 is shown as 12.5. The value is held as a float first,
                // so the division keeps the fraction.
                float target = ByteUtils.toInt(msg, 0, 4);
                a.distanceModelLimit.setValue(String.valueOf(target / 100.0f));

                float max = ByteUtils.toInt(msg, 4, 4);
                a.barRangeMax.setValue(String.valueOf(max / 100.0f));

                // The minimum goes through ScaledValueSetter with the same factor of 100 as the
                // two values above.
                ScaledValueSetter.setScaled(ByteUtils.toInt(msg, 8, 4), 100.0f, a.barRangeMin);
                break;

            case 4: {
                // Like the other six fields of this group, shown divided by 100.0f, so 1299 is
                // shown as 12.99. Group 4 needs at least 28 bytes, seven 4-byte values from offset 0.
                ScaledValueSetter.setScaled(ByteUtils.toInt(msg, 0, 4), 100.0f, a.targetLimit);

                ScaledValueSetter.setScaled(ByteUtils.toInt(msg, 4, 4), 100.0f, a.learnEnvX);
                ScaledValueSetter.setScaled(ByteUtils.toInt(msg, 8, 4), 100.0f, a.mateEnvX);
                ScaledValueSetter.setScaled(ByteUtils.toInt(msg, 12, 4), 100.0f, a.weiwenBeiShu);
                ScaledValueSetter.setScaled(ByteUtils.toInt(msg, 16, 4), 100.0f, a.guanliandianshu);
                ScaledValueSetter.setScaled(ByteUtils.toInt(msg, 20, 4), 100.0f, a.weiwenXiShu);
                ScaledValueSetter.setScaled(ByteUtils.toInt(msg, 24, 4), 100.0f, a.xueXishiMaxFangCha);
                break;
            }
        }

    }


    /**
     * Builds the group 2 packet: 2, 0, and then two bytes from intToBytes of the field parsed as a
     * float and truncated toward zero, so "12.7" sends 12. Element 1 is appended before element 0,
     * and no other element is sent, so the packet is 4 bytes long even though the read shows this
     * value from a 4-byte field. The progress dialog is shown before sending, and
     * SaveTimeDelayCallback is given the activity.
     */
    public static void saveTimeDelay(final DeveloperActivity a, KeyValueTextView keyValueTextView) { // 设置时间延迟
        
        final String strDelay = a.timeDelay.getValue();
        
        ArrayList<Byte> list = new ArrayList<>();
        list.add((byte) 2);
        list.add((byte) 0x0);
        byte[] data = ByteUtils.intToBytes((int) Float.parseFloat(strDelay));

        list.add(data[1]);
        list.add(data[0]);
        DialogHelper.showProgress(a, a.getString(R.string.para_setting), null);
        BleSender.send("0101", ByteUtils.toByteArray(list), new SaveTimeDelayCallback(a));
    }

    /**
     * Checks the range before sending. If DateUtil.subtract on max and min returns more than 1.4
     * or less than 0, a confirm dialog appears instead, its listeners are given the activity, and
     * this method sends nothing. Only a result from 0 to 1.4 inclusive builds the group 3 packet.
     */
    public static void saveBarCompare(final DeveloperActivity a, KeyValueTextView keyValueTextView) {
        
        final String strLimit = a.distanceModelLimit.getValue();
        final String strMin = a.barRangeMin.getValue();
        final String strMax = a.barRangeMax.getValue();

        float diff = DateUtil.subtract(Float.parseFloat(strMax), Float.parseFloat(strMin));
        if (diff > 1.4) {
            
            DialogHelper.showConfirm(a, a.getString(R.string.notice), a.getString(R.string.bar_compare_notice1),
                    new BarCompareConfirmListener(a), new BarCompareCancelListener(a));
        } else if (diff < 0) {
            
            DialogHelper.showConfirm(a, "提示", a.getString(R.string.bar_compare_notice2),
                    new BarCompareWarnOkListener(a), new BarCompareWarnCancelListener(a));
        } else {

            ArrayList<Byte> list = new ArrayList<>();
            list.add((byte) 3);
            list.add((byte) 0x0);
            // Each value is scaled by 100 and truncated, so a limit of "0.5" becomes 50. Only
            // element 1 of this encoding is appended here. Element 0 goes to
            // BarValueCalculator.calculate together with the list and the next field's text, and
            // the result is encoded next, so the values must be handled in this order: limit, max,
            // min.
            byte[] data1 = ByteUtils.intToBytes((int) (Float.parseFloat(strLimit) * 100));
            list.add(data1[1]);

            byte[] data2 = ByteUtils.intToBytes((int) BarValueCalculator.calculate(data1[0], list, strMax, 100.0F));
            list.add(data2[1]);

            // 最小值

            byte[] data3 = ByteUtils.intToBytes((int) BarValueCalculator.calculate(data2[0], list, strMin, 100.0F));

            // The last value appends both of its elements, element 1 and then element 0, which
            // closes the packet.
            list.add(data3[1]);
            list.add(data3[0]);

            // The progress dialog is shown before sending; SaveBarCompareCallback is given the
            // activity.
            DialogHelper.showProgress(a, a.getString(R.string.para_setting), null);
            BleSender.send("0101", ByteUtils.toByteArray(list), new SaveBarCompareCallback(a));
        }
    }

    /**
     * 保存学习匹配参数
     */
    public static void saveMatchParams(final DeveloperActivity a, KeyValueTextView keyValueTextView) {
        // 目标门限
        final String targetValue = a.targetLimit.getValue();
        // 学习环境X
        final String learnEnvX = a.learnEnvX.getValue();
        // 匹配环境x100
        final String matchEnvX100 = a.mateEnvX.getValue();
        // 围闻倍数
        final String weiwenBeiShu = a.weiwenBeiShu.getValue();
        // 关联点数
        final String viewPointValue = a.guanliandianshu.getValue();
        // 围闻系数（扩大100倍）
        final String weiwenPer = a.weiwenXiShu.getValue();
        // 学习时最大方差
        final String xueXishiMaxFangCha = a.xueXishiMaxFangCha.getValue();
        // If the matching-environment value and the weiwen coefficient, combined by DateUtil.add,
        // exceed 1.0, a notice is shown and nothing is sent. Both are compared as entered, before
        // any scaling.
        float sum = DateUtil.add(Float.parseFloat(matchEnvX100), Float.parseFloat(weiwenPer));
        if (sum > 1.0) {
            
            DialogHelper.showConfirm(a, a.getString(R.string.notice),
                    a.getString(R.string.pipei_weiwen_xishu_he), new PipeiConfirmListener(a),
                    new PipeiNoticeListener(a));
        } else {
            // Group 4 packet: 4, 0, and then the seven fields in display order, each text scaled
            // by 100 and truncated, so "1.25" gives 125 for the first one. The rest are chained
            // through BarValueCalculator.calculate the same way as in saveBarCompare, so changing
            // the order of the calls changes the order of the fields in the list.
            byte[] data;
            ArrayList<Byte> list = new ArrayList<>();
            list.add((byte) 4);
            list.add((byte) 0x0);
            data = ByteUtils.intToBytes((int) (Float.parseFloat(targetValue) * 100));
            list.add(data[1]);

            data = ByteUtils.intToBytes((int) BarValueCalculator.calculate(data[0], list, learnEnvX, 100.0F));
            list.add(data[1]);
            // 匹配环境（扩大100倍）
            data = ByteUtils.intToBytes((int) BarValueCalculator.calculate(data[0], list, matchEnvX100, 100.0F));
            list.add(data[1]);
            // 围闻倍数

            data = ByteUtils.intToBytes((int) BarValueCalculator.calculate(data[0], list, weiwenBeiShu, 100.0F));
            list.add(data[1]);
            // 关联点数

            data = ByteUtils.intToBytes((int) BarValueCalculator.calculate(data[0], list, viewPointValue, 100.0F));
            list.add(data[1]);
            // 围闻系数

            data = ByteUtils.intToBytes((int) BarValueCalculator.calculate(data[0], list, weiwenPer, 100.0F));
            list.add(data[1]);
            // 学习时最大方差

            data = ByteUtils.intToBytes((int) BarValueCalculator.calculate(data[0], list, xueXishiMaxFangCha, 100.0F));

            // As in the other save methods, only the final value appends both elements, element 1
            // and then element 0.
            list.add(data[1]);
            list.add(data[0]);
            DialogHelper.showProgress(a, a.getString(R.string.para_setting), null);
            BleSender.send("0101", ByteUtils.toByteArray(list),
                    new SaveMatchParaCallback(a));
        }
    }

    /**
     * Group 5 packet: 5, 0, and then the eight integers from getIntValue, with no scaling.
     * ChainedByteEncoder.encode takes element 0 of the previous array, the list and the next
     * integer, and returns an array whose element 1 is appended next; limit8 appends both of its
     * elements. Exceptions are left to the caller, which is confirmAndSave for the button.
     */
    public static void saveNormalLimits(final DeveloperActivity a, KeyValueTextView keyValueTextView) {

        int limit1 = a.normalLimit1.getIntValue();

        int limit2 = a.normalLimit2.getIntValue();

        int limit3 = a.normalLimit3.getIntValue();

        int limit4 = a.normalLimit4.getIntValue();

        int limit5 = a.normalLimit5.getIntValue();

        int limit6 = a.normalLimit6.getIntValue();

        int limit7 = a.normalLimit7.getIntValue();

        int limit8 = a.normalLimit8.getIntValue();

        ArrayList<Byte> list = new ArrayList<>();
        list.add((byte) 5);
        list.add((byte) 0x0);
        byte[] data = ByteUtils.intToBytes(limit1);
        list.add(data[1]);

        data = ChainedByteEncoder.encode(data[0], list, limit2);
        list.add(data[1]);

        data = ChainedByteEncoder.encode(data[0], list, limit3);
        list.add(data[1]);

        data = ChainedByteEncoder.encode(data[0], list, limit4);
        list.add(data[1]);

        data = ChainedByteEncoder.encode(data[0], list, limit5);
        list.add(data[1]);

        data = ChainedByteEncoder.encode(data[0], list, limit6);
        list.add(data[1]);

        data = ChainedByteEncoder.encode(data[0], list, limit7);
        list.add(data[1]);

        data = ChainedByteEncoder.encode(data[0], list, limit8);

        list.add(data[1]);
        list.add(data[0]);
        DialogHelper.showProgress(a, a.getString(R.string.para_setting), null);
        BleSender.send("0101", ByteUtils.toByteArray(list),
                new SaveNormalLimitCallback(a));
    }


    /**
     * Same layout and chaining as saveNormalLimits. The two methods differ only in the first byte,
     * 6 here, the source fields and the callback, so a change to one packet format likely applies
     * to both.
     */
    public static void saveYutianLimits(final DeveloperActivity a, KeyValueTextView keyValueTextView) {
        int limit1 = a.yutianLimit1.getIntValue();

        int limit2 = a.yutianLimit2.getIntValue();

        int limit3 = a.yutianLimit3.getIntValue();

        int limit4 = a.yutianLimit4.getIntValue();

        int limit5 = a.yutianLimit5.getIntValue();

        int limit6 = a.yutianLimit6.getIntValue();

        int limit7 = a.yutianLimit7.getIntValue();

        int limit8 = a.yutianLimit8.getIntValue();

        ArrayList<Byte> list = new ArrayList<>();
        list.add((byte) 6);
        list.add((byte) 0x0);
        byte[] data = ByteUtils.intToBytes(limit1);
        list.add(data[1]);

        data = ChainedByteEncoder.encode(data[0], list, limit2);
        list.add(data[1]);

        data = ChainedByteEncoder.encode(data[0], list, limit3);
        list.add(data[1]);

        data = ChainedByteEncoder.encode(data[0], list, limit4);
        list.add(data[1]);

        data = ChainedByteEncoder.encode(data[0], list, limit5);
        list.add(data[1]);

        data = ChainedByteEncoder.encode(data[0], list, limit6);
        list.add(data[1]);

        data = ChainedByteEncoder.encode(data[0], list, limit7);
        list.add(data[1]);

        data = ChainedByteEncoder.encode(data[0], list, limit8);

        list.add(data[1]);
        list.add(data[0]);
        DialogHelper.showProgress(a, a.getString(R.string.para_setting), null);
        BleSender.send("0101", ByteUtils.toByteArray(list),
                new SaveYutianLimitCallback(a));
    }

}
