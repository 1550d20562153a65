package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zalritra.radar.R;

import java.util.List;

import model.MediaItem;

/**
 * AlarmActivity's grid of picture or video thumbnails. It shows the list as it is: a
 * {@link MediaItem} of type 0 is the "add" tile (the activity keeps one at the end), the others
 * show their thumbnail and a delete mark. Clicks go to {@link #listener}.
 */
public class MediaGridAdapter extends BaseAdapter {

    /** What the grid's clicks do. */
    public interface OnItemListener {
        /** The add tile was clicked. */
        void onAdd();

        /** The delete mark of the tile at position was clicked. */
        void onDelete(int position);
    }

    public List<MediaItem> items;
    public Context context;
    public OnItemListener listener;

    public MediaGridAdapter(List<MediaItem> items, Context context) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public MediaItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_media_grid, parent, false);
        }
        ImageView image = view.findViewById(R.id.iv_media);
        View delete = view.findViewById(R.id.iv_delete);
        View play = view.findViewById(R.id.iv_play);
        MediaItem item = items.get(position);
        if (item.type == 0) {
            image.setImageResource(android.R.drawable.ic_input_add);
            image.setScaleType(ImageView.ScaleType.CENTER);
            delete.setVisibility(View.GONE);
            play.setVisibility(View.GONE);
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onAdd();
                    }
                }
            });
        } else {
            image.setImageBitmap(item.bitmap);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setOnClickListener(null);
            image.setClickable(false);
            delete.setVisibility(View.VISIBLE);
            play.setVisibility(item.type == 2 ? View.VISIBLE : View.GONE);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onDelete(position);
                    }
                }
            });
        }
        return view;
    }
}
