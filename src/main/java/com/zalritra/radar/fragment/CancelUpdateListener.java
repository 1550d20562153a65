/*
 * Handles the cancel button of the in-progress update dialog: it clears the shared updating flag,
 * closes that progress dialog and opens a new one, with no listener, telling the user that
 * cancelling is under way.
 */
package com.zalritra.radar.fragment;

import android.content.DialogInterface;

import com.zalritra.radar.R;

import dialog.DialogHelper;
import util.AppState;

public class CancelUpdateListener implements DialogInterface.OnClickListener{
    public final UpdateHandler handler;

    public CancelUpdateListener(UpdateHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        //点击取消，关闭对话框，停止升级
        AppState.getInstance().isUpdating=false;
        DialogHelper.dismissProgress();
        DialogInterface.OnClickListener listener=null;
        //提示停止升级中，显示停止升级框
        DialogHelper.showProgress(handler.fragment.getActivity(),handler.fragment.getString(R.string.cancling),listener);

    }
}
