/*
 * Shows and edits the device's advanced radar parameters over BLE. Opening the screen runs a chain
 * of queries. loadParameters reads parameter group 0x02 and passes the reply to handleResponse.
 * When asked to, it then calls queryParaSetting3 for group 0x03, and the progress dialog stays up
 * across that second query. Each save button first shows a confirmation dialog, through
 * confirmSave or confirmThen. Only after the user confirms is a command built from the text in the
 * KeyValueTextView fields and sent with BleSender or CommandSender. Each send gets its own
 * callback object, which handles the device's reply.
 */
package com.zalritra.radar.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import callback.BarRangeLowCancelCallback;
import callback.BarRangeLowConfirmCallback;
import callback.BarRangeWarnCancelCallback;
import callback.BarRangeWarnConfirmCallback;
import callback.BarValueCalculator;
import callback.ByteFieldDisplayer;
import callback.CmdStrSaveCallback;
import common.DebugLog;
import callback.HeartbeatReadCallback;
import callback.HeartbeatSaveCallback;
import callback.JidianqiSaveCallback;
import callback.JiakuanQueryCallback;
import callback.JiakuanSaveCallback;
import callback.ParaQueryCallback;
import callback.ParaQueryThreeCallback;
import callback.ParaSave0x02Callback;
import callback.ParaSaveCallback;
import callback.RodDirectionSaveCallback;
import callback.ScaledValueSetter;

import com.inuker.bluetooth.library.utils.StringUtils;
import com.zalritra.radar.R;
import com.zalritra.radar.view.KeyValueTextView;

import ble.BleSender;

import callback.BoolCallback;
import callback.ResponseCallback;

import dialog.DialogHelper;

import java.util.ArrayList;

import util.CommandSender;
import util.DateUtil;
import util.ExceptionLogger;
import util.Logger;
import util.PacketLogger;
import util.ToastUtil;

import protocol.ByteUtils;

public class SuperParaActivity extends BaseActivity implements View.OnClickListener {

    //时间延迟
    public KeyValueTextView timeDelayView;
    //距离模式下的限幅
    public KeyValueTextView distanceModelLimitView;
    //棒量程最大值
    public KeyValueTextView barRangeMaxView;
    //棒量程最小值
    public KeyValueTextView barRangeMinView;
    //防砸开关
    public KeyValueTextView fangZaSwitchView;
    //支杆方向
    public KeyValueTextView zhiganDirectionView;
    //绿色指示灯
    public KeyValueTextView greenShowView;
    /**
     * The fields from here to jiakuanView are filled by handleResponse or by the query callbacks,
     * and onClick reads them back when building save commands.
     */
    public KeyValueTextView tailuoganView;
    public KeyValueTextView jidianqiLanlvView;
    public KeyValueTextView jidianqiZongziView;
    public KeyValueTextView jiakuanView;

