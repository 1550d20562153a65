package util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;

import com.zalritra.radar.MyApplication;
import com.zalritra.radar.R;
import com.zalritra.radar.provider.MyFileProvider;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Dates, the app's preferences, decimal-exact number steps, the app version, installing an APK
 * and the study texts.
 *
 * <p>Preferences live in the one SharedPreferences file {@link #PREFS} ("config"), which also
 * holds the server addresses WelcomeActivity and PacketLogger read.
 */
public class DateUtil {
    public static final String PREFS = "config";
    public static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

    private static final Pattern NUMBER = Pattern.compile("[-+]?(\\d+(\\.\\d*)?|\\.\\d+)");

    // ---- dates ----

    public static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    /** The current time in {@code pattern}; text in the pattern outside letters stays as written. */
    public static String format(String pattern) {
        return format(new Date(), pattern);
    }

    // ---- preferences ----

    private static SharedPreferences prefs() {
        return MyApplication.instance.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The stored text, or "" when the key was never stored. */
    public static String getString(String key) {
        return prefs().getString(key, "");
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).commit();
    }

    // ---- numbers ----

    /** True for a decimal number such as "12", "-3.5", "0.25"; false for null, "", "1e3", "abc". */
    public static boolean isNumber(String text) {
        return text != null && NUMBER.matcher(text.trim()).matches();
    }

    private static BigDecimal dec(float f) {
        return new BigDecimal(Float.toString(f));
    }

    /** a + b computed in decimal, so 0.1 + 0.2 gives 0.3. */
    public static float add(float a, float b) {
        return dec(a).add(dec(b)).floatValue();
    }

    /** a - b computed in decimal, so 0.3 - 0.1 gives 0.2. */
    public static float subtract(float a, float b) {
        return dec(a).subtract(dec(b)).floatValue();
    }

    /** a / b to 4 decimals; b 0 gives infinity with a's sign (NaN for 0 / 0). */
    public static float ratio(float a, float b) {
        if (b == 0) {
            return a / b;
        }
        return dec(a).divide(dec(b), 4, RoundingMode.HALF_UP).floatValue();
    }

    // ---- the app ----

    private static PackageInfo packageInfo() {
        try {
            Context c = MyApplication.instance;
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
        } catch (Exception e) {
            ExceptionLogger.log(e);
            return null;
        }
    }

    /** The app's versionName ("" when unknown). */
    public static String getAppVersion() {
        PackageInfo info = packageInfo();
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    /** The app's versionCode (0 when unknown). */
    @SuppressWarnings("deprecation")
    public static int getVersionCode() {
        PackageInfo info = packageInfo();
        return info == null ? 0 : info.versionCode;
    }

    /** Starts the system installer for {@code apk}, handed over through MyFileProvider. */
    public static void installApk(Context context, File apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = MyFileProvider.getUriForFile(context, ShareUtil.AUTHORITY, apk);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(apk);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    // ---- study ----

    /** The text shown while the radar studies its background. */
    public static String getStudyTip(Context context) {
        return context.getString(R.string.study_tip);
    }
}
