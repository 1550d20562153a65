package model;

import android.graphics.Bitmap;

/**
 * One tile of AlarmActivity's picture or video grid: {@link #type} 0 is the trailing "add"
 * placeholder, 1 a picture, 2 a video. {@link #path} is the file, {@link #bitmap} its 80×80
 * thumbnail (a video's frame), {@link #id} the id the server gave the uploaded file (0 until then).
 */
public class MediaItem {
    public int type;
    public String path;
    public Bitmap bitmap;
    public int id;

    /** A tile without a file, the placeholder when type is 0. */
    public MediaItem(int type) {
        this.type = type;
    }

    public MediaItem(int type, String path, Bitmap bitmap) {
        this.type = type;
        this.path = path;
        this.bitmap = bitmap;
    }
}
