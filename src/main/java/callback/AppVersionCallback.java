package callback;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.squareup.okhttp.Request;
import com.zalritra.radar.activity.MainActivity;
import com.zhy.http.okhttp.callback.StringCallback;

import util.DateUtil;
import util.Logger;

/**
 * The "/app/checkAppVer" answer: {code, data: {verCode, verName, fileName}}, code 0 when the server
 * has an APK newer than the "currVerCode" asked with. A newer version goes to
 * MainActivity.openOrDownloadApk, unless the user chose to ignore that version code
 * (ApkUpdateCancelListener, preference {@link #IGNORED}).
 */
public class AppVersionCallback extends StringCallback {
    public static final String IGNORED = "ignoreVerCode";

    public final MainActivity activity;

    public AppVersionCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onError(Request request, Exception e) {
        Logger.error("checkAppVer failed: " + e);
    }

    @Override
    public void onResponse(Object response) {
        JSONObject answer;
        try {
            answer = JSON.parseObject((String) response);
        } catch (RuntimeException e) {
            Logger.error("checkAppVer answer unreadable: " + response);
            return;
        }
        JSONObject data = answer.getJSONObject("data");
        if (answer.getIntValue("code") != 0 || data == null || data.getString("fileName") == null) {
            Logger.info("no newer app: " + answer.getString("message"));
            return;
        }
        int verCode = data.getIntValue("verCode");
        if (verCode <= DateUtil.getVersionCode() || String.valueOf(verCode).equals(DateUtil.getString(IGNORED))) {
            Logger.info("app version " + verCode + " not offered");
            return;
        }
        MainActivity.openOrDownloadApk(activity, data.getString("fileName"), verCode);
    }
}
