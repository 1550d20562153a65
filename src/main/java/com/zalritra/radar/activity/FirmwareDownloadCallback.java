package com.zalritra.radar.activity;

import com.alibaba.fastjson.JSONObject;
import com.zalritra.radar.R;

import java.io.File;

import ble.BleSender;
import callback.DownloadCallback;
import callback.ResponseCallback;
import dialog.DialogHelper;
import listener.UpdateConfirmListener;
import protocol.ByteUtils;
import util.Logger;
import util.ToastUtil;

/**
 * The one-key update's download of the newest firmware ("/soft/getNewestSoft" data: fileName,
 * fileUrl): stored in MyApplication.softDir, then sent to the radar as the software tab's update
 * does, reporting to MainActivity.handler. A radar not yet restarted (hasReBooted false) is restarted
 * first, so the update begins from a fresh start.
 */
public class FirmwareDownloadCallback extends DownloadCallback {
    public final MainActivity activity;
    public final JSONObject data;
    public final boolean hasReBooted;
    public final String currentSoftversion;

    public FirmwareDownloadCallback(MainActivity activity, String dir, String fileName, JSONObject data,
                                    boolean hasReBooted, String currentSoftversion) {
        super(dir, fileName);
        this.activity = activity;
        this.data = data;
        this.hasReBooted = hasReBooted;
        this.currentSoftversion = currentSoftversion;
    }

    @Override
    public void onResponse(final File file) {
        DialogHelper.dismissProgress();
        Logger.info("firmware " + file.getName() + " downloaded, radar has " + currentSoftversion);
        if (BleSender.connection == null) {
            ToastUtil.show(activity.getString(R.string.please_connect_device));
            return;
        }
        if (hasReBooted) {
            UpdateConfirmListener.sendFirmware(activity, file, activity.handler);
            return;
        }
        DialogHelper.showProgress(activity, activity.getString(R.string.restarting), null);
        ByteUtils.restartRadar(new ResponseCallback() {
            @Override
            public void onResponse(String cmd, int code, int dataLength, byte[] reply) {
                BleSender.cancel(cmd);
                DialogHelper.dismissProgress();
                if (code != 0) {
                    ToastUtil.show(activity.getString(R.string.restart_fail));
                    return;
                }
                UpdateConfirmListener.sendFirmware(activity, file, activity.handler);
            }
        });
    }

    @Override
    public void onError(Exception e) {
        DialogHelper.dismissProgress();
        ToastUtil.show(activity.getString(R.string.download_fail));
    }
}
