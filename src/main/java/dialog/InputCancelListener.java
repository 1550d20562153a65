package dialog;

import android.content.DialogInterface;

import callback.InputDialogCallback;

/** "Cancel" of a view dialog holding one text field: {@link DialogHelper#INPUT_CANCEL} and no text. */
public class InputCancelListener implements DialogInterface.OnClickListener {
    public final InputDialogCallback callback;

    public InputCancelListener(InputDialogCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        callback.onInput(DialogHelper.INPUT_CANCEL, false, "");
    }
}
