package listener;

import adapter.MediaGridAdapter;
import com.zalritra.radar.activity.AlarmActivity;

import java.util.List;

import me.bzcoder.mediapicker.picker.PickerType;
import model.MediaItem;

/** The video grid's clicks: the add tile opens the picker for one video, delete removes a tile. */
public class VideoAdapterListener implements MediaGridAdapter.OnItemListener {
    public static final int MAX_VIDEOS = 1;

    public final AlarmActivity activity;

    public VideoAdapterListener(AlarmActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAdd() {
        activity.mediaType = 2;
        AlarmActivity.showMediaPicker(activity, PickerType.BOTH, MAX_VIDEOS, 2);
    }

    @Override
    public void onDelete(int position) {
        remove(activity.videoItems, position);
        activity.videoAdapter.notifyDataSetChanged();
    }

    /**
     * Removes the real item at position (never the add tile) and puts an add tile back at the end
     * when the list has none (it is taken out once the list is full).
     */
    static void remove(List<MediaItem> items, int position) {
        if (position < 0 || position >= items.size() || items.get(position).type == 0) {
            return;
        }
        items.remove(position);
        for (MediaItem item : items) {
            if (item.type == 0) {
                return;
            }
        }
        items.add(new MediaItem(0));
    }
}
