/*
 * Offers developer test actions: BLE sends, a TCP remote-debug channel and a few shortcuts. Test
 * starts a worker thread that keeps sending numbered BLE packets until the volatile testRunning
 * flag is cleared by Stop or onDestroy. 远程调试 opens a socket whose reader thread sets socketOutput,
 * splits incoming bytes into frames ending in "#*#*", and hands each frame to the UI thread.
 * sendFrame needs socketOutput to have been set first. closeConnection, called from the reader's
 * finally block and from onDestroy, closes and clears both socket fields.
 */
package com.zalritra.radar.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.Nullable;

import callbacks.ReceivedPacketRunnable;

import com.zalritra.radar.R;

import callback.ResponseCallback;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Random;
import java.util.UUID;

import ble.BleSender;

import util.PacketLogger;
import util.Logger;
import util.ToastUtil;

import protocol.ByteUtils;

public class TestActivity extends BaseActivity {

    /**
     * Non-null from the moment 远程调试 starts connecting until closeConnection clears it; it blocks a
     * second connection.
     */
    public Socket socket;
    /**
     * Volatile because the UI thread writes it while the test thread polls it.
     */
    public volatile boolean testRunning = false;
    /**
     * Written by the reader thread once the socket connects and cleared by closeConnection.
     * sendFrame reads it to decide whether the channel is open.
     */
    public OutputStream socketOutput = null;


    public void 检测GPRS是否打开(View view) {
        ToastUtil.show("GPRS开关：" + ByteUtils.isGprsEnabled(this));
    }

    public void 查看雷达手册(View view) {
        startActivity(new Intent(this, PdfViewActivity.class).putExtra("fileName", "chanpin_shouce.pdf"));
    }

    /**
     * Grows the string by appending 32-character UUID hex strings (dashes removed) until it
     * reaches len, then cuts it to exactly len. For len 40, the first pass has 32 characters, so
     * one more UUID is added to make 64, and the result is cut to 40. The text is all ASCII, so
     * its UTF-8 form has exactly len bytes.
     */
    public static String buildPayloadString(String data, int len) {
        if (data == null) {
            data = UUID.randomUUID().toString().replace("-", "");
        }
        if (data.length() >= len) {
            return data.substring(0, len);
        } else {
            return buildPayloadString(data + UUID.randomUUID().toString().replace("-", ""), len);
        }
    }


