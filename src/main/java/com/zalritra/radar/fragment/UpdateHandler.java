/*
 * Turns numbered messages into UI actions on its SoftwareManagerFragment, using the Looper of the
 * thread that constructs it. The codes show a cancellable progress dialog (1), close it (2), toast
 * (3), finish an update (4), send a device cancel request (5) and disconnect (6). The reply to
 * code 5 comes back as code 2 through UpdateResponseCallback when the device reports success.
 * Codes 1 and 3 need a non-null msg.obj, whose text is shown.
 */
package com.zalritra.radar.fragment;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.zalritra.radar.R;

import ble.BleSender;
import callback.ResponseCallback;
import dialog.DialogHelper;

import util.AppState;
import util.PacketLogger;
import util.ToastUtil;

public class UpdateHandler extends Handler {
    public final SoftwareManagerFragment fragment;

    public UpdateHandler(SoftwareManagerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void handleMessage(@NonNull Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            // The progress dialog's button runs CancelUpdateListener, which reaches the fragment
            // through this handler.
            case 1: {
                //更新中的取消提示框
                DialogInterface.OnClickListener listener = new CancelUpdateListener(this);
                DialogHelper.showProgress(fragment.getActivity(), msg.obj.toString(), listener);
                break;
            }
            case 2:
                //取消更新成功，关闭对话框
                DialogHelper.dismissProgress();
                // Clearing keep-screen-on lets the screen sleep again once the dialog is closed.
                fragment.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                break;
            case 3:
                //显示吐司
                ToastUtil.show(msg.obj.toString());
                break;
            // Clearing the tag makes the next update click ask for a file again; the null check
            // covers a button that was never set up.
            case 4:
                //更新完成后
                if (fragment.selectButton != null) {
                    fragment.selectButton.setText(fragment.getString(R.string.select_file));
                    fragment.selectButton.setTag(null);
                }
                fragment.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                //更新完成,显示对话框
                DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                };
                DialogHelper.showConfirm(fragment.getActivity(), fragment.getString(R.string.notice), fragment.getString(R.string.update_complete), confirmListener, null);
                //更新完成状态
                AppState.getInstance().isUpdating = false;
                //发送获取软件版本请求
                BleSender.send("0002", null, new ResponseCallback() {
                    @Override
                    public void onResponse(String cmd, int errorCode, int dataLength, byte[] data) {
                        // The version reply updates static state in ParaFragment and two static
                        // views, so both of those views must already exist when it arrives.
                        PacketLogger.logPacket(cmd, null, data);
                        // The reply bytes are decoded with the platform default charset.
                        ParaFragment.softwareVersion = new String(data);
                        SoftwareManagerFragment.softwareVersionView.setText(ParaFragment.softwareVersion);
                        RadarStateFragment.softwareVerView.setText(ParaFragment.softwareVersion);
                        //判断是否是防盗仪设备:根据软件版本字符串是否有ITS_A
                        ParaFragment.isAntiTheft = ParaFragment.softwareVersion.contains("ITS_A");
                        RadarStateFragment.setWorkModel(ParaFragment.isAntiTheft);
                        try {
                            // True when the fifth underscore-separated field, read as an integer,
                            // is at most 210425; for example A_B_C_D_210425 gives true and
                            // A_B_C_D_210426 false. Fewer than five fields or a non-numeric field
                            // throws, and the catch leaves isVersionOld as it was.
                            ParaFragment.isVersionOld = Integer.parseInt(ParaFragment.softwareVersion.split("_")[4]) <= 210425;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                break;
            // An empty payload is sent, and UpdateResponseCallback handles the reply.
            case 5:
                //通知取消更新
                BleSender.send("00F9", new byte[0], new UpdateResponseCallback(this));
                break;
            case 6:
                //关闭蓝牙连接
                RadarStateFragment radarStateFragment = RadarStateFragment.instance;
                // The static instance is used, so nothing happens when no RadarStateFragment
                // exists.
                if (radarStateFragment != null) {
                    radarStateFragment.disconnectDevice();
                }
                break;
        }
    }
}
