/*
 * Handles the device reply to the request UpdateHandler sends for code 5: error code 0 posts
 * message 2 to close the progress dialog, and any other code shows a cancel-exception dialog.
 */
package com.zalritra.radar.fragment;

import com.zalritra.radar.R;

import callback.ResponseCallback;

public class UpdateResponseCallback implements ResponseCallback{
    public final UpdateHandler handler;

    public UpdateResponseCallback(UpdateHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onResponse(String cmd, int errorCode, int dataLength, byte[] data) {
        //取消升级成功则关闭对话框，失败则提示异常
        if(errorCode==0){
            handler.sendEmptyMessage(2);
        }else {
            BaseFragment.showMessageDialog(handler.fragment.getString(R.string.cancle_update_exception));
        }
    }
}
