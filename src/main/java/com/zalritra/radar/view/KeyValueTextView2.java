/*
 * Shows one labelled parameter as title, value and unit, and lets the user change the value with
 * left and right buttons that keep stepping while held, or through an input dialog when input is
 * enabled. Layout attributes set the initial text, the kind of value and whether the buttons
 * appear. A value is either a number stepped within minValue..maxValue by stepLength, or an entry
 * of a comma-separated list cycled in order. A press starts a worker thread that posts step
 * messages to the handler, which reads the shown text, computes the next value and displays it
 * through showValue. valueNames lets integer values be shown as names, and showValue and getValue
 * translate between name and number.
 */
package com.zalritra.radar.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import res.Styleable;

import com.inuker.bluetooth.library.utils.StringUtils;
import com.zalritra.radar.R;

import listener.ValueListener;

import dialog.DialogHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import util.DateUtil;
import util.Logger;

import callback.InputCallback;

public class KeyValueTextView2 extends LinearLayout implements View.OnTouchListener {
    public Button leftButton;
    public Button rightButton;
    public TextView titleView;
    public TextView valueView;
    public TextView unitView;
    /**
     * Written by the touch listener on press and release and read by the worker thread, so it is
     * volatile for the worker to see a release.
     */
    public volatile boolean repeating = false;
    /** The worker of the latest press: an older one stops at its next tick. */
    public volatile Thread worker;
    /**
     * Set from the layout attribute or by setInputEnable; true makes a tap on the value open the
     * input dialog.
     */
    public boolean inputEnabled = false;
    /**
     * Last value passed in through setValue or the layout attribute; stepping does not change it.
     */
    public String orgValue;
    /**
     * Compared with "number" to choose numeric stepping; any other value uses stringArray. It must
     * be set by attribute or setValueType before a step or getValue, since both call equals on it.
     */
    public String valueType;
    public String stringArray;
    public float minValue;
    public float maxValue;
    public ValueListener valueListener;
    public float stepLength;
    /**
     * Maps integer values to display names; showValue shows the name in place of the number and
     * findKeyByValue maps it back.
     */
    public Map<Integer, String> valueNames = new HashMap<>();


    /**
     * Goes through showValue, so a name from valueNames is shown and the listener is told; a blank
     * value only updates orgValue.
     */
    public void setValue(String orgValue) {
        this.orgValue = orgValue;
        showValue(orgValue);
    }

