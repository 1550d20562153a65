package dialog;

import android.content.DialogInterface;
import android.widget.EditText;

import callback.InputDialogCallback;

/** "Confirm" of a view dialog holding one text field: hands its text to the callback with {@link DialogHelper#INPUT_OK}. */
public class InputConfirmListener implements DialogInterface.OnClickListener {
    public final InputDialogCallback callback;
    public final EditText editText;

    public InputConfirmListener(InputDialogCallback callback, EditText editText) {
        this.callback = callback;
        this.editText = editText;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        callback.onInput(DialogHelper.INPUT_OK, false, editText.getText().toString());
    }
}
