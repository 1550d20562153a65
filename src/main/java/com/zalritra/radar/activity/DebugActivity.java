/*
 * Provides a raw BLE console. The user types text or hex, which is sent on a worker thread with
 * BleSender.sendRaw, and each reply is appended to a scrolling list backed by logLines. While the
 * activity exists, the static debugActive flag and MainActivity.permissionGranted are both true;
 * onDestroy sets both back to false. A popup offers preset command strings, and the share button
 * exports the whole log as text.
 */
package com.zalritra.radar.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.ListView;

import androidx.annotation.Nullable;

import listener.ListItemClickListener;

import com.zalritra.radar.R;

import ble.BleSender;

import callback.ResponseCallback;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import util.ExceptionLogger;
import util.Logger;
import util.ShareUtil;
import util.ToastUtil;

import protocol.ByteUtils;

public class DebugActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Set in onCreate and cleared in onDestroy, so it is true only between those two calls.
     */
    public static boolean debugActive;
    public EditText sendText;
    public Button clearSendButton, sendButton, clearReceiverButton,shareButton;
    public ListView receiverList;
    public CheckBox textModeCheck;
    /**
     * Backed directly by logLines, so the list is changed in place and notifyDataSetChanged is
     * called afterwards; in this class both happen on the UI thread.
     */
    public ArrayAdapter logAdapter;
    public List<String> logLines = new ArrayList<>();
    public ImageView commandImage;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainActivity.permissionGranted = true;
        debugActive = true;
        setTitle(R.string.debug);
        setContentView(R.layout.activity_debug);

        sendText = findViewById(R.id.tvSendText);
        clearSendButton = findViewById(R.id.btnSendClear);
        sendButton = findViewById(R.id.btnSend);
        clearReceiverButton = findViewById(R.id.btnRecieverClear);
        receiverList = findViewById(R.id.lvReciever);
        textModeCheck = findViewById(R.id.showStr);
        commandImage = findViewById(R.id.imageView);
        shareButton=findViewById(R.id.btnShare);

        clearSendButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        clearReceiverButton.setOnClickListener(this);
        commandImage.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        logAdapter = new ArrayAdapter<>(this, R.layout.item_listview_min2, logLines);
        receiverList.setAdapter(logAdapter);
        // Always-scroll transcript mode keeps the newest line in view after each append.
        receiverList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
    }

    @Override
    public void onClick(View v) {
        int hint_id = 0;
        switch (v.getId()) {
            case R.id.btnSendClear:
                sendText.setText("");
                break;
            case R.id.btnSend:
                // Sending needs a live connection and non-empty input; if either is missing, a
                // hint is set and nothing is sent.
                if (BleSender.connection == null) {
                    hint_id = R.string.please_connect_device;
                } else {
                    String message = sendText.getText().toString();
                    if (message.equals("")) {
                        hint_id = R.string.please_input_send_connect;
                    } else {
                        // A checked textModeCheck means text mode. Unchecked, the input is
                        // parsed as hex: "01 03\n0c" becomes "01030C".
                        if (!textModeCheck.isChecked()) {
                            message = message.replaceAll(" ", "").replaceAll("\n", "").toUpperCase();
                        }
                        try {
                            byte[] payload;
                            // Text mode adds a CRLF when it is missing, so "ver." is sent as
                            // "ver.\r\n" in UTF-8, and the bytes are logged in hex.
                            if (textModeCheck.isChecked()) {
                                if (!message.endsWith("\r\n")) {
                                    message += "\r\n";
                                }
                                payload = message.getBytes("utf-8");
                                Logger.debug("[OU_HEX]" + ByteUtils.toHexString(payload));
                            } else {
                                // If hexToBytes throws on the stripped string, the catch below
                                // shows the send_exception toast.
                                payload = ByteUtils.hexToBytes(message);
                            }
                            // The outgoing line is logged with a "<- " prefix and the input is
                            // cleared before the send starts.
                            appendLog("<- " + message);
                            sendText.setText("");
                            final byte[] finalPayload = payload;
                            // The send runs on a new thread so the UI thread does not wait on it;
                            // log changes from the reply are posted back with runOnUiThread.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    BleSender.sendRaw(finalPayload, false, true, null, new ResponseCallback() {
                                        @Override
                                        public void onResponse(String cmd, int status, int dataLength, final byte[] data) {
                                            // Null data and a finishing activity are ignored, so
                                            // no line is added after the screen closes.
                                            if (data == null) {
                                                return;
                                            }
                                            if (isFinishing()) {
                                                Logger.debug("DebugActivity is finish");
                                                return;
                                            }
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The mode is read when the reply arrives, not when
                                                    // the request was sent, so toggling the box in
                                                    // between changes how the reply is shown.
                                                    if (textModeCheck.isChecked()) {
                                                        try {
                                                            Logger.debug("[IN_HEX]" + ByteUtils.toHexString(data));
                                                            List<Byte> tempArray = new ArrayList<>();
                                                            boolean hasNewLine = false;
                                                            // Splits the reply on '\n' and keeps '\r' in the
                                                            // text. The text before the first newline continues
                                                            // the last log line, and each later segment becomes
                                                            // a new line. Example: last line "abc" and reply
                                                            // "de\nfg" give "abcde" and a new line "fg".
                                                            for (byte b : data) {
                                                                if (b == '\n') {
                                                                    String lstr;
                                                                    if (!hasNewLine) {
                                                                        // Continuing a line means removing the last entry
                                                                        // and appending the joined string; on an empty log
                                                                        // the segment simply becomes the first line.
                                                                        if (logLines.size() > 0) {
                                                                            lstr = logLines.get(logLines.size() - 1) +
                                                                                    new String(ByteUtils.toByteArray(tempArray), "utf-8");
                                                                            logLines.remove(logLines.size() - 1);
                                                                        } else {
                                                                            lstr = new String(ByteUtils.toByteArray(tempArray), "utf-8");
                                                                        }
                                                                    } else {
                                                                        lstr = new String(ByteUtils.toByteArray(tempArray), "utf-8");
                                                                    }
                                                                    appendLog(lstr);
                                                                    tempArray.clear();
                                                                    hasNewLine = true;
                                                                } else {
                                                                    tempArray.add(b);
                                                                }
                                                            }
                                                            String sr;
                                                            // Bytes after the last newline start a new line even
                                                            // when there are none, so "de\n" leaves an empty
                                                            // line that the next reply continues; a reply
                                                            // without any newline is joined whole onto the last
                                                            // line.
                                                            if (hasNewLine) {
                                                                sr = new String(ByteUtils.toByteArray(tempArray), "utf-8");
                                                                appendLog(sr);
                                                            } else {
                                                                if (logLines.size() > 0) {
                                                                    sr = logLines.get(logLines.size() - 1) +
                                                                            new String(ByteUtils.toByteArray(tempArray), "utf-8");
                                                                    logLines.remove(logLines.size() - 1);
                                                                } else {
                                                                    sr = new String(ByteUtils.toByteArray(tempArray), "utf-8");
                                                                }
                                                                appendLog(sr);
                                                            }
                                                            tempArray.clear();
                                                        } catch (UnsupportedEncodingException e) {
                                                            e.printStackTrace();
                                                        }
                                                    } else {
                                                        // Hex mode logs each reply as a single hex line,
                                                        // with no joining.
                                                        appendLog(ByteUtils.toHexString(data));
                                                    }
                                                }
                                            });
                                        }
                                    });
                                }
                            }).start();

                        } catch (Exception e) {
                            e.printStackTrace();
                            ExceptionLogger.log(e);
                            ToastUtil.show(getString(R.string.send_exception));
                        }
                    }
                }
                break;
            case R.id.btnRecieverClear:
                // Clearing the backing list needs the notify call before the rows leave the view.
                logLines.clear();
                logAdapter.notifyDataSetChanged();
                break;
            case R.id.imageView:
                // Preset command strings for the popup; ListItemClickListener receives this array
                // and the popup to handle a pick.
                final String cmdList[] = {
                        "WriteCLI PeakThresholdBuffRain 550 450 400 390 380 350 300 0",
                        "WriteCLI PeakThresholdBuff 350 300 250 220 200 150 0 0",
                        "WriteCLI rodDirection 1",
                        "WriteCLI setUpRodSubArea 0 0 0",
                        "WriteCLI setThresholdParas 480 0.86 0.00 0.45 10 0.68 1.50",
                        "WriteCLI setDelayTimeParas 6",
                        "WriteCLI setFilterPara  0 0 7 2.0 2 10 7 32 0 0 1",
                        "sensorStop",
                        "sensorStart",
                        "readCab",
                        "ReadCLI all",
                        "ReadTime",
                        "ReadParaTimeLog 100",
                        "RelayTimeLog 100 0",
                        "falseAlarmOrder 0",
                        "ver.",
                        "softReset",
                        "clioutput 0"
                };
                final ListPopupWindow listPopupWindow = new ListPopupWindow(this);
                listPopupWindow.setAdapter(new ArrayAdapter<>(this, R.layout.item_listview_min2, cmdList));
                // Anchored to the input field and modal, so the popup takes touches until it
                // closes.
                listPopupWindow.setAnchorView(sendText);
                listPopupWindow.setModal(true);
                listPopupWindow.setOnItemClickListener(new ListItemClickListener(this, cmdList, listPopupWindow));
                listPopupWindow.show();
                break;
            case R.id.btnShare:
                // An empty log shows the no_log hint instead of sharing.
                if(logLines.size()<1){
                    hint_id=R.string.no_log;
                    break;
                }
                // Every line, including the last, ends with "\n" in the shared text.
                StringBuffer text=new StringBuffer();
                for(String line:logLines){
                    text.append(line+"\n");
                }
                ShareUtil.shareText(this,text.toString());
                break;
                default:
        }
        if (hint_id != 0) {
            ToastUtil.show(getString(hint_id));
        }
    }

    @Override
    public void onDestroy() {
        // Both flags are reset before the superclass call.
        MainActivity.permissionGranted = false;
        debugActive = false;
        super.onDestroy();
    }

    public final void appendLog(String msg) {
        // Concatenating with "" stores a null message as the string "null"; notifying the adapter
        // redraws the list and scrolls it to the new line.
        logLines.add(""+msg);
        logAdapter.notifyDataSetChanged();
    }
}
