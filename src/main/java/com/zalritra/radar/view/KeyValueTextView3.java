/*
 * Shows one labelled parameter with title, value and unit, changed by left and right buttons that
 * repeat while held, or by an input dialog when input is enabled. Layout attributes give the
 * initial text, the kind of value and whether the buttons appear. A value is a number stepped
 * within minValue..maxValue by stepLength, or an entry of a comma-separated list cycled in order.
 * A press starts a worker thread posting step messages to the handler, which reads the shown text,
 * computes the next value, writes it to the view and tells the listener. The value is shown
 * exactly as stored, with no mapping to names.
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

import util.DateUtil;
import util.Logger;

import callback.InputListener;

public class KeyValueTextView3 extends LinearLayout implements View.OnTouchListener {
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
    public boolean inputEnabled = false;
    /**
     * Last value passed in through setValue or the layout attribute; stepping does not change it.
     */
    public String orgValue;
    /**
     * Compared with "number" to choose numeric stepping; any other value uses stringArray, so it
     * must be set before the first step.
     */
    public String valueType;
    public String stringArray;
    public float minValue;
    public float maxValue;
    public ValueListener valueListener;
    public float stepLength;
    public static final int DEFAULT_VALUE = 0;


    /**
     * Writes the text and notifies the listener directly, with no blank check, so even an empty
     * value reaches the listener.
     */
    public void setValue(String orgValue) {
        this.orgValue = orgValue;
        valueView.setText(orgValue);
        if (valueListener != null) {
            valueListener.onValueChanged(orgValue);
        }
    }

    // what == 1 steps the value down (left button), any other value steps it up
    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            String str = "";
            // A held button's worker may still be posting; once the view has left the window
            // nothing is updated and the listener is not called.
            if (!isAttachedToWindow()) {
                Logger.debug("isAttachedToWindow==false");
                return;
            }
            if (msg.what == 1) {
                String value = valueView.getText().toString();
                if (StringUtils.isBlank(value)) {
                    return;
                }
                // Number mode steps only when the shown text is a number; otherwise the step ends
                // here and the listener is not called.
                if (valueType.equals("number")) {
                    if (!DateUtil.isNumber(value)) {
                        return;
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
                    // Entries are matched trimmed and ignoring case, so "A" shown with "a,b,c"
                    // steps to "c"; the chosen entry is shown untrimmed. If nothing matches, str
                    // stays empty and the view is set to empty text.
                    String[] array = stringArray.split(",");
                    for (int i = 0; i < array.length; i++) {
                        if (array[i].trim().equalsIgnoreCase(value.trim())) {
                            int j = i > 0 ? i - 1 : array.length - 1;
                            str = array[j];
                            break;
                        }
                    }
                }
                valueView.setText(str);
            } else {
                String value = valueView.getText().toString();
                if (StringUtils.isBlank(value)) {
                    return;
                }
                if (valueType.equals("number")) {
                    if (!DateUtil.isNumber(value)) {
                        return;
                    }
                    float v = Float.parseFloat(value);
                    float increase = DateUtil.add(v, stepLength);
                    // Going past maxValue wraps to minValue, mirroring the left step.
                    if (increase > maxValue) {
                        increase = minValue;
                    }
                    int e = (int) increase;
                    str = (e != increase) ? String.valueOf(increase) : String.valueOf(e);
                } else {
                    String[] array = stringArray.split(",");
                    for (int i = 0; i < array.length; i++) {
                        if (array[i].trim().equalsIgnoreCase(value.trim())) {
                            // Takes the next entry, wrapping from the last to the first: "c" in
                            // "a,b,c" becomes "a".
                            int j = i + 1 < array.length ? i + 1 : 0;
                            str = array[j];
                            break;
                        }
                    }
                }
                valueView.setText(str);
            }
            // Runs after either step with the text just written, including an empty string when no
            // list entry matched; the early returns above skip it.
            if (valueListener != null) {
                valueListener.onValueChanged(str);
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
    public KeyValueTextView3(Context context, @Nullable AttributeSet attrs) {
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

    public String getButtonText() {
        return this.titleView.getText().toString();
    }

    /**
     * Throws NumberFormatException unless the shown text is an integer string; "2.5" or a list
     * entry fails.
     */
    public int getIntValue() {
        return Integer.parseInt(this.getValue());
    }

    public String getOrgValue() {
        return this.orgValue;
    }

    /**
     * Returns the shown text unchanged, whether a number or a list entry.
     */
    public String getValue() {
        return valueView.getText().toString();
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
                    // at least 100, giving 250, 200, 150, 100, 50 ms and 50 ms after that.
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
     * with the please_input text plus the title, prefilled with the current text whatever it is.
     */
    public void setInputEnable(boolean inputEnabled) {
        this.inputEnabled = inputEnabled;
        OnClickListener listener = null;
        if (inputEnabled) {
            listener = new OnClickListener() {
                @Override
                public void onClick(View view) {
                    String oldValue = valueView.getText().toString();
                    String title = getResources().getString(R.string.please_input) + titleView.getText().toString();
                    DialogHelper.showInputDialog(getContext(), title, oldValue, new InputListener(KeyValueTextView3.this));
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
     * Converts and goes through setValue(String), so the listener is notified.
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
