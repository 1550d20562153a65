/*
 * A LinearLayout that holds the picked date and time in selectedDate and converts it to a Date.
 * The static updateDisplay writes that Date into the listener's input field, using the field's own
 * format pattern.
 */
package com.melnobex.pickdatetime;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import adapter.PickerAdapter;

import common.DateInputField;
import common.DateInputListener;
import common.OnDateChangeListener;

import control.PickerController;

import model.DateValue;

public class DateTimePickerView extends LinearLayout {
    public OnDateChangeListener onChangeListener;
    public PickerAdapter pickerAdapter;
    public PickerController controller;
    public final DateValue selectedDate = new DateValue();

    public DateTimePickerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnChangeListener(OnDateChangeListener onChangeListener) {
        this.onChangeListener = onChangeListener;
    }

    public Date getSelectDate() {
        DateValue date = selectedDate;
        int year = date.year;
        int month = date.month;
        int day = date.day;
        int hour = date.hour;
        int min = date.minute;
        int second = date.second;
        Calendar calendar = Calendar.getInstance();
        // DateValue months are treated as 1-based and shifted to Calendar's 0-based months, so
        // month 3 becomes index 2, March. Out-of-range fields roll over under the default lenient
        // Calendar, and milliseconds keep the current time's value.
        calendar.set(year, month - 1, day, hour, min, second);
        return calendar.getTime();
    }

    public static void updateDisplay(DateTimePickerView dateTimePickerView) {
        OnDateChangeListener listener = dateTimePickerView.onChangeListener;
        if (listener != null) {
            Date selectDate = dateTimePickerView.getSelectDate();
            // The listener must be a DateInputListener; any other implementation makes this cast
            // throw ClassCastException. With no listener set, nothing is updated.
            DateInputField field = ((DateInputListener) listener).field;
            field.textView.setText(new SimpleDateFormat(field.pattern).format(selectDate));
        }
    }
}
