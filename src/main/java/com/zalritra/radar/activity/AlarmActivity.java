/*
 * Builds and sends an alarm report. The user picks pictures (at least one required) and optional
 * videos into two grids. Each grid's list ends with a placeholder entry of type 0 that is never
 * uploaded or counted. onActivityResult adds the picked files with thumbnails. uploadRadarLog must
 * run before sureAlarm: it asks the connected device for log data over BLE and forwards each
 * chunk. sureAlarm then uploads every file on a worker thread, collects the returned ids and posts
 * the report. WeakHandler carries progress and results back to the UI thread.
 */
package com.zalritra.radar.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import listener.PicAdapterListener;
import listener.VideoAdapterListener;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zalritra.radar.R;
import com.zalritra.radar.fragment.RadarStateFragment;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.zhy.http.okhttp.callback.StringCallback;

import adapter.MediaGridAdapter;
import model.MediaItem;
import ble.BleSender;
import listener.DateSelectListener;
import callback.ResponseCallback;

import dialog.DialogHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import util.DatePickerUtil;
import util.Logger;
import util.PacketLogger;
import util.ToastUtil;

import protocol.ByteUtils;

import me.bzcoder.mediapicker.camera.CameraDialogFragment;

import me.bzcoder.mediapicker.camera.CameraPickerLauncher;

import me.bzcoder.mediapicker.filter.MediaFilter;

import me.bzcoder.mediapicker.picker.PickerConfig;
import me.bzcoder.mediapicker.picker.PickerType;

import me.bzcoder.mediapicker.photo.PhotoPickerLauncher;

/**
 * 报警画面
 */
public class AlarmActivity extends BaseActivity implements View.OnClickListener {

    public GridView picGridView;
    public GridView videoGridView;
    public MediaGridAdapter picAdapter;   //图片适配器
    public MediaGridAdapter videoAdapter;   //视频适配器

    /**
     * Real entries sit before the trailing placeholder, so a list index plus one is the item's
     * number in the progress messages.
     */
    public List<MediaItem> picItems;//图片集合
    public List<MediaItem> videoItems;//视频集合
    public EditText sceneDesc;
    public EditText excepTime;
    /**
     * Handles message codes: 1 shows a progress dialog with obj as its text, 2 closes it, 3 shows
     * obj in a message dialog, and 4 toasts obj and closes the screen. Codes 1, 3 and 4 call
     * toString on obj, so they must carry a non-null obj.
     */
    public static class WeakHandler extends Handler {
        public WeakReference<AlarmActivity> activityRef;
        public WeakHandler(AlarmActivity activity) {
            activityRef = new WeakReference<>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            AlarmActivity activity = activityRef.get();
            // The activity is held weakly, so a message that arrives after the screen has been
            // collected is dropped rather than keeping it alive.
            if ( activity == null ) {
                return;
            }
            switch ( msg.what ) {
                case 1:
                    DialogHelper.showProgress(activity, msg.obj.toString(), null);
                    break;
                case 2:
                    DialogHelper.dismissProgress();
                    break;
                case 3:
                    showMessageDialog(activity, msg.obj.toString());
                    break;
                case 4:
                    ToastUtil.show(msg.obj.toString());
                    activity.finish();
                    break;
            }
        }
    }

