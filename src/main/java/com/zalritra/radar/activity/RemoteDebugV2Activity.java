/*
 * Runs a remote debug session whose packets go to a socket through a background sender thread.
 * onCreate turns on CommandSender.remoteDebugEnabled and the static debugActive, keeps the screen
 * on and starts SendThread. SendThread writes toRemoteList in order while running is true.
 * toRemote acts on the toggle button's tag: "0" starts ConnectDebugV2Task, "1" shows a notice, and
 * "2" asks before disconnecting. sendPacket frames data with a three-byte header and the "#*#*"
 * trailer, then queues it. onDestroy clears all the flags and disconnects.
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

import callbacks.ConnectDebugV2Task;
import callbacks.DisconnectDebugV2Task;
import callbacks.ResetDebugV2UiTask;

import com.zalritra.radar.R;
import com.zalritra.radar.fragment.RadarStateFragment;

import dialog.DialogHelper;

import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import util.CommandSender;
import util.ExceptionLogger;
import util.Logger;
import util.ToastUtil;

public class RemoteDebugV2Activity extends BaseActivity {
    /**
     * volatile because SendThread polls it on its own thread, while the lifecycle methods set it
     * on the UI thread.
     */
    public volatile boolean running = false;
    public Button toggleButton;
    public Socket socket = null;
    /**
     * Null means the channel is closed: sendPacket refuses packets and SendThread waits. A failed
     * write sets it back to null.
     */
    public OutputStream outputStream = null;
    public List<byte[]> toRemoteList = Collections.synchronizedList(new ArrayList<byte[]>());
    /**
     * Static, so it can be read without an instance; it is true from onCreate until onDestroy.
     */
    public static boolean debugActive;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommandSender.remoteDebugEnabled = true;
        setContentView(R.layout.activity_remote_debug);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setTitle(R.string.remote_debug);
        toggleButton = findViewById(R.id.btnRemote);
        ((TextView) findViewById(R.id.mySn)).setText(getString(R.string.myradarsn) + RadarStateFragment.getDeviceId());
        // Set before the thread starts so the loop does not end at once.
        running = true;
        debugActive=true;
        new SendThread().start();
    }

    public void toRemote(View v) {
        // The tag is read as text, so the Integer 2 set below still matches "2".
        String status = v.getTag().toString();
        if ("0".equals(status)) {//未连接 去连接
            if (BleSender.connection == null) {
                ToastUtil.show(getString(R.string.please_connect_device));
            } else {
                new Thread(new ConnectDebugV2Task(this)).start();
                // The button shows the connected state at once, before ConnectDebugV2Task has
                // finished.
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
                    disconnect(RemoteDebugV2Activity.this);
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
        }
    }


    /**
     * The disconnect runs on a new thread while the UI reset is posted to the UI thread, with no
     * order between them.
     */
    public static void disconnect(RemoteDebugV2Activity remoteDebugActivity) {
        new Thread(new DisconnectDebugV2Task(remoteDebugActivity)).start();
        remoteDebugActivity.runOnUiThread(new ResetDebugV2UiTask(remoteDebugActivity));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        running = false;
        // Both the static flag here and DebugActivity.debugActive are cleared when the screen goes
        // away.
        debugActive=false;
        CommandSender.remoteDebugEnabled = false;
        DebugActivity.debugActive = false;
        //断开连接
        new Thread(new DisconnectDebugV2Task(this)).start();
        runOnUiThread(new ResetDebugV2UiTask(this));
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public boolean onNavigationBack() {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Only the connected state asks before leaving; cancel does nothing and keeps the screen
        // open.
        if (toggleButton.getTag().toString().equals("2")) {//已连接 询问是否断开
            DialogHelper.showConfirm(this, getString(R.string.notice), getString(R.string.notice_debug), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    RemoteDebugV2Activity.super.onBackPressed();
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
     * Static, with the activity passed in. The layout is 0x02, 1, 0, then data, then the four
     * trailer bytes, so five data bytes make 3 + 5 + 4 = 12 bytes. When the stream is null, the
     * packet is dropped with a notice.
     */
    public static void sendPacket(RemoteDebugV2Activity remoteDebugActivity, byte[] data) {
        if (remoteDebugActivity.outputStream == null) {
            ToastUtil.show("通道已关闭");
            return;
        }
        byte[] end = "#*#*".getBytes();
        byte[] packet = new byte[3 + data.length + end.length];
        packet[0] = (byte) 0x02;
        packet[1] = (byte) 1;
        packet[2] = (byte) 0;
        System.arraycopy(data, 0, packet, 3, data.length);
        System.arraycopy(end, 0, packet, 3 + data.length, end.length);
        // Locks the same object as the removal in SendThread, so an add waits while the thread
        // checks the size and removes the head.
        synchronized (remoteDebugActivity) {
            remoteDebugActivity.toRemoteList.add(packet);
        }
    }

    public class SendThread extends Thread {
        @Override
        public void run() {
            while (running) {
                // At most one packet per pass; when idle it sleeps 50 ms.
                if (!toRemoteList.isEmpty() && outputStream != null) {
                    try {
                        // The head stays queued until written; a failed write drops the stream.
                        byte[] byteArray = toRemoteList.get(0);
                        Logger.log("发送到远程通讯服务:" + ByteUtils.toHexString(byteArray));
                        outputStream.write(byteArray);
                        outputStream.flush();
                        synchronized (RemoteDebugV2Activity.this) {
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
                        sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
            }
            // Anything still queued when running turns false is discarded.
            toRemoteList.clear();
        }
    }
}
