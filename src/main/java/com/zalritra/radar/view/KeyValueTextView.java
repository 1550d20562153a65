/*
 * A compound row that shows a title, a value and a unit, inflated from a layout, with optional
 * left and right buttons that step the value while held. The constructor reads its configuration
 * from XML attributes by index. Pressing a button starts a thread that keeps posting messages to
 * repeatHandler. On its looper, the handler moves a number down (what 1) or up (what 2) with
 * wraparound between minValue and maxValue, or cycles through comma-separated options. It then
 * sets the text and notifies valueListener. When input is enabled, tapping the value opens an
 * input dialog wired to this view.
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

public class KeyValueTextView extends LinearLayout implements View.OnTouchListener {
    public TextView titleView;
    public TextView valueView;
    public Button   leftButton;
    public Button   rightButton;
    public TextView unitView;
    /**
     * "number" selects arithmetic stepping; any other string selects cycling through stringArray.
     */
    public String                               valueType;// string  number
    public String                               stringArray;//设定值数组，可选值
    /**
     * Set from attributes; when absent they default to 1000 for max, 0 for min and 1 for step.
     */
    public float                                maxValue, minValue, stepLength;
    /**
     * Updated only by XML and applyValue; button stepping changes the text but not this field.
     */
    public String                               originalValue;
    /**
     * Volatile because the UI thread writes it and the worker thread reads it.
     */
    public volatile boolean                     repeating      = false;
    public volatile Thread                      worker;// the latest press's thread
    public boolean                              inputEnabled   = false;
    public ValueListener                        valueListener;
    public static final int                     DEFAULT_FLAG   = 0;
    /**
     * Bound to the looper of the thread that constructs the view, so the text updates run there
     * rather than on the worker.
     */
    public @SuppressLint("HandlerLeak") Handler repeatHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            // Messages still queued after the view is detached are dropped.
            if (isAttachedToWindow() == false) {
                Logger.log("isAttachedToWindow==false");
                return;
            }
            String val = "";
            if (msg.what == 1) {
                String valStr = valueView.getText().toString();
                if (StringUtils.isBlank(valStr)) {
                    return;
                }
                // Moves to the previous option and wraps from the first to the last; with "a,b,c"
                // and the value "a", the result is "c". If the text matches no option, val stays
                // empty and the view is cleared.
                if (!valueType.equals("number")) {
                    String[] arr = stringArray.split(",");
                    for (int i = 0; i < arr.length; ++i) {
                        if (arr[i].trim().equals(valStr.trim())) {
                            if ((i - 1) < 0) {
                                val = arr[arr.length - 1];
                            } else {
                                val = arr[i - 1];
                            }
                            break;
                        }
                    }
                } else {
                    // Text that is not numeric is left unchanged.
                    if (!DateUtil.isNumber(valStr)) {
                        return;
                    }
                    float num = Float.parseFloat(valStr);
                    num = DateUtil.subtract(num, stepLength);
                    // Wraps downward. For example, with min 0, max 10 and step 1, the value 0
                    // becomes -1 and then 10.
                    if (num < minValue) {
                        num = maxValue;
                    }
                    // Whole results drop the fraction, so 5.0 shows as "5" while 2.5 stays "2.5".
                    int numInt = (int) num;
                    if (numInt != num) {
                        val = String.valueOf(num);
                    } else {
                        val = String.valueOf(numInt);
                    }
                }
            } else {
                String valStr = valueView.getText().toString();
                if (StringUtils.isBlank(valStr)) {
                    return;
                }
                if (!valueType.equals("number")) {
                    String[] arr = stringArray.split(",");
                    for (int i = 0; i < arr.length; ++i) {
                        if (arr[i].trim().equals(valStr.trim())) {
                            if ((i + 1) >= arr.length) {
                                val = arr[0];
                            } else {
                                val = arr[i + 1];
                            }
                            break;
                        }
                    }
                } else {
                    if (!DateUtil.isNumber(valStr)) {
                        return;
                    }
                    float num = Float.parseFloat(valStr);
                    num = DateUtil.add(num, stepLength);
                    // Wraps upward: with max 10 and step 1, the value 10 becomes 11 and then min.
                    if (num > maxValue) {
                        num = minValue;
                    }
                    int numInt = (int) num;
                    if (numInt != num) {
                        val = String.valueOf(num);
                    } else {
                        val = String.valueOf(numInt);
                    }
                }
            }
            valueView.setText(val);
            if (valueListener != null) {
                valueListener.onValueChanged(val);
            }
            super.handleMessage(msg);
        }
    };

    @SuppressLint("ClickableViewAccessibility")
    public KeyValueTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflate = LayoutInflater.from(context);
        inflate.inflate(R.layout.item_radar_para, this);
        titleView = (TextView) this.findViewById(R.id.textView);
        valueView = (TextView) this.findViewById(R.id.editText);
        leftButton = (Button) this.findViewById(R.id.btnLeft);
        rightButton = (Button) this.findViewById(R.id.btnRight);
        unitView = (TextView) this.findViewById(R.id.unit);

        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, Styleable.ATTRS);
        // The styleable attributes are read by index. These indices must match the order of the
        // attributes in Styleable.ATTRS.
        String title = typedArray.getString(6);
        if (title != null) {
            titleView.setText(title);
        }
        String str = typedArray.getString(8);
        if (str != null) {
            originalValue = str;
            valueView.setText(str);
        }
        String unit = typedArray.getString(7);
        if (unit != null) {
            unitView.setText(unit);
        }
        valueType = typedArray.getString(9);
        stringArray = typedArray.getString(5);
        // Index 3 is min, 2 is max, 4 is step, 1 enables input and 0 shows the buttons; index 6 is
        // the title, 7 the unit, 8 the initial value, 9 the type and 5 the options.
        minValue = typedArray.getFloat(3, 0);
        maxValue = typedArray.getFloat(2, 1000);
        stepLength = typedArray.getFloat(4, 1f);

        inputEnabled = typedArray.getBoolean(1, false);
        // Without this flag, the buttons are hidden and get no touch listener, so no stepping can
        // occur.
        if (typedArray.getBoolean(0, false)) {
            leftButton.setOnTouchListener(this);
            rightButton.setOnTouchListener(this);
        } else {
            leftButton.setVisibility(GONE);
            rightButton.setVisibility(GONE);
        }
        typedArray.recycle();
        if (inputEnabled) {
            setInputEnable(inputEnabled);
        }
    }

    /**
     * Sets both the stored original value and the shown text; the listener is called only when
     * notify is true.
     */
    public void applyValue(String val, boolean notify) {
        originalValue = val;
        valueView.setText(val);
        if (notify) {
            if (valueListener != null) {
                valueListener.onValueChanged(val);
            }
        }
    }

    public String getButtonText() {
        return titleView.getText().toString();
    }

    public int getIntValue() {
        // Throws NumberFormatException on empty text or text such as "2.5".
        return Integer.parseInt(getValue());
    }

    public String getOrgValue() {
        return originalValue;
    }

    public String getValue() {
        return valueView.getText().toString();
    }

    public String getValueType() {
        return valueType;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // 重复事件
            repeating = true;
            // A background thread posts one step message per loop until ACTION_UP or ACTION_CANCEL
            // clears repeating. Each press starts its own thread, and the older one then stops.
            worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The first message goes out at once, and the pauses after it are 250, 200,
                    // 150, 100 and then 50 ms repeatedly, so holding a button speeds up.
                    long repeatTime = 300;
                    while (repeating && worker == Thread.currentThread()) {
                        if (repeatTime >= 100) {
                            repeatTime -= 50;
                        }
                        try {
                            // The left button sends 1 (step down); any other view sends 2 (step
                            // up).
                            if (view.getId() == R.id.btnLeft) {
                                repeatHandler.sendEmptyMessage(1);
                            } else {
                                repeatHandler.sendEmptyMessage(2);
                            }
                            Thread.sleep(repeatTime);
                        } catch (InterruptedException e) {
                            // An interrupt only logs; the loop keeps running while repeating is
                            // true.
                            e.printStackTrace();
                        }
                    }
                }
            });
            worker.start();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            repeating = false;
            Logger.log("MotionEvent.ACTION_UP");
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            Logger.log("MotionEvent.ACTION_CANCEL");
            repeating = false;
            return false;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            Logger.log("MotionEvent.ACTION_MOVE");
        } else {
            Logger.log("MotionEvent." + event.getAction());
        }
        // Every path returns false, so the button's own touch handling still runs.
        return false;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Passed on to both buttons, so a disabled row cannot be stepped.
        leftButton.setEnabled(enabled);
        rightButton.setEnabled(enabled);
    }

    public void setInputEnable(boolean enabled) {
        inputEnabled = enabled;
        if (enabled) {
            // The dialog is titled with the please_input string plus the row title and prefilled
            // with the current text; InputListener receives this view.
            valueView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialogHelper.showInputDialog(getContext(),
                                                 getResources().getString(R.string.please_input) + titleView.getText().toString(),
                                                 valueView.getText().toString(), new InputListener(KeyValueTextView.this));
                }
            });
        } else {
            valueView.setOnClickListener(null);
        }
    }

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
     * Delegates to setValue(String), so the listener is notified.
     */
    public void setValue(int val) {
        setValue(String.valueOf(val));
    }

    public void setValue(String val) {
        // Always notifies, unlike applyValue(val, false).
        applyValue(val, true);
    }

    public void setValueListener(ValueListener valueListener) {
        this.valueListener = valueListener;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }
}
