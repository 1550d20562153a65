/*
 * Reacts to DownloadManager completion broadcasts, ignoring any whose download ID differs from the
 * static downloadId. For the matching download it queries DownloadManager, stores the local file's
 * parent directory under the key downDir, and passes the file to DateUtil.installApk when the
 * status is successful. Any exception while reading is printed and swallowed, and the cursor is
 * closed in finally.
 */
package com.zalritra.radar.reciever;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import java.io.File;

import util.DateUtil;
import util.Logger;

public class DownLoadCompleteReceiver extends BroadcastReceiver {

    /**
     * 当前下载的ID,用于判断是否为本次下载任务
     */
    public static long downloadId = -1;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        //当前广播不是下载完成的广播
        if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            return;
        }
        //接收方返回的本次广播下载ID
        long reveiveDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        // The received ID defaults to -1 when the extra is absent, so while downloadId is still -1
        // such a broadcast passes this check.
        if (reveiveDownloadId!=downloadId){
            //不是本次下载任务
            return;
        }
        DownloadManager downloadManager;
        DownloadManager.Query query;
        //获取下载管理
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        query = new DownloadManager.Query();
        //查询本次下载任务
        query.setFilterById(reveiveDownloadId);
        Cursor c = downloadManager.query(query);
        try {
            if (c != null) {
                // Only the first row is read. The directory is saved before the status check, so
                // it is recorded even for a failed download, and a null file name throws into the
                // catch before anything is saved.
                if (c.moveToFirst()) {
                    //文件保存地址
                    String fileUrl =
                            c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                    //保存文件父目录
                    DateUtil.putString("downDir",new File(fileUrl).getParent());
                    Logger.log("APK下载存放地址："+fileUrl);
                    int columnIndex = c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS);
                    // Installation starts only for STATUS_SUCCESSFUL; any other status ends after
                    // the directory is saved and the path is logged.
                    if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                        //下载成功开始安装
                        DateUtil.installApk(context,new File(fileUrl));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
}