    public void 发送测试大包(View view) throws UnsupportedEncodingException {
        // 20 is kept when the send_len field is empty or not a number.
        int len = 20;
        EditText sendLenView = (EditText) findViewById(R.id.send_len);
        try {
            len = Integer.parseInt(sendLenView.getText().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        byte[] payload = buildPayloadString(null, len).getBytes("utf-8");
        BleSender.send("FFFF", payload, new ResponseCallback() {
            @Override
            public void onResponse(String cmd, final int state, int dataLength, byte[] bytes) {
                Logger.debug("zlb state======>" + state);
            }
        });
    }

    public void Stop(View view) {
        testRunning = false;
    }

    public void Test(View view) {
        if (BleSender.connection == null) {
            ToastUtil.show("请先连接设备");
            return;
        }
        // A second tap while the loop runs does nothing, so only one sender thread exists.
        if (testRunning) {
            return;
        }
        EditText timeDelayView = (EditText) findViewById(R.id.time_delay);
        int delay = 30;
        try {
            delay = Integer.parseInt(timeDelayView.getText().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        final int finalDelay = delay;
        // The values actually used are written back into the fields, so a bad entry shows the
        // default.
        timeDelayView.setText(String.valueOf(delay));
        EditText sendLenView = (EditText) findViewById(R.id.send_len);
        int len = 20;
        try {
            len = Integer.parseInt(sendLenView.getText().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        sendLenView.setText(String.valueOf(len));
        final int finalLen = len;
        testRunning = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each frame is one counter byte followed by finalLen random bytes. With idx 5 and
                // len 20, the frame is 21 bytes starting with 0x05.
                for (int idx = 0; idx < 256; idx++) {
                    if (!testRunning) {
                        return;
                    }
                    byte[] payload = new byte[0];
                    try {
                        payload = buildPayloadString(null, finalLen).getBytes("utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    byte[] counterByte = new byte[]{(byte) idx};
                    byte[] sendData = new byte[payload.length + 1];
                    System.arraycopy(counterByte, 0, sendData, 0, 1);
                    System.arraycopy(payload, 0, sendData, 1, payload.length);
                    BleSender.sendCommand("FFFF", sendData, null, false, new ResponseCallback() {
                        @Override
                        public void onResponse(String cmd, final int state, int dataLength, byte[] bytes) {
                        }
                    });
                    // Resetting at 255 makes the loop endless, stopped only by testRunning.
                    // Because the for-increment follows the reset, later rounds count 1 to 255.
                    if (idx == 255) {
                        idx = 0;
                    }
                    try {
                        // The delay in milliseconds paces the sends; the stop flag is checked only
                        // at the top of each iteration.
                        Thread.sleep(finalDelay);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    public void 联系技术支持(View view) {
        String mobile = "13800000002";
        // One of two numbers is chosen at random. ACTION_DIAL only opens the dialer with the
        // number filled in, and the user still places the call.
        if(new Random().nextBoolean()){
            mobile = "13800000001";
        }
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + mobile));
        startActivity(intent);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the flag ends the test thread after its current iteration.
        testRunning = false;
        // 关闭通道
        closeConnection();
    }

    // 关闭通道
    public final synchronized void closeConnection() {
        if (socketOutput != null) {
            try {
                socketOutput.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            socketOutput = null;
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            socket = null;
        }
    }

    public void 远程调试(View view) {
        Logger.info("准备开始远程调试");
        if (socket != null) {
            ToastUtil.show("当前通道已连接，请不要重复连接");
            return;
        }
        // Set here, on the UI thread, so a second tap finds the channel taken at once.
        final Socket s = socket = new Socket();
        new Thread(new Runnable() {
            @Override
            public void run() {
                InputStream socketInput = null;
                try {
                    s.connect(new InetSocketAddress(PacketLogger.debugHost(), PacketLogger.debugPort()));
                    socketOutput = s.getOutputStream();
                    socketInput = s.getInputStream();
                    byte[] tmp = new byte[1];
                    ArrayList<Byte> arrs = new ArrayList<>();
                    LinkedList<Byte> endFlagBytes = new LinkedList<>();
                    // Reads one byte at a time. arrs gathers the current frame while endFlagBytes
                    // keeps a sliding window of the last 4 bytes. A return of -1 at end of stream
                    // ends the loop, and the finally block then closes the channel.
                    while (socketInput.read(tmp, 0, 1) > 0) {
                        arrs.add(tmp[0]);
                        endFlagBytes.add(tmp[0]);
                        if (endFlagBytes.size() > 4) {
                            endFlagBytes.remove(0);
                        }
                        if (endFlagBytes.size() == 4) {
                            // The window matches the ASCII bytes "#*#*", the same marker sendFrame
                            // appends.
                            if (endFlagBytes.get(0).byteValue() == 0x23 && endFlagBytes.get(1).byteValue() == 0x2a
                                    && endFlagBytes.get(2).byteValue() == 0x23 && endFlagBytes.get(3).byteValue() == 0x2a) {
                                endFlagBytes.clear();
                                Logger.info("解包数据=========>" + ByteUtils.toHexString(ByteUtils.toByteArray(arrs)));
                                //去掉前3个字节和后4个字节
                                arrs.remove(arrs.size() - 1);
                                arrs.remove(arrs.size() - 1);
                                arrs.remove(arrs.size() - 1);
                                arrs.remove(arrs.size() - 1);
                                arrs.remove(0);
                                arrs.remove(0);
                                arrs.remove(0);
                                String transData = new String(ByteUtils.toByteArray(arrs));
                                Logger.info(transData);
                                // A copy is handed over because arrs is cleared on the next line,
                                // before the UI thread runs.
                                runOnUiThread(new ReceivedPacketRunnable(TestActivity.this, new ArrayList<>(arrs)));
                                arrs.clear();
                            }
                        }
                    }
                    Logger.info("读取结束");
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (socketInput != null) {
                        try {
                            socketInput.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    closeConnection();
                }
            }
        }).start();
    }


    /**
     * Frames data as 0x01 0x01 0x00, the command byte, the data, then "#*#*". For 注册, 5 data bytes
     * with command 0x01 make a 13-byte frame. The write happens on a new thread because Android
     * forbids network I/O on the main thread.
     */
    public final void sendFrame(byte commandId, byte[] data) {
        if (socketOutput == null) {
            ToastUtil.show("通道已关闭");
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] startFlagBytes = new byte[]{0x01, 0x01, 0x00, commandId};
                byte[] endFlagBytes = "#*#*".getBytes();
                byte[] finalSendData = new byte[startFlagBytes.length + data.length + endFlagBytes.length];
                System.arraycopy(startFlagBytes, 0, finalSendData, 0, startFlagBytes.length);
                System.arraycopy(data, 0, finalSendData, startFlagBytes.length, data.length);
                System.arraycopy(endFlagBytes, 0, finalSendData, data.length + startFlagBytes.length, endFlagBytes.length);
                try {
                    Logger.info("发送到远程通讯服务:" + ByteUtils.toHexString(finalSendData));
                    socketOutput.write(finalSendData);
                    socketOutput.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public void 注册(View view) {
        sendFrame((byte) 0x01, "55555".getBytes());
    }

    public void 发送(View view) {
    }

    public void 上传固件版本(View view) {
        // Feeds a fixed hex-encoded byte sequence to PacketLogger.logPacket as a reply to command
        // 0002, with no request payload.
        PacketLogger.logPacket("0002", null, ByteUtils.hexToBytes("4954535F41583230305F3031315F312E332E335F3231303432355F5243"));
    }
}
