package listener;

import adapter.MediaGridAdapter;
import com.zalritra.radar.activity.AlarmActivity;

import me.bzcoder.mediapicker.picker.PickerType;

/** The picture grid's clicks: the add tile opens the picker (up to 9 pictures), delete removes a tile. */
public class PicAdapterListener implements MediaGridAdapter.OnItemListener {
    public static final int MAX_PICTURES = 9;

    public final AlarmActivity activity;

    public PicAdapterListener(AlarmActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAdd() {
        activity.mediaType = 1;
        AlarmActivity.showMediaPicker(activity, PickerType.BOTH, MAX_PICTURES, 1);
    }

    @Override
    public void onDelete(int position) {
        VideoAdapterListener.remove(activity.picItems, position);
        activity.picAdapter.notifyDataSetChanged();
    }
}
