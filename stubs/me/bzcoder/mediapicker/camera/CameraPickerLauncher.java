/*
 * Stands in for the media picker library's camera launcher (me.bzcoder.mediapicker, not served by
 * the registries): opens the platform camera through MediaPickerActivity.
 */
package me.bzcoder.mediapicker.camera;

import androidx.fragment.app.FragmentActivity;

import me.bzcoder.mediapicker.picker.MediaPickerActivity;
import me.bzcoder.mediapicker.picker.PickerConfig;

/**
 * The caller's onActivityResult gets request code {@link #REQUEST_CODE} 101 with RESULT_OK and the
 * recorded file's path in the string list extra {@link #EXTRA_PATHS}, or result code
 * {@link #RESULT_NO_CAMERA} 103 when no camera can be used.
 */
public class CameraPickerLauncher {
    public static final int REQUEST_CODE = 101;
    public static final int RESULT_NO_CAMERA = 103;
    public static final String EXTRA_PATHS = "CAMERA_PATH";

    /** Records a video when the config's filter offers videos only, else takes a picture. */
    public static void launch(FragmentActivity activity, PickerConfig config) {
        launch(activity, config, config.filter != null && config.filter.videos() && !config.filter.images());
    }

    public static void launch(FragmentActivity activity, PickerConfig config, boolean video) {
        if (activity == null) {
            return;
        }
        activity.startActivityForResult(MediaPickerActivity.intent(activity, config,
                video ? MediaPickerActivity.MODE_VIDEO : MediaPickerActivity.MODE_PICTURE), REQUEST_CODE);
    }
}
