/*
 * Stores the chosen APK address on the activity and starts its download through MainActivity,
 * which installs it when the download ends.
 */
package callback;

import android.content.DialogInterface;

import com.zalritra.radar.activity.MainActivity;

/** "Confirm" of the new-APK dialog: downloads the APK (then it is installed). */
public class ApkDownloadConfirmListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final String fileName;
    public final String url;

    public ApkDownloadConfirmListener(MainActivity activity, String fileName, String url) {
        this.activity = activity;
        this.fileName = fileName;
        this.url = url;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Set before the download starts, so the activity already has the address while the
        // download runs.
        activity.apkUrl = url;
        MainActivity.downloadApk(activity, url, fileName);
    }
}
