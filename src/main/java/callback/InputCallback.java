package callback;

import com.zalritra.radar.view.KeyValueTextView2;

/**
 * The input dialog of a KeyValueTextView2 row: a confirmed input goes through
 * {@code showValue} (name table, listener); cancelling changes nothing.
 */
public class InputCallback implements InputDialogCallback {
    public final KeyValueTextView2 view;

    public InputCallback(KeyValueTextView2 view) {
        this.view = view;
    }

    @Override
    public void onInput(int resultCode, boolean flag, String input) {
        if (resultCode != CONFIRM || input == null) {
            return;
        }
        view.showValue(input);
    }
}
