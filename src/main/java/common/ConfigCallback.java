/*
 * Handles the answer to the base-config request by parsing it, storing the non-empty server
 * addresses in the "config" preferences, handing the debug address to PacketLogger and then
 * letting WelcomeActivity apply the stored values. Every outcome (error, refusal, unreadable text
 * or success) ends in one call to callback.onResult.
 */
package common;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.squareup.okhttp.Request;
import com.zalritra.radar.MyApplication;
import com.zalritra.radar.activity.WelcomeActivity;
import com.zhy.http.okhttp.callback.StringCallback;

import callback.BoolCallback;
import util.Logger;
import util.PacketLogger;

/**
 * The "/config/base" answer: {code, data: {serverApi, serverFile, serverDown, serverDebug}}. The
 * addresses it names go into SharedPreferences "config" and WelcomeActivity.applyServerConfig
 * applies them. Success or not, the callback is then called (true only with an applied answer), so
 * the app always goes on with the addresses it has.
 */
public class ConfigCallback extends StringCallback {
    /**
     * Each key is read from "data" and stored under the same name in the preferences.
     */
    public static final String[] KEYS = {"serverApi", "serverFile", "serverDown", "serverDebug"};

    public final WelcomeActivity activity;
    public final BoolCallback callback;

    public ConfigCallback(WelcomeActivity activity, BoolCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void onError(Request request, Exception e) {
        Logger.error("config/base failed: " + e);
        callback.onResult(false);
    }

    @Override
    public void onResponse(Object response) {
        // This stays false unless the code-0 branch runs to its end; a refusal or any runtime
        // exception leaves it false.
        boolean applied = false;
        try {
            // A response that is not a String, text fastjson cannot parse, or a null answer (which
            // makes the next line throw) all end in the catch below.
            JSONObject answer = JSON.parseObject((String) response);
            JSONObject data = answer.getJSONObject("data");
            // fastjson's getIntValue gives 0 for a missing "code", so an answer with "data" but no
            // "code" is taken as success.
            if (answer.getIntValue("code") == 0 && data != null) {
                SharedPreferences.Editor editor = MyApplication.instance.getSharedPreferences("config", Context.MODE_PRIVATE).edit();
                for (String key : KEYS) {
                    String value = data.getString(key);
                    // A missing or empty value is skipped, so the address stored before for that
                    // key is kept; for example, {"serverApi":""} leaves the old serverApi in
                    // place.
                    if (!TextUtils.isEmpty(value)) {
                        editor.putString(key, value);
                    }
                }
                // commit writes synchronously, so the new values are stored before
                // applyServerConfig runs.
                editor.commit();
                WelcomeActivity.applyServerConfig(activity);
                if (!TextUtils.isEmpty(data.getString("serverDebug"))) {
                    PacketLogger.serverDebug = data.getString("serverDebug");
                }
                applied = true;
            } else {
                Logger.error("config/base refused: " + response);
            }
        } catch (RuntimeException e) {
            Logger.error("config/base answer unreadable: " + response);
        }
        // Reached after success, refusal or a caught exception, so the callback runs exactly once
        // for each answer.
        callback.onResult(applied);
    }
}
