/*
 * Stands in for the media picker library's picker type (me.bzcoder.mediapicker, not served by the
 * registries): how the picker opens.
 */
package me.bzcoder.mediapicker.picker;

/** PHOTO_PICKER opens the album, CAMERA the camera, BOTH a dialog choosing one of them. */
public enum PickerType {
    PHOTO_PICKER,
    CAMERA,
    BOTH
}
