package callback;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;

import com.zalritra.radar.R;
import com.zalritra.radar.activity.MainActivity;

import util.DateUtil;

/** "Cancel" of the new-APK dialog: with its "ignore this version" box ticked, that version code is no longer offered. */
public class ApkUpdateCancelListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final View view;
    public final int versionCode;

    public ApkUpdateCancelListener(MainActivity activity, View view, int versionCode) {
        this.activity = activity;
        this.view = view;
        this.versionCode = versionCode;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        CheckBox ignore = view.findViewById(R.id.checkbox);
        if (ignore != null && ignore.isChecked()) {
            DateUtil.putString(AppVersionCallback.IGNORED, String.valueOf(versionCode));
        }
    }
}
