package callback;

import com.zalritra.radar.view.KeyValueTextView;
import com.zalritra.radar.view.KeyValueTextView3;

/**
 * The input dialog of a KeyValueTextView or KeyValueTextView3 row: a confirmed input is shown in
 * the row and reported to its ValueListener; cancelling changes nothing.
 */
public class InputListener implements InputDialogCallback {
    public final KeyValueTextView view;
    public final KeyValueTextView3 view3;

    public InputListener(KeyValueTextView view) {
        this.view = view;
        this.view3 = null;
    }

    public InputListener(KeyValueTextView3 view) {
        this.view = null;
        this.view3 = view;
    }

    @Override
    public void onInput(int resultCode, boolean flag, String input) {
        if (resultCode != CONFIRM || input == null) {
            return;
        }
        if (view != null) {
            view.valueView.setText(input);
            if (view.valueListener != null) {
                view.valueListener.onValueChanged(input);
            }
        } else if (view3 != null) {
            view3.valueView.setText(input);
            if (view3.valueListener != null) {
                view3.valueListener.onValueChanged(input);
            }
        }
    }
}
