/*
 * Stands in for the media picker library's album launcher (me.bzcoder.mediapicker, not served by
 * the registries): opens the platform's document picker through MediaPickerActivity.
 */
package me.bzcoder.mediapicker.photo;

import androidx.fragment.app.FragmentActivity;

import me.bzcoder.mediapicker.picker.MediaPickerActivity;
import me.bzcoder.mediapicker.picker.PickerConfig;

/**
 * The caller's onActivityResult gets request code {@link #REQUEST_CODE} 23 with RESULT_OK and the
 * picked files' paths in the string list extra {@link #EXTRA_PATHS}.
 */
public class PhotoPickerLauncher {
    public static final int REQUEST_CODE = 23;
    public static final String EXTRA_PATHS = "extra_result_selection_path";

    public static void launch(FragmentActivity activity, PickerConfig config) {
        if (activity == null) {
            return;
        }
        activity.startActivityForResult(MediaPickerActivity.intent(activity, config, MediaPickerActivity.MODE_ALBUM),
                REQUEST_CODE);
    }
}
