package callback;

/**
 * The result of an input dialog: {@code resultCode} 0 when confirmed with the input,
 * -1 ({@code BUTTON_POSITIVE}) cancelled, -2 ({@code BUTTON_NEGATIVE}) the "forgot" button;
 * {@code flag} the dialog's checkbox (keep password / numbers only).
 */
public interface InputDialogCallback {
    int CONFIRM = 0;

    void onInput(int resultCode, boolean flag, String input);
}
