/*
 * Puts the tapped preset command into DebugActivity's send box and closes the popup that listed
 * the commands.
 */
package listener;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListPopupWindow;

import com.zalritra.radar.activity.DebugActivity;

/** DebugActivity's preset-command popup: the chosen command goes into the input, the popup closes. */
public class ListItemClickListener implements AdapterView.OnItemClickListener {
    public final DebugActivity activity;
    public final String[] commands;
    public final ListPopupWindow popup;

    public ListItemClickListener(DebugActivity activity, String[] commands, ListPopupWindow popup) {
        this.activity = activity;
        this.commands = commands;
        this.popup = popup;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The bounds check stops a position outside commands from throwing; the popup still closes
        // in that case.
        if (position >= 0 && position < commands.length) {
            activity.sendText.setText(commands[position]);
            // Puts the caret after the inserted command so typing goes on at its end.
            activity.sendText.setSelection(commands[position].length());
        }
        popup.dismiss();
    }
}
