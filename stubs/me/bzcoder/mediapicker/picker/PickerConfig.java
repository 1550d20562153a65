/*
 * Stands in for the media picker library's options (me.bzcoder.mediapicker, not served by the
 * registries). Durations are in ms, sizes in MB.
 */
package me.bzcoder.mediapicker.picker;

import java.io.Serializable;

import me.bzcoder.mediapicker.filter.MediaFilter;

/** What the picker offers and accepts; {@link MediaPickerActivity} applies it. */
public class PickerConfig implements Serializable {
    public boolean previewEnabled;
    public boolean originalEnabled;
    public boolean cropEnabled;
    /** JPEG quality of captured pictures, 0..100 (the platform camera decides for itself). */
    public int imageQuality = 90;
    /** The most files one pick returns; below 1 counts as 1. */
    public int maxSelectCount = 1;
    public int minSelectCount;
    /** Picked videos shorter than this are refused (ms). */
    public int minDuration;
    public int minRecordTime;
    /** Picked pictures larger than this are refused (MB, 0 for no limit). */
    public int maxImageSizeMb;
    /** The longest video to record (ms, 0 for no limit). */
    public int maxDuration;
    /** Picked or recorded videos larger than this are refused (MB, 0 for no limit). */
    public int maxVideoSizeMb;
    public MediaFilter filter = new MediaFilter(MediaFilter.IMAGES);
    public PickerType pickerType = PickerType.BOTH;
}
