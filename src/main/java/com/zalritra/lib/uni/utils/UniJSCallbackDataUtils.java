package com.zalritra.lib.uni.utils;

import com.alibaba.fastjson.JSONObject;

public class UniJSCallbackDataUtils {

    /**
     * The answer handed back to JavaScript: {"ok": ok, "msg": msg, "data": data}.
     */
    public static JSONObject packCallbackData(boolean ok, String msg, Object data) {
        JSONObject json = new JSONObject();
        json.put("ok", ok);
        json.put("msg", msg);
        json.put("data", data);
        return json;
    }
}
