/*
 * Shows a notice dialog with a given message from any fragment, after logging it through DebugLog.
 */
package com.zalritra.radar.fragment;

import android.content.Context;
import android.content.DialogInterface;

import androidx.fragment.app.Fragment;

import common.DebugLog;

import com.zalritra.radar.R;
import com.zalritra.radar.activity.MainActivity;

import dialog.DialogHelper;

public class BaseFragment extends Fragment
{
    public static void showMessageDialog(String message)
    {
        DebugLog.log("dialog:",message);
        // The context comes from the static MainActivity.activityContext rather than from a
        // fragment, which is what lets the method be static. Neither button adds any action of its
        // own.
        Context context = MainActivity.activityContext;
        DialogHelper.showConfirm(context,
                context.getString(R.string.notice),
                message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
    }
}
