package util;

import android.annotation.SuppressLint;
import android.provider.Settings;
import android.text.TextUtils;

import com.zalritra.radar.MyApplication;

import java.util.UUID;

/**
 * Identifies this phone: {@code getDeviceSn} is the platform's ANDROID_ID, {@code getUniqueId} a
 * random id made once and kept in the preferences.
 */
public class DeviceUtil {

    @SuppressLint("HardwareIds")
    public static String getDeviceSn() {
        String id = null;
        try {
            id = Settings.Secure.getString(MyApplication.instance.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            ExceptionLogger.log(e);
        }
        return TextUtils.isEmpty(id) ? getUniqueId() : id;
    }

    public static synchronized String getUniqueId() {
        String id = DateUtil.getString("uniqueId");
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString().replace("-", "");
            DateUtil.putString("uniqueId", id);
        }
        return id;
    }
}