    /**
     * A space-separated argument string. The btnSaveStr1 handler rebuilds a WriteCLI command from
     * it and sends nothing while it is null.
     */
    public String writeCliArgs;
    /**
     * Id inserted into the rodDirection WriteCLI command. The btnSaveStr2 handler sends nothing
     * while it is null.
     */
    public String rodDirectionId;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_super_para);
        setTitle(R.string.super_para);
        timeDelayView = (KeyValueTextView) findViewById(R.id.kvTimeDelay);
        distanceModelLimitView = (KeyValueTextView) findViewById(R.id.kvDistanceModelLimit);
        barRangeMaxView = (KeyValueTextView) findViewById(R.id.kvBarRangeMax);
        barRangeMinView = (KeyValueTextView) findViewById(R.id.kvBarRangeMin);
        fangZaSwitchView = (KeyValueTextView) findViewById(R.id.kvFangZaOpenClose);
        zhiganDirectionView = (KeyValueTextView) findViewById(R.id.kvZhiganFangxiang);
        greenShowView = (KeyValueTextView) findViewById(R.id.kvGreenShow);
        tailuoganView = (KeyValueTextView) findViewById(R.id.kvtailuogan);
        jidianqiLanlvView = (KeyValueTextView) findViewById(R.id.kvJidianqilanlv);
        jidianqiZongziView = (KeyValueTextView) findViewById(R.id.kvJidianqizongzi);
        jiakuanView = (KeyValueTextView) findViewById(R.id.kvJiakuan);
        findViewById(R.id.btnSave0x02).setOnClickListener(this);
        findViewById(R.id.btnSave0x03).setOnClickListener(this);
        findViewById(R.id.btnSaveStr1).setOnClickListener(this);
        findViewById(R.id.btnSaveStr2).setOnClickListener(this);
        findViewById(R.id.btnHeartbeatSave).setOnClickListener(this);
        findViewById(R.id.btnSaveJidianqi).setOnClickListener(this);
        findViewById(R.id.btnSaveJiakuan).setOnClickListener(this);
        // Passing true chains the group 0x03 query after group 0x02 has loaded.
        loadParameters(true);//加载参数
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the static flag on MainActivity whenever this screen is destroyed.
        MainActivity.permissionGranted = false;
    }

    /**
     * 加载参数
     */
    public final void loadParameters(boolean queryThree) {
        //获取设置参数0x02
        byte[] payload = new byte[]{0x02, 0x00};
        // The progress dialog shown here is dismissed on failure, or when no follow-up query is
        // chained; otherwise the chained query takes it over.
        DialogHelper.showProgress(this, getString(R.string.loading), null);
        BleSender.send("0006", payload, new ResponseCallback() {
            @Override
            public void onResponse(String cmd, final int state, int dataLength, byte[] bytes) {
                // A non-zero state ends the chain: the dialog closes, nothing is shown, and no
                // 0x03 query is sent.
                if (state != 0) {
                    DialogHelper.dismissProgress();
                    return;
                }
                PacketLogger.logPacket(cmd, ByteUtils.toHexString(payload), bytes);
                // cmdId 2 tells handleResponse to read the time-delay layout from this reply.
                handleResponse(SuperParaActivity.this, bytes, 2);
                if (queryThree) {
                    queryParaSetting3(SuperParaActivity.this, true);
                } else {
                    DialogHelper.dismissProgress();
                }
            }
        });
    }

    /**
     * Sends command 0123 with no payload; ParaQueryCallback receives the reply and the forOthers
     * flag.
     */
    public static void requestStatus(final SuperParaActivity activity, boolean forOthers) {
        DialogHelper.showProgress(activity, activity.getString(R.string.loading), null);
        BleSender.send("0123", null, new ParaQueryCallback(activity, forOthers));
    }

    public static void handleResponse(final SuperParaActivity activity, byte[] bytes, int cmdId) {
        // Replies can arrive after the user has left, so views of a finishing activity are left
        // alone.
        if (activity.isFinishing()) {
            return;
        }
        if (cmdId == 2) {
            // Group 0x02 carries the time delay in its first 4 bytes; ByteFieldDisplayer formats
            // it into timeDelayView.
            ByteFieldDisplayer.display(bytes, 0, 4, activity.timeDelayView);
        } else if (cmdId == 3) {
            //距离模式下的限幅
            float distanceLimit = ByteUtils.toInt(bytes, 0, 4) / 100F;
            activity.distanceModelLimitView.setValue(String.valueOf(distanceLimit));
            //棒量程最大值
            float barMax = ByteUtils.toInt(bytes, 4, 4) / 100F;
            activity.barRangeMaxView.setValue(String.valueOf(barMax));
            //棒量程最小值
            ScaledValueSetter.setScaled(ByteUtils.toInt(bytes, 8, 4), 100F, activity.barRangeMinView);
        }
    }

    /**
     * Builds a 4-byte payload: sub-command 0x02, 0x00, then bytes 1 and 0 of the converted delay.
     * The float is truncated to an int, so "12.7" is sent as 12. A blank or non-numeric field
     * makes Float.parseFloat throw; confirmSave catches this and shows the save-error toast.
     */
    public static void saveTimeDelay(final SuperParaActivity activity, final KeyValueTextView view) {
        String value = activity.timeDelayView.getValue();
        ArrayList<Byte> arrayList = new ArrayList<>();
        arrayList.add((byte) 0x02);
        arrayList.add((byte) 0x00);
        //时间延迟
        float timeDelay = Float.parseFloat(value);
        byte[] values = ByteUtils.intToBytes((int) timeDelay);
        arrayList.add(values[1]);
        arrayList.add(values[0]);
        DialogHelper.showProgress(activity, activity.getString(R.string.para_setting), null);
        BleSender.send("0101", ByteUtils.toByteArray(arrayList), new ParaSave0x02Callback(activity));
    }

    /**
     * The ratio DateUtil.ratio computes from max and min decides the branch. Above 1.4 it shows
     * one warning dialog, below 0 another, and in both cases nothing is sent here. Otherwise it
     * packs sub-command 0x03 and the three values, each scaled by 100, and sends them as command
     * 0101.
     */
    public static void saveBarRange(SuperParaActivity activity, KeyValueTextView view) {
        String distanceModelLimit = activity.distanceModelLimitView.getValue();//距离模式下的限幅
        String barRangeMin = activity.barRangeMinView.getValue();//棒量程最小值
        String barRangeMax = activity.barRangeMaxView.getValue();//棒量程最大值
        float ratio = DateUtil.ratio(Float.parseFloat(barRangeMax), Float.parseFloat(barRangeMin));
        if (ratio > 1.4) {
            DialogHelper.showConfirm(activity, activity.getString(R.string.notice), activity.getString(R.string.bar_compare_notice1), new BarRangeWarnConfirmCallback(activity), new BarRangeWarnCancelCallback(activity));
        } else if (ratio < 0) {
            DialogHelper.showConfirm(activity, "提示", activity.getString(R.string.bar_compare_notice2), new BarRangeLowConfirmCallback(activity), new BarRangeLowCancelCallback(activity));
        } else {
            ArrayList<Byte> arrayList = new ArrayList<>();
            arrayList.add((byte) 0x03);
            arrayList.add((byte) 0x00);
            //距离模式下的限幅
            byte[] distanceModelLimitValues = ByteUtils.intToBytes((int) (Float.parseFloat(distanceModelLimit) * 100));
            arrayList.add(distanceModelLimitValues[1]);
            //棒量程最大值
            byte[] barRangeMaxValues = ByteUtils.intToBytes((int) BarValueCalculator.calculate(distanceModelLimitValues[0], arrayList, barRangeMax, 100.0F));
            arrayList.add(barRangeMaxValues[1]);
            //棒量程最小值
            byte[] barRangeMinValues = ByteUtils.intToBytes((int) BarValueCalculator.calculate(barRangeMaxValues[0], arrayList, barRangeMin, 100.0F));
            // The minimum is the only value whose bytes 1 and 0 are both appended directly.
            arrayList.add(barRangeMinValues[1]);
            arrayList.add(barRangeMinValues[0]);
            DialogHelper.showProgress(activity, activity.getString(R.string.para_setting), null);
            BleSender.send("0101", ByteUtils.toByteArray(arrayList), new ParaSaveCallback(activity));
        }
    }

    /**
     * 查询设置参数0x03
     */
    public static void queryParaSetting3(SuperParaActivity activity, boolean forOthers) {
        // Same query command 0006 as loadParameters, but for group 0x03. ParaQueryThreeCallback
        // gets the payload so it can log the request with the reply.
        byte[] payload = new byte[]{0x03, 0x00};
        DialogHelper.showProgress(activity, activity.getString(R.string.loading), null);
        BleSender.send("0006", payload, new ParaQueryThreeCallback(activity, forOthers, payload));
    }

    /**
     * 读取心跳配置
     */
    public static void queryHeartbeatConfig(SuperParaActivity activity) {
        DialogHelper.showProgress(activity, activity.getString(R.string.loading), null);
        Logger.info("正在读取心跳配置");
        // Command 0126 with an empty payload reads the heartbeat settings; HeartbeatReadCallback
        // handles the reply.
        BleSender.send("0126", new byte[]{}, new HeartbeatReadCallback(activity));
    }

    /**
     * 查询011D参数
     */
    public static void queryJiakuan(SuperParaActivity activity, boolean forOthers) {
        DialogHelper.showProgress(activity, activity.getString(R.string.loading), null);
        // Payload 0x01 means query; the save in onClick sends 0x00 plus the value under the same
        // command 011D.
        BleSender.send("011D", new byte[]{0x01}, new JiakuanQueryCallback(activity, forOthers));
    }

    @Override
    public void onClick(View v) {
        // The 0x02 and 0x03 buttons return early through confirmSave. The default case also
        // returns, so confirmThen only ever receives a non-null callback built below.
        BoolCallback callback = null;
        switch (v.getId()) {
            case R.id.btnSave0x02:
                confirmSave(null, (byte) 0x02);
                return;
            case R.id.btnSave0x03:
                confirmSave(null, (byte) 0x03);
                return;
            case R.id.btnSaveStr1:
                callback = res -> {
                    if (writeCliArgs != null) {
                        // The third token of writeCliArgs is replaced by 0 when the switch shows
                        // no_open (case-insensitive) and by 1 otherwise. The string needs at least
                        // five tokens, and any past the fifth are dropped.
                        int openClose = fangZaSwitchView.getValue().equalsIgnoreCase(getString(R.string.no_open)) ? 0 : 1;
                        String[] array = writeCliArgs.split(" ");
                        String cmdStr = "WriteCLI " + array[0] + " " + array[1] + " " + openClose + " " + array[3] + " " + array[4];
                        // Colons anywhere in the assembled command become spaces. For example, "p
                        // q 1 r:s t" with the switch shown open gives "WriteCLI p q 1 r s t".
                        cmdStr = cmdStr.replace(":", " ");
                        DebugLog.log("cmdStr==>", cmdStr);
                        DebugActivity.debugActive = true;
                        final SuperParaActivity activity = SuperParaActivity.this;
                        DialogHelper.showProgress(activity, activity.getString(R.string.loading), null);
                        CommandSender.send(activity, cmdStr, true, new CmdStrSaveCallback(activity));
                    }
                };
                break;
            case R.id.btnSaveStr2:
                callback = res -> {
                    if (rodDirectionId != null) {
                        // The displayed direction is looked up in a comma-separated resource list,
                        // and its position is sent. With options "a,b,c" and value "b", the
                        // command ends "... 1". If there is no match, -1 is sent.
                        String[] options = getString(R.string.zhiganfangxiang_para).trim().split(",");
                        String zhiganFangxiang = zhiganDirectionView.getValue();
                        int optionIdx = -1;
                        for (int i = 0; i < options.length; i++) {
                            if (options[i].equals(zhiganFangxiang)) {
                                optionIdx = i;
                                break;
                            }
                        }
                        String cmdStr = "WriteCLI rodDirection " + rodDirectionId + " " + optionIdx;
                        DebugLog.log("cmdStr==>", cmdStr);
                        DebugActivity.debugActive = true;
                        final SuperParaActivity activity = SuperParaActivity.this;
                        DialogHelper.showProgress(activity, activity.getString(R.string.loading), null);
                        CommandSender.send(activity, cmdStr, true, new RodDirectionSaveCallback(activity));
                    }
                };
                break;
            case R.id.btnHeartbeatSave:
                callback = res -> {
                    SuperParaActivity activity = SuperParaActivity.this;
                    // Unlike the fangZa check, this comparison is case-sensitive: any text other
                    // than exactly no_open counts as on (1).
                    int open = !activity.greenShowView.getValue().equals(getString(R.string.no_open)) ? 1 : 0;
                    String value = tailuoganView.getValue();
                    String[] options = getString(R.string.xinhaoshuru_array).split(",");
                    int optionIdx = -1;
                    for (int i = 0; i < options.length; i++) {
                        if (options[i].equals(value)) {
                            optionIdx = i;
                            break;
                        }
                    }
                    // If the selected text is not in xinhaoshuru_array, nothing is sent and no
                    // progress dialog appears.
                    if (optionIdx >= 0) {
                        DialogHelper.showProgress(activity, activity.getString(R.string.loading), null);
                        BleSender.send("0125", new byte[]{(byte) open, (byte) optionIdx}, new HeartbeatSaveCallback(activity));
                    }
                };
                break;
            case R.id.btnSaveJidianqi:
                callback = res -> {
                    SuperParaActivity activity = SuperParaActivity.this;
                    String lanlv = jidianqiLanlvView.getValue();
                    String zongzi = jidianqiZongziView.getValue();
                    boolean lanlvClose = lanlv.equalsIgnoreCase(getString(R.string.output_no));
                    boolean zongziClose = zongzi.equalsIgnoreCase(getString(R.string.output_no));
                    // Encodes the two relay outputs as a 2-bit code. The lanlv output is worth 2
                    // when on and the zongzi output 1 when on, so both off gives 0 and both on
                    // gives 3. "On" means the text is not output_no, compared case-insensitively.
                    int optionIdx = 0;
                    if (lanlvClose && zongziClose) {
                        optionIdx = 0;
                    } else if (lanlvClose && !zongziClose) {
                        optionIdx = 1;
                    } else if (!lanlvClose && zongziClose) {
                        optionIdx = 2;
                    } else {
                        optionIdx = 3;
                    }
                    DialogHelper.showProgress(activity, activity.getString(R.string.loading), null);
                    BleSender.send("0122", new byte[]{(byte) optionIdx}, new JidianqiSaveCallback(activity));
                };
                break;
            case R.id.btnSaveJiakuan:
                callback = res -> {
                    SuperParaActivity activity = SuperParaActivity.this;
                    String value = jiakuanView.getValue();
                    if (!StringUtils.isBlank(value)) {
                        // The value is scaled by 10 and then cast to a byte, so "2.5" is sent as
                        // 25 and "2.57" as 25. Results above 127, such as 20 giving 200, keep only
                        // their low 8 bits. A blank field sends nothing.
                        value = String.valueOf(Float.parseFloat(value) * 10);
                        DialogHelper.showProgress(activity, activity.getString(R.string.loading), null);
                        BleSender.send("011D", new byte[]{0x00, (byte) Float.parseFloat(value)}, new JiakuanSaveCallback(activity));
                    }
                };
                break;
            default:
                return;
        }
        confirmThen(callback);
    }

    /**
     * The view parameter is not read. On confirm it dispatches on cmdId to saveTimeDelay or
     * saveBarRange, and any other value does nothing. Exceptions from parsing or sending are
     * logged and shown as a toast rather than crashing the screen. Cancel simply closes the
     * dialog.
     */
    public final void confirmSave(KeyValueTextView view, byte cmdId) {
        DialogHelper.showConfirm(this, getString(R.string.para_modify_confirm), getString(R.string.save_current_para_setting), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    if (cmdId == 0x02) {
                        saveTimeDelay(SuperParaActivity.this, null);
                    } else if (cmdId == 0x03) {
                        saveBarRange(SuperParaActivity.this, null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ExceptionLogger.log(e);
                    ToastUtil.show(getString(R.string.save_para_exception));
                }
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
    }

    /**
     * Runs the given callback with true only when the user confirms. Cancel closes the dialog with
     * nothing sent.
     */
    public final void confirmThen(BoolCallback callback) {
        DialogHelper.showConfirm(this, getString(R.string.para_modify_confirm), getString(R.string.save_current_para_setting), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onResult(true);
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
    }

}
