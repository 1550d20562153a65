/*
 * Builds a white popup list of menu entries, a fixed width in dp and only as tall as its content.
 * A tap closes the popup first and then reports the entry's id, not its position, so callers
 * switch on ids whatever the order of the list.
 */
package dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.zalritra.radar.R;

import java.util.ArrayList;
import java.util.List;

import protocol.ByteUtils;

/**
 * The main screen's "more" menu: a popup list of {@link PopupItem}s (id and title). Tapping one
 * closes the popup and hands its id to {@link #listener}.
 */
public class MenuPopup extends PopupWindow {
    /**
     * Converted to pixels with dp2px when the popup is built.
     */
    public static final int WIDTH_DP = 160;

    /** Told which item was chosen. */
    public interface OnItemClickListener {
        void onItemClick(int id);
    }

    /** One entry: the id the listener gets and the text shown. */
    public static class PopupItem {
        public final int id;
        public final String title;

        public PopupItem(int id, String title) {
            this.id = id;
            this.title = title;
        }

        @Override
        public String toString() {
            return title;
        }
    }

    public final View contentView;
    public final ListView listView;
    public final List<PopupItem> items;
    public OnItemClickListener listener;

    public MenuPopup(Context context, List<PopupItem> items) {
        super(context);
        // The adapter shows this copy, so a position from a tap indexes the same list even if the
        // caller later changes its own.
        this.items = new ArrayList<>(items);
        contentView = LayoutInflater.from(context).inflate(R.layout.popup_menu, null);
        listView = contentView.findViewById(R.id.menuList);
        listView.setAdapter(new ArrayAdapter<>(context, R.layout.item_popup_menu, this.items));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The popup closes before the listener runs; with no listener set, a tap only
                // closes it.
                dismiss();
                if (listener != null) {
                    // The entry's id is looked up by the tapped position in the shown list.
                    listener.onItemClick(MenuPopup.this.items.get(position).id);
                }
            }
        });
        setContentView(contentView);
        setWidth(ByteUtils.dp2px(context, WIDTH_DP));
        setHeight(android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable and outside-touchable, with a background drawable set, so a tap outside the
        // popup or Back closes it.
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
    }
}
