/*
 * Runs a remote debug session that sends framed packets to a socket through a background sender
 * thread. onCreate sets CommandSender.remoteDebugEnabled, keeps the screen on, shows the device id
 * and starts SendThread. SendThread drains toRemoteList while running is true. toRemote drives the
 * toggle button by its tag: "0" starts ConnectDebugTask on a new thread, "1" shows a notice, and
 * "2" asks before disconnecting. enqueuePacket frames data and queues it, and sendDebugCommand
 * builds the address-prefixed payload it frames. onDestroy stops the thread and the worker, clears
 * the flags and disconnects.
 */
package com.zalritra.radar.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;

import ble.BleSender;

import protocol.ByteUtils;

import callbacks.ConnectDebugTask;
import callbacks.DisconnectDebugTask;
import callbacks.ResetDebugUiTask;

import com.zalritra.radar.R;
import com.zalritra.radar.fragment.RadarStateFragment;

import dialog.DialogHelper;

import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import util.CommandSender;
import util.DebugWorker;
import util.ExceptionLogger;
import util.Logger;
import util.ToastUtil;

public class RemoteDebugActivity extends BaseActivity {
    public static final int STATE_IDLE = 0;
    /**
     * volatile because SendThread polls it on its own thread, while onCreate and onDestroy set it
     * on the UI thread.
     */
    public volatile boolean running = false;
    public Button toggleButton;
    /**
     * While null, sendDebugCommand logs and drops every command.
     */
    public String deviceAddress;
    public Socket socket = null;
    /**
     * Null means the channel is closed: enqueuePacket refuses packets and SendThread waits.
     * SendThread also sets it to null after a failed write.
     */
    public OutputStream outputStream = null;
    public DebugWorker debugWorker;
    /**
     * synchronizedList guards single calls; the lock on the activity also makes an add wait while
     * SendThread checks the size and removes the head.
     */
    public List<byte[]> toRemoteList = Collections.synchronizedList(new ArrayList<byte[]>());

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommandSender.remoteDebugEnabled = true;
        setContentView(R.layout.activity_remote_debug);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setTitle(R.string.remote_debug);
        toggleButton = findViewById(R.id.btnRemote);
        ((TextView) findViewById(R.id.mySn)).setText(getString(R.string.myradarsn) + RadarStateFragment.getDeviceId());
        // Must be true before the thread starts, or its loop ends at once.
        running = true;

        new SendThread().start();
    }

    public void toRemote(View v) {
        // The tag is read as text, so both the Integer 2 set below and a string "2" lead to the
        // "2" branch.
        String status = v.getTag().toString();
        if ("0".equals(status)) {//未连接 去连接
            // A BLE connection must exist before the debug server is contacted.
            if (BleSender.connection == null) {
                ToastUtil.show(getString(R.string.please_connect_device));
            } else {
                new Thread(new ConnectDebugTask(this)).start();
                // The button shows the connected state right away, without waiting for
                // ConnectDebugTask to finish.
                v.setTag(2);
                ((Button) v).setText(getString(R.string.connected));
                ((Button) v).setBackground(getDrawable(R.drawable.select_red_button));
            }
        } else if ("1".equals(status)) {//连接中
            ToastUtil.show(getString(R.string.server_connecting));
        } else if ("2".equals(status)) {//已经连接 询问是否断开
            DialogHelper.showConfirm(this, getString(R.string.notice), getString(R.string.notice_debug), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    disconnect(RemoteDebugActivity.this);
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
        }
    }


    /**
     * The disconnect runs on a new thread while the UI reset is posted to the UI thread; the two
     * are not ordered against each other.
     */
    public static void disconnect(RemoteDebugActivity remoteDebugActivity) {
        new Thread(new DisconnectDebugTask(remoteDebugActivity)).start();
        remoteDebugActivity.runOnUiThread(new ResetDebugUiTask(remoteDebugActivity));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // SendThread stops after its current pass and then clears the queue.
        running = false;
        CommandSender.remoteDebugEnabled = false;
        // DebugActivity.debugActive is a static flag on another class, and it is cleared here too.
        DebugActivity.debugActive = false;
        if (debugWorker != null) {
            debugWorker.running=false;
        }
        //断开连接
        new Thread(new DisconnectDebugTask(this)).start();
        runOnUiThread(new ResetDebugUiTask(this));
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public boolean onNavigationBack() {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Only the connected state asks for confirmation; the cancel listener does nothing, so the
        // screen stays open.
        if (toggleButton.getTag().toString().equals("2")) {//已连接 询问是否断开
            DialogHelper.showConfirm(this, getString(R.string.notice), getString(R.string.notice_debug), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    RemoteDebugActivity.super.onBackPressed();
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Packet layout: 1, 1, 0, radarDl, then data, then the "#*#*" trailer. For example, radarDl 4
     * with three data bytes makes a 4 + 3 + 4 = 11-byte packet. When outputStream is null, the
     * packet is dropped with a notice.
     */
    public final void enqueuePacket(byte radarDl, byte[] data) {
        if (outputStream == null) {
            ToastUtil.show("通道已关闭");
            return;
        }
        byte[] end = "#*#*".getBytes();
        byte[] packet = new byte[4 + data.length + end.length];
        packet[0] = (byte) 1;
        packet[1] = (byte) 1;
        packet[2] = (byte) 0;
        packet[3] = radarDl;
        System.arraycopy(data, 0, packet, 4, data.length);
        System.arraycopy(end, 0, packet, 4 + data.length, end.length);
        // Same lock as the removal in SendThread.
        synchronized (RemoteDebugActivity.this) {
            toRemoteList.add(packet);
        }
    }

    /**
     * An inner class, so it reads the activity's running, toRemoteList and outputStream directly.
     */
    public class SendThread extends Thread {
        @Override
        public void run() {
            while (running) {
                // Writes at most one packet per pass; with an empty queue or no stream it sleeps
                // 100 ms instead of spinning.
                if (!toRemoteList.isEmpty() && outputStream != null) {
                    try {
                        // Only this thread removes entries. The head is removed only after a
                        // successful write; a failed write leaves it queued and drops the stream.
                        byte[] byteArray = toRemoteList.get(0);
                        Logger.log("发送到远程通讯服务:" + ByteUtils.toHexString(byteArray));
                        outputStream.write(byteArray);
                        outputStream.flush();
                        synchronized (RemoteDebugActivity.this) {
                            if (toRemoteList.size() > 0) {
                                toRemoteList.remove(0);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ExceptionLogger.log(e);
                        // a stream that failed stays failed: the channel counts as closed
                        outputStream = null;
                    }
                } else {
                    try {
                        sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
            }
            // Packets still queued when running turns false are dropped.
            toRemoteList.clear();
        }
    }

    /**
     * Builds the address length byte, the address bytes, a length byte that counts com plus data,
     * then com and data, and queues them with radarDl 0x04. Address "AB" with two data bytes gives
     * 2, 'A', 'B', 3, com, d0, d1. Each length is cast to one byte, so a value above 255 keeps
     * only its low eight bits.
     */
    public static void sendDebugCommand(RemoteDebugActivity remoteDebugActivity, byte com, byte[] data) {
        if (remoteDebugActivity.deviceAddress == null) {
            Logger.log("没有调试设备连接");
            return;
        }
        remoteDebugActivity.enqueuePacket((byte) 0x04, ByteUtils.concat(
                new byte[]{(byte) remoteDebugActivity.deviceAddress.getBytes().length},
                remoteDebugActivity.deviceAddress.getBytes(),
                new byte[]{(byte) (1 + data.length)},
                ByteUtils.concat(new byte[]{com}, data)));
    }
}
