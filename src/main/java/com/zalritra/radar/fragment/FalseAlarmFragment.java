/*
 * Drives the radar's false-alarm screen: each button sends a BLE command through BleSender, and
 * the reply is drawn on the DotChartView and in a list of timestamped records. Most requests use
 * command "0102" with a one-byte subcode kept in commandCode: 0 from the show button, 1 from the
 * remove button, 2 from loadFalseAlarmPoints, 3 from the cancel button and 4 from stopShowing.
 * Replies are handled in a similar way: code 10 shows a fixed error dialog, -6 shows the
 * no-false-alarm dialog, other non-zero codes fail, and 0 carries 4-byte points. The enabled state
 * of the show, remove, cancel and study buttons doubles as the showing flag that stopShowing
 * checks.
 */
package com.zalritra.radar.fragment;

import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalritra.radar.R;
import com.zalritra.radar.view.DotChartView;

import ble.BleSender;

import callback.BoolCallback;
import callback.FalseAlarmListener;
import callback.ResponseCallback;
import callback.ValueCallback;

import dialog.DialogHelper;

import listener.AreaCallback;
import listener.RetryClickListener;
import listener.RestartCallback;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import util.DateUtil;
import util.ExceptionLogger;
import util.Logger;
import util.ToastUtil;

import protocol.ByteUtils;

public class FalseAlarmFragment extends BaseFragment  implements FalseAlarmListener,View.OnClickListener
{
    public static final int DEFAULT_MODE = 0;

    public DotChartView chartView;
    public Button showButton,stopButton, rmButton,cancelButton,studyButton,showAreaButton;
    /**
     * Holds the last subcode written before a send. Each flow sets it right before calling
     * BleSender, so it only reflects the most recent request; it is -1 until the first one.
     */
    public byte commandCode = -1;
    /**
     * Backing list of listAdapter; entries are added by addRecord and never removed here.
     */
    public List<String> alarmRecords = new ArrayList<>();
    public ArrayAdapter listAdapter;
    public ListView alarmList;
    public AnimationDrawable radarAnimation;

    /**
     * Leaves stopButton and showAreaButton untouched, so stopping and toggling the area stay
     * possible while the others are disabled during showing.
     */
    public static void setButtonsEnabled(FalseAlarmFragment fragment,boolean enabled)
    {
        fragment.showButton.setEnabled(enabled);
        fragment.rmButton.setEnabled(enabled);
        fragment.cancelButton.setEnabled(enabled);
        fragment.studyButton.setEnabled(enabled);
    }

    /**
     * True while the alarm area bounds are set on chartView; only the show_area branch of onClick
     * toggles it.
     */
    public boolean areaShown = false;

    public static void showNoFalseAlarmDialog(FalseAlarmFragment fragment)
    {
        // Only a confirm handler is given, a RetryClickListener bound to this fragment; the second
        // button gets null.
        DialogHelper.showConfirm(fragment.getActivity(),
                fragment.getString(R.string.notice),
                fragment.getString(R.string.no_false_alarm),
                new RetryClickListener(fragment),
                null);
    }

    public static void addRecord(FalseAlarmFragment fragment,String x,String y)
    {   //更新记录
        // The format pattern begins with a full-width colon, so a record reads: time label, colon,
        // timestamp to milliseconds, a tab, coordinate label, colon, then x,y as passed in.
        String message = fragment.getString(R.string.time) + DateUtil.format("：yyyy-MM-dd HH:mm:ss.SSS")+"\t"+fragment.getString(R.string.zuobiao) + "："+x+","+y;
        fragment.alarmRecords.add(message);
        // The adapter wraps alarmRecords itself, so after the add it only needs notifying to
        // redraw the list.
        fragment.listAdapter.notifyDataSetChanged();//刷新界面
    }

