/*
 * A ViewPager that handles swipes only while ConnectionState.debugMode is set; otherwise both
 * touch handlers return false, so the pager never intercepts or consumes touches and pages change
 * only from code.
 */
package com.fe.library.widget;

import android.content.Context;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

import state.ConnectionState;

public class MyViewPage extends ViewPager {

    public MyViewPage(@NonNull Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if(ConnectionState.debugMode){
            return super.onInterceptTouchEvent(ev);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if(ConnectionState.debugMode){
            return super.onTouchEvent(ev);
        }
        return false;
    }
}
