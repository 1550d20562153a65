/*
 * Stands in for the media picker library's media filter (me.bzcoder.mediapicker, not served by
 * the registries): which kinds of media the picker offers.
 */
package me.bzcoder.mediapicker.filter;

import java.io.Serializable;

/** Kinds as bits: {@link #IMAGES} 1, {@link #VIDEOS} 2; 3 offers both. */
public class MediaFilter implements Serializable {
    public static final int IMAGES = 1;
    public static final int VIDEOS = 2;

    public final int kinds;

    public MediaFilter(int kinds) {
        this.kinds = kinds;
    }

    public boolean images() {
        return (kinds & IMAGES) != 0 || (kinds & (IMAGES | VIDEOS)) == 0;
    }

    public boolean videos() {
        return (kinds & VIDEOS) != 0;
    }

    /** The MIME types to offer, e.g. {"image/*", "video/*"} for 3. */
    public String[] mimeTypes() {
        if (images() && videos()) {
            return new String[]{"image/*", "video/*"};
        }
        return new String[]{videos() ? "video/*" : "image/*"};
    }
}