    /**
     * Built while the activity is constructed on the main thread, so messages sent from upload
     * threads and callbacks are handled on the main thread.
     */
    public WeakHandler handler = new WeakHandler(this);
    /**
     * Set by uploadRadarLog as soon as the log request is sent, cleared when the radar refuses
     * it. sureAlarm refuses to start until it is true.
     */
    public boolean radarLogReady = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm);
        setTitle(R.string.alarm);

        picGridView = findViewById(R.id.grid_view_pic);
        videoGridView = findViewById(R.id.grid_view_video);

        sceneDesc = findViewById(R.id.et_scene_desc);
        excepTime = findViewById(R.id.et_excep_time);
        excepTime.setOnClickListener(this);

        //初始化照片/视频集合
        picItems = new ArrayList<>();
        videoItems = new ArrayList<>();

        //加入占位项
        MediaItem picItem = new MediaItem(0);
        picItems.add(picItem);
        MediaItem videoItem = new MediaItem(0);
        videoItems.add(videoItem);

        //初始化适配器
        picAdapter = new MediaGridAdapter(picItems, this);
        videoAdapter = new MediaGridAdapter(videoItems, this);

        picGridView.setAdapter(picAdapter);
        videoGridView.setAdapter(videoAdapter);
        picAdapter.listener = new PicAdapterListener(this);
        videoAdapter.listener = new VideoAdapterListener(this);

    }

    //确认报警：上传图片、视频及报警信息
    public void sureAlarm(View view) {
        if (BleSender.connection == null) {
            ToastUtil.show(getString(R.string.please_connect_device));
            return;
        }

        if ( countSelected(picItems) == 0) {
            ToastUtil.show(getString(R.string.please_select_picture));
            return;
        }

        String customerName = ((EditText)findViewById(R.id.et_cus_nick)).getText().toString().trim();
        String cusPhone = ((EditText)findViewById(R.id.et_cus_phone)).getText().toString().trim();
        String date = excepTime.getText().toString().trim();
        if (TextUtils.isEmpty(date)) {
            ToastUtil.show(getString(R.string.please_excep_time));
            return;
        }
        if ( !radarLogReady ) {
            ToastUtil.show(getString(R.string.upload_radar_log_please));
            return;
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                //先上传图片
                for ( int i=0; i<picItems.size(); i++ ) {
                    MediaItem pic = picItems.get(i);
                    if ( pic.type == 0 ) {
                        continue;
                    }
                    // Each upload replaces the progress text, so one dialog tracks the whole run.
                    handler.obtainMessage(1, String.format("正在上传第%s张图片", i + 1)).sendToTarget();
                    Response response = PacketLogger.uploadFile(pic.path, "1");
                    try {
                        String ret = response.body().string();
                        Logger.debug(String.format("第%s张图片上传结果:", i + 1) + ret);
                        JSONObject jsonObject = JSON.parseObject(ret);
                        // A response with no "code" fails on unboxing and lands in the catch. Any
                        // failure ends the report here, so no alarm goes out with a missing id.
                        int code = jsonObject.getInteger("code");
                        if ( code == 0 ) {
                            pic.id = jsonObject.getJSONObject("data").getInteger("id");
                            continue;
                        }
                    } catch ( Exception e ) {
                        e.printStackTrace();
                    }
                    // Any failed file ends the run. Ids already stored on earlier items stay, but
                    // the report is not posted, and a retry uploads every file again because the
                    // loop checks only type.
                    handler.obtainMessage(2,"").sendToTarget();
                    handler.obtainMessage(3, String.format("第%s张图片上传失败", i + 1)).sendToTarget();
                    return;
                }

                //上传视频
                for ( int i=0; i<videoItems.size(); i++ ) {
                    MediaItem video = videoItems.get(i);
                    if ( video.type == 0 ) {
                        continue;
                    }
                    handler.obtainMessage(1, String.format("正在上传第%s个视频", i + 1)).sendToTarget();
                    Response response = PacketLogger.uploadFile(video.path, "2");
                    try {
                        String ret = response.body().string();
                        Logger.debug(String.format("第%s个视频上传结果:", i + 1) + ret);
                        JSONObject jsonObject = JSON.parseObject(ret);
                        int code = jsonObject.getInteger("code");
                        if ( code == 0 ) {
                            video.id = jsonObject.getJSONObject("data").getInteger("id");
                            continue;
                        }
                    } catch ( Exception e ) {
                        e.printStackTrace();
                    }
                    handler.obtainMessage(2,"").sendToTarget();
                    handler.obtainMessage(3, String.format("第%s个视频上传失败", i + 1)).sendToTarget();
                    return;
                }

                // Joins the ids with commas, e.g. ids 12 and 15 give "12,15". picStrSb is never
                // null when it is read, because sureAlarm already required a selected picture.
                StringBuilder picStrSb = null;
                String pictureIds;
                String videoIds = null;
                StringBuilder videoStrSb = null;
                for ( MediaItem videoItem : videoItems ) {
                    if ( videoItem.type == 0 ) {
                        continue;
                    }
                    if ( videoStrSb == null ) {
                        videoStrSb = new StringBuilder();
                    } else {
                        videoStrSb.append(",");
                    }
                    videoStrSb.append(videoItem.id);
                }
                for ( MediaItem picItem : picItems ) {
                    if ( picItem.type == 0 ) {
                        continue;
                    }
                    if ( picStrSb == null ) {
                        picStrSb = new StringBuilder();
                    } else {
                        picStrSb.append(",");
                    }
                    picStrSb.append(picItem.id);
                }
                if ( videoStrSb != null ) {
                    videoIds = videoStrSb.toString();
                }
                pictureIds = picStrSb.toString();

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("radarSn", RadarStateFragment.getDeviceId());
                // With no videos, videoIds stays null and the key is left out of the report.
                if ( videoIds != null ) {
                    jsonObject.put("videoIds", videoIds);
                }
                jsonObject.put("pictureIds", pictureIds);
                jsonObject.put("describeMsg", sceneDesc.getText().toString());
                jsonObject.put("excepTime", date);
                jsonObject.put("customerName", customerName);// 客户昵称
                jsonObject.put("customerContact", cusPhone);// 客户手机号
                // Location fields are added only when MainActivity has stored an address.
                Address address = MainActivity.lastAddress;
                if ( address != null ) {
                    jsonObject.put("location", address.getAdminArea() + address.getLocality() + address.getSubLocality() + address.getSubAdminArea() + address.getFeatureName());
                    jsonObject.put("latlng", address.getLatitude() + "," + address.getLongitude());
                }
                // The progress dialog from the last file upload stays open until one of these
                // callbacks sends message 2.
                PacketLogger.post("/alarm/upload", jsonObject, new StringCallback() {
                    @Override
                    public void onError(Request request, Exception e) {
                        //上传报警信息失败
                        e.printStackTrace();
                        handler.obtainMessage(2,"").sendToTarget();
                        handler.obtainMessage(3,"上传报警信息失败").sendToTarget();
                    }

                    @Override
                    public void onResponse(Object response) {
                        handler.obtainMessage(2,"").sendToTarget();
                        String ret = (String)response;
                        JSONObject jsonObject = JSON.parseObject(ret);
                        int code = jsonObject.getInteger("code");
                        String message = jsonObject.getString("message");
                        (code == 0 ? handler.obtainMessage(4,"上传报警信息成功") : handler.obtainMessage(3, message != null ? message : "上传报警信息失败")).sendToTarget();
                    }
                });
            }
        };
        new Thread(runnable).start();

    }

    /**
     * With no connection it returns silently and leaves radarLogReady unchanged. The flag is set
     * before any reply arrives, so sureAlarm is unblocked as soon as the request is sent.
     */
    public void uploadRadarLog(View view) {
        if (BleSender.connection == null) {
            return;
        }
        radarLogReady = true;
        // Atomic, so the callback and the timer thread can both change it. The dialog closes about
        // 5 s after the last response.
        final AtomicInteger remaining = new AtomicInteger(5);//5秒内未收到数据即视为结束
        DialogHelper.showProgress(this, getString(R.string.request_data), null);
        byte[] intBytes = ByteUtils.intToBytes(1000);
        // The two bytes are taken from intToBytes in swapped order. ByteUtils.fromBytes rebuilds
        // the value when the chunk is uploaded.
        final byte[] lenBytes = {intBytes[1], intBytes[0]};//这里仅仅使用了低2个字节
        // Command "011A" can answer with many packets, and this callback runs once per packet.
        BleSender.send("011A", lenBytes, new ResponseCallback() {
            @Override
            public void onResponse(String msgId, int status, int ret, byte[] data) {
                // A non-zero status fails the whole request. radarLogReady goes back to false, so
                // sureAlarm refuses again and the timer's final step skips its UI work.
                if ( status != 0 ) {//请求失败
                    radarLogReady = false;
                    DialogHelper.dismissProgress();
                    showMessageDialog(AlarmActivity.this, getString(R.string.request_data_error));
                    return;
                }
                // The countdown resets before the length check, so a rejected chunk still keeps
                // the dialog open.
                remaining.set(5);
                // Only data in whole 16-byte units is forwarded. For example, 48 bytes are sent
                // on, while 50 bytes are dropped with a toast.
                if ( data.length % 16 != 0 ) {
                    ToastUtil.show(getString(R.string.get_log_error_len_error));
                    return;
                }

                PacketLogger.uploadLog(msgId, ByteUtils.fromBytes(lenBytes), data);


            }
        });

        //每秒递减计时，收到数据时重置
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop sleeps first and then decrements. With no replies, 5 becomes 4, 3, 2, 1
                // and then 0, so it ends after about 5 s. An interrupt is only logged and the
                // count goes on.
                do {
                    try {
                        Thread.sleep(1000);//1 second
                    } catch ( InterruptedException e ) {
                        e.printStackTrace();
                    }
                }
                while ( remaining.decrementAndGet() > 0 );
                // The dialog and toast must run on the UI thread, so they are posted back from the
                // timer thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Skips the UI work if the screen is already closing or the request failed.
                        if ( isFinishing() || !radarLogReady ) {
                            return;
                        }
                        DialogHelper.dismissProgress();
                        ToastUtil.show(getString(R.string.upload_complete));
                    }
                });
            }
        }).start();
    }

    public int mediaType;

    /**
     * Counts entries whose type is not 0, which leaves out placeholders. An empty list gives 0.
     */
    public final int countSelected(List<MediaItem> list) {
        int selectedCount = 0;
        for ( MediaItem item : list ) {
            if ( item.type != 0 ) {
                selectedCount++;
            }
        }
        return selectedCount;
    }

    /**
     * 显示照片/视频选取
     */
    public static void showMediaPicker(
            AlarmActivity alarmActivity,
            PickerType pickerType,
            int maxSelectedCount,
            int mediaType) {

        WeakReference<Activity> activity = new WeakReference<>(alarmActivity);
        FragmentManager fragmentManager = alarmActivity.getSupportFragmentManager();
        // Slots left are counted against the list of the kind being picked (videoItems for media
        // type 2), e.g. 9 pictures allowed with 4 chosen gives 5.
        int maxCount = maxSelectedCount - alarmActivity.countSelected(mediaType == 2 ? alarmActivity.videoItems : alarmActivity.picItems);
        MediaFilter mediaFilter = new MediaFilter(3);
        CameraDialogFragment cameraDialogFragment = new CameraDialogFragment();
        PickerConfig config = new PickerConfig();
        config.previewEnabled = true;
        config.originalEnabled = false;
        config.cropEnabled = false;
        // Limits: pictures up to 5 MB, and videos from 5 s to 120 s and up to 20 MB.
        config.imageQuality = 15;
        config.maxSelectCount = maxCount;
        config.minSelectCount = 0;
        config.minDuration = 5000;
        config.minRecordTime = 5 * 1000;
        config.maxImageSizeMb = 5;
        config.maxDuration = 120 * 1000;
        config.maxVideoSizeMb = 20;
        config.filter = mediaFilter;
        config.pickerType = pickerType;
        // Any pickerType other than PHOTO_PICKER or CAMERA falls through to the choice dialog.
        if ( pickerType == PickerType.PHOTO_PICKER ) {
            PhotoPickerLauncher.launch((FragmentActivity)activity.get(), config);
        } else if ( pickerType == PickerType.CAMERA ) {
            CameraPickerLauncher.launch((FragmentActivity)activity.get(), config);
        } else {
            // CameraDialogFragment 是一个 DialogFragment，提示用户选择是拍照还是从相册中获取
            cameraDialogFragment.b = null;
            cameraDialogFragment.a = config;
            cameraDialogFragment.c = new WeakReference<>((FragmentActivity)activity.get());
            cameraDialogFragment.show(fragmentManager, "cameraDialogFragment");
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        ArrayList<String> selectList = new ArrayList<>();
        if ( resultCode == RESULT_OK ) {
            switch ( requestCode ) {
                case 23:
                    //返回的是已经选择的图片/视频
                    selectList = data.getStringArrayListExtra("extra_result_selection_path");
                    break;
                case 101:
                    //拍照/录像返回
                    selectList = data.getStringArrayListExtra("CAMERA_PATH");
                    break;
            }
        } else if ( resultCode == 103 ) {
            //相机不可用
            Toast.makeText(AlarmActivity.this, "请检查相机权限", Toast.LENGTH_SHORT).show();
        }

        // Catches both an empty selection and a missing extra, which getStringArrayListExtra
        // returns as null.
        if ( selectList != null && selectList.size() > 0 ) {
            //给图片和视频集合添加项目
            boolean picChanged = false;
            boolean videoChanged = false;
            for ( String path : selectList ) {
                if ( mediaType == 1 ) {
                    // New pictures are inserted at size() - 1, just before the last entry, which
                    // keeps a trailing placeholder at the end until the ninth takes it out.
                    //图片，这里需要处理图片的获取大小
                    int items = picItems.size() - 1;
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The first decode reads only the image size. That size sets inSampleSize so
                    // the full image is never loaded into memory.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(path, options);
                    options.inJustDecodeBounds = false;
                    // Uses the smaller of the two ratios so both sides stay at least 80 px. For
                    // example, 4000x3000 gives ratios 50 and 37, so the sample size is 37. Images
                    // under 80 px give 0, which is raised to 1.
                    int hRatio = options.outHeight / 80;
                    int wRatio = options.outWidth / 80;
                    int sampleSize = wRatio;
                    if ( sampleSize >= hRatio ) {
                        sampleSize = hRatio;
                    }
                    if ( sampleSize <= 0 ) {
                        sampleSize = 1;
                    }
                    options.inSampleSize = sampleSize;
                    // Crops the decoded bitmap to an 80x80 centre thumbnail. OPTIONS_RECYCLE_INPUT
                    // frees the larger decoded bitmap.
                    Bitmap bitmap = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(path, options), 80, 80, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                    MediaItem mediaItem = new MediaItem(1, path, bitmap);
                    picItems.add(items, mediaItem);
                    if ( countSelected(picItems) == 9 ) {
                        picItems.remove(picItems.size() - 1);
                    }
                    picChanged = true;
                } else if ( mediaType == 2 ) {
                    //视频,取视频中的一帧作为预览图片
                    try {
                        int items = videoItems.size() - 1;
                        MediaMetadataRetriever media = new MediaMetadataRetriever();
                        media.setDataSource(path);
                        Bitmap bitmap = media.getFrameAtTime();
                        media.release();
                        MediaItem mediaItem = new MediaItem(2, path, bitmap);
                        videoItems.add(items, mediaItem);
                    } catch ( Exception e ) {
                        e.printStackTrace();
                    }
                    // A single video fills the list, so the placeholder is removed as soon as one
                    // video is selected.
                    if ( countSelected(videoItems) == 1 ) {
                        videoItems.remove(videoItems.size() - 1);
                    }
                    videoChanged = true;
                }
            }
            // Each grid is refreshed once per batch rather than once per file.
            if ( picChanged ) {
                picAdapter.notifyDataSetChanged();
            }
            if ( videoChanged ) {
                videoAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving needs confirmation. The positive button calls the base back handling to close
        // the screen, and the negative button only closes the dialog.
        DialogHelper.showConfirm(this, getString(R.string.notice), getString(R.string.notice_alarm_exit),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        AlarmActivity.super.onBackPressed();
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });
    }

    @Override
    public void onClick(View view) {
        // The text shows the picked date and the tag keeps the Date object. sureAlarm reads only
        // the text.
        if ( view.getId() == R.id.et_excep_time ) {
            DatePickerUtil.show(this, new DateSelectListener() {
                @Override
                public void onDateSelected(Date date, String str) {
                    excepTime.setText(str);
                    excepTime.setTag(date);
                }
            });
        }
    }
}