    // what == 1 steps the value down (left button), any other value steps it up
    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler() {
        // The no-argument Handler binds to the looper of the thread that creates the view, so step
        // messages posted by the worker are handled on that thread, where the views are updated.
        @Override
        public void handleMessage(@NonNull Message msg) {
            String str = "";
            // A held button's worker may still be posting; once the view has left the window no
            // update is made.
            if (!isAttachedToWindow()) {
                Logger.debug("isAttachedToWindow==false");
                return;
            }
            if (msg.what == 1) {
                String value = valueView.getText().toString();
                if (StringUtils.isBlank(value)) {
                    return;
                }
                // In number mode a shown name is first turned back into its key from valueNames;
                // text that is neither a number nor a known name stops the step with an error log.
                if (valueType.equals("number")) {
                    if (!DateUtil.isNumber(value)) {
                        Integer valueInt = findKeyByValue(value);
                        if (valueInt == null) {
                            Logger.error("值不合法，无法调节2==>" + value);
                            return;
                        }
                        value = String.valueOf(valueInt);
                    }
                    float v = Float.parseFloat(value);
                    float decrease = DateUtil.subtract(v, stepLength);
                    // Stepping below minValue wraps to maxValue, so holding the left button cycles
                    // round the range.
                    if (decrease < minValue) {
                        decrease = maxValue;
                    }
                    // A whole result is shown without a fraction: 3.0f gives e == 3 and "3", while
                    // 2.5f gives e == 2 and "2.5".
                    int e = (int) decrease;
                    str = (e != decrease) ? String.valueOf(decrease) : String.valueOf(e);
                } else {
                    // The shown text is matched trimmed and case-sensitively against each trimmed
                    // entry, and the entry before it is taken, wrapping from the first to the
                    // last: with "a,b,c" and "a" shown the result is "c". The chosen entry is used
                    // untrimmed. If nothing matches, str stays empty and showValue leaves the view
                    // as it is.
                    String[] array = stringArray.split(",");
                    for (int i = 0; i < array.length; i++) {
                        if (array[i].trim().equals(value.trim())) {
                            int j = i > 0 ? i - 1 : array.length - 1;
                            str = array[j];
                            break;
                        }
                    }
                }
                // showValue turns an integer result back into its name when valueNames has one,
                // and notifies the listener.
                showValue(str);
            } else {
                String value = valueView.getText().toString();
                if (StringUtils.isBlank(value)) {
                    return;
                }
                if (valueType.equals("number")) {
                    if (!DateUtil.isNumber(value)) {
                        Integer valueInt = findKeyByValue(value);
                        if (valueInt == null) {
                            Logger.error("值不合法，无法调节4==>" + value);
                            return;
                        }
                        value = String.valueOf(valueInt);
                    }
                    float v = Float.parseFloat(value);
                    float increase = DateUtil.add(v, stepLength);
                    // Going past maxValue wraps to minValue, mirroring the left button.
                    if (increase > maxValue) {
                        increase = minValue;
                    }
                    int e = (int) increase;
                    str = (e != increase) ? String.valueOf(increase) : String.valueOf(e);
                } else {
                    // Same match as the left step, but taking the next entry and wrapping from the
                    // last to the first: "c" in "a,b,c" becomes "a".
                    String[] array = stringArray.split(",");
                    for (int i = 0; i < array.length; i++) {
                        if (array[i].trim().equals(value.trim())) {
                            int j = i + 1 < array.length ? i + 1 : 0;
                            str = array[j];
                            break;
                        }
                    }
                }
                showValue(str);
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Inflates the row layout, then reads the view's attributes by index from Styleable.ATTRS.
     * Without a bound attribute, min, max and step default to 0, 1000 and 1. When the adjustable
     * flag is false the buttons are hidden and get no touch listener, so they never step.
     */
    @SuppressLint("ClickableViewAccessibility")
    public KeyValueTextView2(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.item_radar_para, this);

        this.titleView = findViewById(R.id.textView);
        this.valueView = findViewById(R.id.editText);
        this.leftButton = findViewById(R.id.btnLeft);
        this.rightButton = findViewById(R.id.btnRight);
        this.unitView = findViewById(R.id.unit);

        TypedArray a = getContext().obtainStyledAttributes(attrs, Styleable.ATTRS);
        String title = a.getString(6);
        if (title != null) {
            titleView.setText(title);
        }

        String value = a.getString(8);
        if (value != null) {
            orgValue = value;
            valueView.setText(value);
        }

        String unit = a.getString(7);
        if (unit != null) {
            unitView.setText(unit);
        }

        valueType = a.getString(9);
        stringArray = a.getString(5);
        minValue = a.getFloat(3, 0f);
        maxValue = a.getFloat(2, 1000f);
        stepLength = a.getFloat(4, 1f);
        inputEnabled = a.getBoolean(1, false);

        boolean adjustable = a.getBoolean(0, false);
        if (adjustable) {
            leftButton.setOnTouchListener(this);
            rightButton.setOnTouchListener(this);
        } else {
            leftButton.setVisibility(View.GONE);
            rightButton.setVisibility(View.GONE);
        }

        a.recycle();
        if (inputEnabled) {
            setInputEnable(inputEnabled);
        }
    }

    /**
     * Accepts an optional sign followed by digits only, so "12" and "-3" pass while "2.5" does
     * not; showValue uses it to decide whether to look up a name.
     */
    public static boolean isNumeric(String string) {
        Pattern pattern = Pattern.compile("^[-\\+]?[\\d]*$");

        return pattern.matcher(string).matches();
    }

    /**
     * Linear scan of valueNames for the first key whose name equals value, or null when none does.
     * With two keys of the same name, which one is returned depends on HashMap order.
     */
    public final Integer findKeyByValue(String value) {
        for (Integer key : valueNames.keySet()) {
            if (valueNames.get(key).equals(value)) {
                return key;
            }
        }
        return null;
    }

    /**
     * Blank input is ignored and the listener is not called. An integer string with an entry in
     * valueNames displays that name; anything else is displayed as given. The listener receives
     * the raw value, not the name.
     */
    public void showValue(String value) {
        if (StringUtils.isBlank(value)) {
            return;
        }
        if (isNumeric(value)) {
            if (valueNames.containsKey(Integer.parseInt(value))) {
                String valueName = valueNames.get(Integer.parseInt(value));
                valueView.setText(valueName);
            } else {
                valueView.setText(value);
            }
        } else {
            valueView.setText(value);
        }

        if (valueListener != null) {
            valueListener.onValueChanged(value);
        }
    }

    public String getButtonText() {
        return this.titleView.getText().toString();
    }

    /**
     * Parses getValue, so it throws NumberFormatException unless the value is an integer string;
     * "2.5" fails.
     */
    public int getIntValue() {
        return Integer.parseInt(this.getValue());
    }

    public String getOrgValue() {
        return this.orgValue;
    }

    /**
     * In number mode a shown name is mapped back to its key, so callers get "5" rather than the
     * name shown for 5.
     */
    public String getValue() {
        String value = valueView.getText().toString();
        if (valueType.equals("number")) {
            if (!DateUtil.isNumber(value)) {
                Integer valueInt = findKeyByValue(value);
                value = String.valueOf(valueInt);
            }
        }
        return value;
    }

    public String getValueType() {
        return this.valueType;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            repeating = true;
            worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The first step is sent at once; the pause then shrinks by 50 ms while it is
                    // at least 100, giving 250, 200, 150, 100, 50 ms and 50 ms after that, so
                    // holding speeds up.
                    long speed = 300;
                    while (repeating && worker == Thread.currentThread()) {
                        if (speed >= 100) {
                            speed -= 50;
                        }

                        try {
                            if (view.getId() == R.id.btnLeft) {
                                handler.sendEmptyMessage(1);
                            } else {
                                handler.sendEmptyMessage(2);
                            }
                            Thread.sleep(speed);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            worker.start();
        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            repeating = false;
            Logger.debug("MotionEvent.ACTION_UP");
        } else if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
            Logger.debug("MotionEvent.ACTION_CANCEL");
            repeating = false;
            return false;
        } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
            Logger.debug("MotionEvent.ACTION_MOVE");
        } else {
            Logger.debug("MotionEvent." + motionEvent.getAction());
        }
        return false;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        leftButton.setEnabled(enabled);
        rightButton.setEnabled(enabled);
    }

    /**
     * Passing false removes the click listener. When enabled, a tap opens the input dialog titled
     * with the please_input text plus the title; the current text is offered as the start value
     * only if isNumeric accepts it, so a shown name or a decimal starts empty.
     */
    public void setInputEnable(boolean inputEnabled) {
        this.inputEnabled = inputEnabled;
        View.OnClickListener listener = null;
        if (inputEnabled) {
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String oldValue = valueView.getText().toString();
                    String title = getResources().getString(R.string.please_input) + titleView.getText().toString();
                    DialogHelper.showInputDialog(getContext(), title, isNumeric(oldValue) ? oldValue : "", new InputCallback(KeyValueTextView2.this));
                }
            };
        }
        valueView.setOnClickListener(listener);
    }


    /**
     * Bounds and step take effect at the next step; the current value is not clamped.
     */
    public void setMax(float max) {
        maxValue = max;
    }

    public void setMin(float min) {
        minValue = min;
    }

    public void setStepLength(float step) {
        stepLength = step;
    }

    public void setStringArray(String stringArray) {
        this.stringArray = stringArray;
    }


    /**
     * Converts and goes through setValue(String), so names from valueNames apply.
     */
    public void setValue(int value) {
        setValue(String.valueOf(value));
    }


    public void setValueListener(ValueListener valueListener) {
        this.valueListener = valueListener;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }
}
