/*
 * Stands in for the media picker library's chooser dialog (me.bzcoder.mediapicker, not served by
 * the registries): asks whether to take a picture, record a video or pick from the album.
 */
package me.bzcoder.mediapicker.camera;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;

import me.bzcoder.mediapicker.photo.PhotoPickerLauncher;
import me.bzcoder.mediapicker.picker.PickerConfig;

/**
 * Fields as the caller sets them: {@link #a} the picker's options, {@link #b} told when the dialog
 * is cancelled without a choice (may be null), {@link #c} the activity that gets the result.
 */
public class CameraDialogFragment extends DialogFragment {
    public static final String[] CHOICES = {"拍照", "录像", "从相册选择"};

    public PickerConfig a;
    public DialogInterface.OnCancelListener b;
    public WeakReference<FragmentActivity> c;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setItems(CHOICES, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        choose(which);
                    }
                })
                .create();
    }

    /** 0 picture, 1 video, 2 album. */
    public void choose(int which) {
        FragmentActivity activity = c == null ? null : c.get();
        PickerConfig config = a == null ? new PickerConfig() : a;
        if (which == 2) {
            PhotoPickerLauncher.launch(activity, config);
        } else {
            CameraPickerLauncher.launch(activity, config, which == 1);
        }
        dismissAllowingStateLoss();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        if (b != null) {
            b.onCancel(dialog);
        }
    }
}