    //加载已剔除的虚警点
    public void loadFalseAlarmPoints(BoolCallback callback)
    {
        commandCode = 2;
        // A progress dialog appears only when a callback is given; the refresh after a removal
        // passes null and updates without one.
        if(callback!=null) DialogHelper.showProgress(getActivity(),getString(R.string.show_rm),null);
        BleSender.send("0102", new byte[]{commandCode}, new ResponseCallback()
        {
            @Override
            public void onResponse(String cmd, int code, int dataLength, byte[] dataBuffer)
            {
                DialogHelper.dismissProgress();
                // The callback runs before any code check, so the show flow goes on to request
                // live points even when this load failed or returned code 10.
                if(callback!=null) callback.onResult(true);
                if(code == 10)
                {
                    DialogHelper.showConfirm(getActivity(),getString(R.string.notice),getString(R.string.false_alarm_errror1),null,null);
                    return;
                }
                if(code!=0)
                {
                    ToastUtil.show(getString(R.string.request_rm_info_fail));
                    return;
                }
                chartView.addPoint(null,true);
                // Each point is 4 bytes and leftover bytes are dropped, so a dataLength of 10
                // yields 2 points and ignores the last 2 bytes.
                int count = dataLength / 4;
                for (int i = 0; i < count; i++) {
                    byte[] bytes = Arrays.copyOfRange(dataBuffer, i * 4, i * 4 + 4);
                    //将数据格式化得到 float
                    float x = -ByteUtils.toInt16(new byte[]{bytes[1], bytes[0]});
                    float y = ByteUtils.toFloat(new byte[]{bytes[3], bytes[2]});
                    Logger.log("剔除虚警点坐标：" + x + "," + y);
                    chartView.addPoint(new float[]{x/100,y/100},false);
                }
            }
        });
    }

