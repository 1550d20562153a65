/*
 * Queries a radar log over BLE, either by count or by a time range, and shows the lines in a
 * ListView. Buttons clear or share the list. The query mode is kept in queryTypeButton's tag
 * ("num" or "time"). changeQueryType flips that tag, swaps the visible input rows and changes the
 * query button's text. A count query sends a two-byte count, and a time query sends two
 * seven-field timestamps. The show_target checkbox decides which command code each query uses.
 * describeCode turns numeric log codes into string resources.
 */
package com.zalritra.radar.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import ble.BleSender;

import protocol.ByteUtils;

import callbacks.QueryNumCallback;
import callbacks.QueryTimeCallback;

import com.zalritra.radar.R;

import dialog.DialogHelper;

import listener.DateSelectListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import util.DateUtil;
import util.DatePickerUtil;
import util.ShareUtil;
import util.ToastUtil;

public class RadarLogActivity extends BaseActivity implements View.OnClickListener {

    public ArrayAdapter logAdapter;
    public ListView logListView;
    public TextView countText;
    public Button queryTypeButton;
    public Button queryButton;
    public Button shareButton;
    public Button clearButton;
    public EditText etCount;
    public CheckBox showTarget;
    /**
     * Backing list of logAdapter; the adapter reads it in place, so any change needs
     * notifyDataSetChanged and updateCount, as the clear case does.
     */
    public List<String> list = new ArrayList<>();
    /**
     * startTime and endTime keep the picked Date in their view tag; a null tag means no date has
     * been picked yet.
     */
    public EditText startTime;
    public EditText endTime;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_work);
        setTitle(getString(R.string.radar_log));

        queryTypeButton = findViewById(R.id.changeQueryType);
        startTime = findViewById(R.id.startTime);
        endTime = findViewById(R.id.endTime);
        startTime.setOnClickListener(this);
        endTime.setOnClickListener(this);
        etCount = findViewById(R.id.etQueryCount);
        queryButton = findViewById(R.id.queryLog);
        shareButton = findViewById(R.id.shareLog);
        clearButton = findViewById(R.id.clearLog);
        countText = findViewById(R.id.tvCount);
        queryButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);

        showTarget = findViewById(R.id.show_target);

        queryTypeButton.setOnClickListener(this);
        logListView = findViewById(R.id.lvReciever);
        logAdapter = new ArrayAdapter(this, R.layout.item_listview, list);
        logListView.setAdapter(logAdapter);
        // Shows 0 at startup, since the list starts empty.
        updateCount();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.clearLog:
                // The list is cleared in place because the adapter holds this same list object.
                list.clear();
                logAdapter.notifyDataSetChanged();
                updateCount();
                break;
            case R.id.shareLog:
                // An empty list only shows a notice and shares nothing.
                if (list.size() < 1) {
                    ToastUtil.show(getString(R.string.no_log));
                    return;
                }
                StringBuffer stringBuffer = new StringBuffer();
                for (String s : list) {
                    // Each entry ends with a newline, the last one included.
                    stringBuffer.append(s + "\n");
                }
                ShareUtil.shareText(this, stringBuffer.toString());
                break;
            case R.id.queryLog:
                // equals is called on the tag, so queryTypeButton must carry a non-null tag, from
                // the layout or from changeQueryType.
                if (queryTypeButton.getTag().equals("num")) {
                    String count = etCount.getText().toString();
                    if (count.length() == 0) {
                        ToastUtil.show(getString(R.string.please_input_query_num));
                        return;
                    }
                    int countInt = Integer.parseInt(count);
                    // Only counts from 1 to 9999 are sent; 0, negatives and larger values show a
                    // notice instead.
                    if (countInt > 0 && countInt <= 9999) {
                        DialogHelper.showProgress(this, getString(R.string.request_data), null);
                        byte[] temp = ByteUtils.intToBytes(countInt);
                        // Payload is bytes 1 then 0 of intToBytes. The same array is passed to the
                        // callback.
                        byte[] b = new byte[]{temp[1], temp[0]};
                        // The command is "011A" when the target checkbox is ticked and "0104"
                        // otherwise.
                        BleSender.send(showTarget.isChecked() ? "011A" : "0104", b, new QueryNumCallback(this, b));
                    } else {
                        ToastUtil.show(getString(R.string.query_num_not_support));
                    }
                } else if (startTime.getTag() == null || endTime.getTag() == null) {
                    ToastUtil.show("请选择时间");
                } else {
                    Date start = (Date) startTime.getTag();
                    // Each field is formatted on its own as zero-padded digits and then parsed
                    // back, so month "03" becomes the byte 3 and hour "14" becomes 14.
                    String year1 = DateUtil.format(start, "yyyy");
                    String month1 = DateUtil.format(start, "MM");
                    String day1 = DateUtil.format(start, "dd");
                    String hour1 = DateUtil.format(start, "HH");
                    String min1 = DateUtil.format(start, "mm");
                    String second1 = DateUtil.format(start, "ss");
                    Date end = (Date) endTime.getTag();
                    String year2 = DateUtil.format(end, "yyyy");
                    String month2 = DateUtil.format(end, "MM");
                    String day2 = DateUtil.format(end, "dd");
                    String hour2 = DateUtil.format(end, "HH");
                    String min2 = DateUtil.format(end, "mm");
                    String second2 = DateUtil.format(end, "ss");
                    // Only the year needs two bytes; bytes 1 then 0 of shortToBytes are sent, the
                    // same order the count query uses.
                    byte[] year1Byte = ByteUtils.shortToBytes(Integer.parseInt(year1));
                    byte[] year2Byte = ByteUtils.shortToBytes(Integer.parseInt(year2));
                    // Fourteen bytes: two year bytes, then month, day, hour, minute and second for
                    // the start, followed by the same seven for the end.
                    byte[] temp = {year1Byte[1], year1Byte[0], Byte.parseByte(month1), Byte.parseByte(day1), Byte.parseByte(hour1), Byte.parseByte(min1), Byte.parseByte(second1),
                            year2Byte[1], year2Byte[0], Byte.parseByte(month2), Byte.parseByte(day2), Byte.parseByte(hour2), Byte.parseByte(min2), Byte.parseByte(second2)};
                    // The command is "011B" when the target checkbox is ticked and "0110"
                    // otherwise; the callback gets the same payload array.
                    BleSender.send(showTarget.isChecked() ? "011B" : "0110", temp, new QueryTimeCallback(this, temp));
                }
                break;
            case R.id.changeQueryType:
                // The clicked view here is queryTypeButton itself, since it is the only view that
                // sends changeQueryType clicks.
                if (v.getTag().equals("num")) {
                    queryTypeButton.setTag("time");
                    queryButton.setText(R.string.query_log_time);
                    findViewById(R.id.ll_query_type_num).setVisibility(View.GONE);
                    findViewById(R.id.ll_query_type_time).setVisibility(View.VISIBLE);
                } else {
                    queryTypeButton.setTag("num");
                    queryButton.setText(R.string.query_log_num);
                    findViewById(R.id.ll_query_type_num).setVisibility(View.VISIBLE);
                    findViewById(R.id.ll_query_type_time).setVisibility(View.GONE);
                }
                break;
            case R.id.startTime:
                // The picker returns a Date and its display text: the text goes into the field,
                // and the Date goes into the tag that the time query reads.
                DatePickerUtil.show(RadarLogActivity.this, new DateSelectListener() {
                    @Override
                    public void onDateSelected(Date date, String s) {
                        startTime.setText(s);
                        startTime.setTag(date);
                    }
                });
                break;
            case R.id.endTime:
                DatePickerUtil.show(RadarLogActivity.this, new DateSelectListener() {
                    @Override
                    public void onDateSelected(Date date, String s) {
                        endTime.setText(s);
                        endTime.setTag(date);
                    }
                });
                break;
        }
    }

    public final void updateCount() {
        countText.setText("" + list.size());
    }

    /**
     * Maps log codes 0, 1 and 4 through 11 to string resources loaded through radarLogActivity.
     * Codes 2, 3 and any other value come back as the number in text, so 3 gives "3".
     */
    public static String describeCode(RadarLogActivity radarLogActivity, int code) {
        int resId;
        switch (code) {
            case 0:
                resId = R.string.jianggan;
                break;
            case 1:
                resId = R.string.taigan;
                break;
            case 4:
                resId = R.string.shezhicanshu;
                break;
            case 5:
                resId = R.string.xunexichenggong;
                break;
            case 6:
                resId = R.string.xuexichibai;
                break;
            case 7:
                resId = R.string.ruanchongqi;
                break;
            case 8:
                resId = R.string.xitongjiaoshi;
                break;
            case 9:
                resId = R.string.power_on;
                break;
            case 10:
                resId = R.string.relay_on_minute;
                break;
            case 11:
                resId = R.string.relevant_effect;
                break;
            default:
                return String.valueOf(code);
        }
        return radarLogActivity.getString(resId);
    }
}