    //停止显示
    public void stopShowing()
    {
        // An enabled show button means no showing is in progress, so there is nothing to stop and
        // no command is sent.
        if(showButton.isEnabled())
        {
            return;
        }
        DialogHelper.showProgress(getActivity(),getString(R.string.stop_false_alarm),null);
        commandCode = 4;
        BleSender.send("0102", new byte[]{commandCode}, new ResponseCallback()
        {
            @Override
            public void onResponse(String cmd, int code, int dataLength, byte[] dataBuffer)
            {
                DialogHelper.dismissProgress();
                if(code==10)
                {
                    DialogHelper.showConfirm(getActivity(),getString(R.string.notice),getString(R.string.false_alarm_errror1),null,null);
                    return;
                }
                if(code!=0)
                {
                    showMessageDialog(getString(R.string.stop_false_alarm_fail));
                    return;
                }
                // Only on success are the buttons re-enabled and the animation stopped; selecting
                // frame 0 puts the image back on its first frame instead of leaving it on the
                // current one.
                setButtonsEnabled(FalseAlarmFragment.this,true);
                if (radarAnimation.isRunning()) {
                    radarAnimation.stop();
                    radarAnimation.selectDrawable(0);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.show_area:
            {
                if(!areaShown)//显示
                {
                    // Reads the left, vertical, right and no-check distances from ParaFragment's
                    // static views. Any value that is not a number throws, the catch logs it, and
                    // areaShown stays false.
                    final String[] arrays = {ParaFragment.leftDistanceView.getOrgValue(),ParaFragment.verticalDistanceView.getOrgValue(),
                            ParaFragment.rightDistanceView.getOrgValue(),ParaFragment.noCheckDistanceView.getOrgValue()};
                    try{
                        // The two negations cancel for the left side: with left 1.5, right 2.0,
                        // vertical 3.0 and no-check 0.5, chartView gets startX 1.5, endX -2.0,
                        // startY 3.0 and endY 0.5.
                        float x1 = -Float.parseFloat(arrays[0]);
                        float x2 = -Float.parseFloat(arrays[2]);
                        float y1 = Float.parseFloat(arrays[1]);
                        float y2 = Float.parseFloat(arrays[3]);
                        chartView.startX = -x1;
                        chartView.startY = y1;
                        chartView.endX = x2;
                        chartView.endY = y2;
                        chartView.invalidate();

                        // The area is marked shown before the radar replies, so the toggle works
                        // even if the highlight request fails.
                        areaShown = true;
                        ToastUtil.show(getString(R.string.show_area));
                        showAreaButton.setText(getString(R.string.close_area));

                        //显示告警区域，获取对应的坐标
                        ValueCallback valueCallback = new ValueCallback() {
                            @Override
                            public void onValue(boolean success, Object... objects) {
                                if(success)//成功显示
                                {
                                    // The two highlight bounds arrive as Float objects from
                                    // AreaCallback and are negated, matching the sign flip applied
                                    // to x elsewhere in this class.
                                    chartView.highlightStartX = -(Float) objects[0];
                                    chartView.highlightEndX = -(Float) objects[1];
                                    chartView.invalidate();
                                }
                            }
                        };
                        // Command "0006" with payload {3, 0} asks for the highlight range;
                        // AreaCallback passes the outcome to valueCallback.
                        BleSender.send("0006",new byte[]{3,0},new AreaCallback(this,valueCallback));
                    }
                    catch (Exception e)
                    {
                        ExceptionLogger.log(e);
                    }
                }
                else{//关闭
                    // Zeroing all four bounds hides the area; the highlight fields are left as
                    // they were.
                    chartView.startX = 0;
                    chartView.startY = 0;
                    chartView.endX = 0;
                    chartView.endY = 0;
                    chartView.invalidate();

                    areaShown = false;
                    ToastUtil.show(getString(R.string.close_area));
                    showAreaButton.setText(getString(R.string.show_area));
                }
            }
            break;
            case R.id.study:
            {
                // Learning is refused until ParaFragment.paraSet is true.
                if(!ParaFragment.paraSet)
                {
                    ToastUtil.show(getString(R.string.please_set_para));
                }
                else{
                    // The progress dialog's button is the way out of learning. It wakes whatever
                    // waits on BleSender.lock, pauses 10 ms, then shows a restart progress and
                    // restarts the radar with a RestartCallback.
                    DialogHelper.showProgress(getActivity(), DateUtil.getStudyTip(getActivity()), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            //唤醒在该锁上等待的线程
                            synchronized(BleSender.lock){
                                BleSender.lock.notify();
                            }
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            DialogHelper.showProgress(getActivity(),getString(R.string.restarting),null);
                            ByteUtils.restartRadar(new RestartCallback(FalseAlarmFragment.this));
                        }
                    });
                   // startStudy gets 4, and the progress dialog above stays up until this reply is
                   // handled.
                   ByteUtils.startStudy((byte) 4,new ResponseCallback() {
                        @Override
                        public void onResponse(String cmd, int code, int dataLength, byte[] dataBuffer) {

                            // The Handler binds to the looper of the thread running onResponse;
                            // the 2000 ms delay keeps the progress visible before the outcome is
                            // shown.
                            Handler uiHandler = new Handler();
                            uiHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    DialogHelper.dismissProgress();
                                    if(code == 0)
                                    {
                                        ToastUtil.show(getString(R.string.study_complete_please_restart));
                                    }
                                    else{
                                        // Non-zero codes are cast to byte for studyErrorText, so a
                                        // code outside -128..127 wraps; for example, 200 becomes
                                        // -56.
                                        showMessageDialog(getString(R.string.study_fail)+"\n"+
                                                ByteUtils.studyErrorText(getActivity(),(byte)code));
                                    }
                                }
                            },2000);
                        }
                    });
                }
            }
            break;
            case R.id.rmFalseAlarm://删除虚警点
            {
                DialogHelper.showConfirm(getActivity(), getString(R.string.notice), getString(R.string.please_conform_bar_open), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Removal goes through sendCommandWithRetry with 8000 as its third
                        // argument, where the show and cancel requests pass 3000 to
                        // sendCommandWithTimeout.
                        commandCode = 1;
                        DialogHelper.showProgress(getActivity(),getString(R.string.rm_false_alarm),null);
                        BleSender.sendCommandWithRetry("0102", new byte[]{commandCode}, 8000,true,false, new ResponseCallback() {
                            @Override
                            public void onResponse(String cmd, int code, int dataLength, byte[] dataBuffer)
                            {
                                DialogHelper.dismissProgress();
                                // Code -6 does not return here; it falls through and ends at the
                                // code != 0 check below, so only the dialog results.
                                if(code == -6)//没有告警点
                                {
                                  showNoFalseAlarmDialog(FalseAlarmFragment.this);
                                }
                                if(code == 10)
                                {
                                    DialogHelper.showConfirm(getActivity(),getString(R.string.notice),getString(R.string.false_alarm_errror1),null,null);
                                    return;
                                }
                                if(code!=0)return;
                                //提示设置成功并同步更新界面
                                ToastUtil.show(getString(R.string.show_rm));
                                // After a successful removal the points are reloaded with subcode
                                // 2; passing null skips both the progress dialog and the callback.
                                loadFalseAlarmPoints(null);//刷新界面
                            }
                        });
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
            }
            break;
            case R.id.showFalseAlarm://显示虚警点
            {
                DialogHelper.showConfirm(getActivity(), getString(R.string.notice), getString(R.string.comfirm_bar_open), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Disabling first marks the screen as showing, which stopShowing relies
                        // on; the stop button stays enabled.
                        setButtonsEnabled(FalseAlarmFragment.this,false);//向雷达发送指令获取虚警点
                        loadFalseAlarmPoints(new BoolCallback() {
                            @Override
                            public void onResult(boolean success) {
                                // This is set inside the load callback, after loadFalseAlarmPoints
                                // has already used 2, so the request here goes out with 0.
                                commandCode = 0;
                                DialogHelper.showProgress(getActivity(),getString(R.string.request_false_alarm),null);
                                BleSender.sendCommandWithTimeout("0102", new byte[]{commandCode}, 3000,true, new ResponseCallback() {
                                    @Override
                                    public void onResponse(String cmd, int code, int dataLength, byte[] dataBuffer)
                                    {
                                        DialogHelper.dismissProgress();
                                        if (code == -6)//没有告警点
                                        {
                                            showNoFalseAlarmDialog(FalseAlarmFragment.this);
                                            return;
                                        }
                                        if(code == 10)
                                        {
                                            DialogHelper.showConfirm(getActivity(),getString(R.string.notice),getString(R.string.false_alarm_errror1),null,null);
                                            return;
                                        }
                                        // Any other failure re-enables the buttons and ends the
                                        // showing state; on -6 and 10 they stay disabled.
                                        if (code != 0) {
                                            setButtonsEnabled(FalseAlarmFragment.this,true);
                                            return;
                                        }
                                        // The animation starts on the first successful point and
                                        // keeps running for later ones until stopShowing stops it.
                                        if (!radarAnimation.isRunning()) {
                                            radarAnimation.start();
                                        }
                                        //添加雷达数据
                                        float x = ByteUtils.toInt16(new byte[]{dataBuffer[1], dataBuffer[0]});
                                        float y = ByteUtils.toFloat(new byte[]{dataBuffer[3], dataBuffer[2]});
                                        // Only the first 4 bytes are read, one point per reply; x
                                        // is negated and both values are divided by 100, as in
                                        // loadFalseAlarmPoints.
                                        float x1 = -x;
                                        Logger.log("虚警点坐标：" + x1 + "," + y);

                                        //界面上添加点
                                        addRecord(FalseAlarmFragment.this,String.valueOf(x1/100),String.valueOf(y/100));
                                        chartView.updatePoint(new float[]{x1/100, y/100});
                                    }
                                });
                            }
                        });
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
            }
            break;
            case R.id.cancleRm://取消虚警点
            {
                commandCode = 3;
                DialogHelper.showProgress(getActivity(),getString(R.string.cancleRm),null);
                BleSender.sendCommandWithTimeout("0102", new byte[]{commandCode}, 3000,true, new ResponseCallback() {
                    @Override
                    public void onResponse(String cmd, int code, int dataLength, byte[] dataBuffer)
                    {
                        DialogHelper.dismissProgress();
                        // Code -6 does not return, so the no-false-alarm dialog is followed by the
                        // cancel-failed toast from the code != 0 check.
                        if(code == -6)//没有告警点
                        {
                            showNoFalseAlarmDialog(FalseAlarmFragment.this);
                        }
                        if(code == 10)
                        {
                            DialogHelper.showConfirm(getActivity(),getString(R.string.notice),getString(R.string.false_alarm_errror1),null,null);
                            return;
                        }
                        if(code!=0)
                        {
                            ToastUtil.show(getString(R.string.cancleRm_fail));
                            return;
                        }

                        // On success the buttons are disabled as in showing, so stopShowing will
                        // send subcode 4 and re-enable them.
                        setButtonsEnabled(FalseAlarmFragment.this,false);
                        float x = ByteUtils.toInt16(new byte[]{dataBuffer[1], dataBuffer[0]});
                        float y = ByteUtils.toFloat(new byte[]{dataBuffer[3], dataBuffer[2]});

                        float x1 = -x;

                        addRecord(FalseAlarmFragment.this,String.valueOf(x1/100),String.valueOf(y/100));
                        chartView.updatePoint(new float[]{x1/100, y/100});
                    }
                });

                // This runs right after the request is handed to BleSender, not in its reply, so
                // it happens whatever code comes back.
                chartView.addPoint(null,true);
            }
            break;
            case R.id.stopShow://停止显示
            {
                stopShowing();
            }
            break;
            case R.id.restartRadar://重启雷达
            {
                DialogHelper.showProgress(getActivity(),getString(R.string.restarting),null);
                ByteUtils.restartRadar(new ResponseCallback() {
                    @Override
                    public void onResponse(String cmd, int code, int dataLength, byte[] dataBuffer)
                    {
                        // Any non-zero code shows the failure dialog, and 0 shows a completion
                        // toast.
                        DialogHelper.dismissProgress();
                        if(code!=0)
                        {
                            showMessageDialog(getString(R.string.restart_fail));
                            return;
                        }
                        ToastUtil.show(getString(R.string.restart_complete));
                    }
                });
            }
            break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with attachToRoot false, as fragment views must be; the fragment manager
        // attaches it to the container.
        return inflater.inflate(R.layout.fragment_app, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        chartView = view.findViewById(R.id.dotChartView);
        // The x labels are fixed from -2.5 to 2.5 in steps of 0.5; the y labels come from
        // computeAxisLabels with "7.00" and "1.00".
        final String[] xArray = new String[]{"-2.5","-2.0","-1.5","-1.0","-0.5","0","0.5","1.0","1.5","2.0","2.5"};
        String[] yArray = chartView.computeAxisLabels("7.00","1.00");
        chartView.setTitle(getString(R.string.falseAlarm_dealwith));
        chartView.xLabels = xArray;
        chartView.yLabels = yArray;
        // segmentRange is taken from the second y label, so computeAxisLabels must return at least
        // two numeric labels or this line throws.
        chartView.segmentRange = new BigDecimal(chartView.yLabels[1]);
        chartView.invalidate();

        // Stores this fragment in ParaFragment's static field, where code outside this class can
        // reach it.
        ParaFragment.currentFragment = this;

        showButton = view.findViewById(R.id.showFalseAlarm);
        stopButton = view.findViewById(R.id.stopShow);
        rmButton = view.findViewById(R.id.rmFalseAlarm);
        cancelButton = view.findViewById(R.id.cancleRm);
        studyButton = view.findViewById(R.id.study);
        showAreaButton = view.findViewById(R.id.show_area);

        showButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);
        rmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        studyButton.setOnClickListener(this);
        showAreaButton.setOnClickListener(this);


        //帧动画
        ImageView imageView = view.findViewById(R.id.imageView);
        // The image's background must be an AnimationDrawable, or the cast throws; the show and
        // stop flows start and stop this animation.
        radarAnimation = (AnimationDrawable) imageView.getBackground();

        //记录界面
        alarmList = view.findViewById(R.id.listview);
        listAdapter = new ArrayAdapter(getActivity(), R.layout.item_listview3, alarmRecords);
        alarmList.setAdapter(listAdapter);
        // Always-scroll mode keeps the newest record in view as addRecord appends.
        alarmList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
    }
}
