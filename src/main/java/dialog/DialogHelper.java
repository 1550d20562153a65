package dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;

import callback.InputDialogCallback;

import com.zalritra.radar.R;

import protocol.ByteUtils;
import util.ToastUtil;

/**
 * The app's dialogs. {@link #dialog} is the last confirm, view, list or input dialog shown (callers
 * reach its buttons through it); the progress dialog is kept apart in {@link #progress}, so showing
 * or dismissing progress never touches {@link #dialog}. Calls from another thread are posted to the
 * main thread. A dialog for an activity that is finishing or destroyed is not shown.
 */
public class DialogHelper {

    /** Result codes an {@link InputDialogCallback} gets. */
    public static final int INPUT_OK = InputDialogCallback.CONFIRM;
    public static final int INPUT_CANCEL = DialogInterface.BUTTON_POSITIVE;
    public static final int INPUT_FORGOT = DialogInterface.BUTTON_NEGATIVE;

    /** Longest number a numeric password field takes, so it always fits an int. */
    public static final int MAX_NUMBER_LENGTH = 9;

    public static AlertDialog dialog;
    public static ProgressDialog progress;

    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * A message with one button per non-null listener: the positive "confirm" and the negative
     * "cancel" button. Without a negative button the dialog can also be closed with Back or a tap
     * outside; with one, the user has to choose.
     */
    public static void showConfirm(final Context context, final String title, final String message,
                                   final DialogInterface.OnClickListener confirmListener,
                                   final DialogInterface.OnClickListener cancelListener) {
        if (postIfNeeded(new Runnable() {
            @Override
            public void run() {
                showConfirm(context, title, message, confirmListener, cancelListener);
            }
        }) || !usable(context)) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(message);
        if (confirmListener != null) {
            builder.setPositiveButton(R.string.confirm, confirmListener);
        }
        if (cancelListener != null) {
            builder.setNegativeButton(R.string.cancle, cancelListener);
        }
        builder.setCancelable(cancelListener == null);
        dialog = builder.create();
        dialog.show();
    }

    /**
     * A progress spinner with the message; with a listener it has a "cancel" button calling it.
     * Replaces the progress dialog shown before. Back and taps outside do not close it.
     */
    public static void showProgress(final Context context, final String message,
                                    final DialogInterface.OnClickListener listener) {
        if (postIfNeeded(new Runnable() {
            @Override
            public void run() {
                showProgress(context, message, listener);
            }
        })) {
            return;
        }
        dismissProgress();
        if (!usable(context)) {
            return;
        }
        ProgressDialog p = new ProgressDialog(context);
        p.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        p.setMessage(message);
        p.setCancelable(false);
        p.setCanceledOnTouchOutside(false);
        if (listener != null) {
            p.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancle), listener);
        }
        progress = p;
        p.show();
    }

    /** Closes the progress dialog, if one is showing. */
    public static void dismissProgress() {
        if (postIfNeeded(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
            }
        })) {
            return;
        }
        ProgressDialog p = progress;
        progress = null;
        if (p != null && p.isShowing()) {
            try {
                p.dismiss();
            } catch (RuntimeException e) {
                // the window went away with its activity
            }
        }
    }

    /**
     * A view with a title. The positive "confirm" button is always there (a caller may take over
     * its click through {@code dialog.getButton(BUTTON_POSITIVE)}); the negative "cancel" button
     * when cancelListener is not null. Only the buttons close it.
     */
    public static void showViewDialog(final Context context, final String title, final View view,
                                      final DialogInterface.OnClickListener confirmListener,
                                      final DialogInterface.OnClickListener cancelListener) {
        if (postIfNeeded(new Runnable() {
            @Override
            public void run() {
                showViewDialog(context, title, view, confirmListener, cancelListener);
            }
        }) || !usable(context)) {
            return;
        }
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setView(view)
                .setPositiveButton(R.string.confirm, confirmListener);
        if (cancelListener != null) {
            builder.setNegativeButton(R.string.cancle, cancelListener);
        }
        builder.setCancelable(false);
        dialog = builder.create();
        dialog.show();
    }

    /** A list of the adapter's items; tapping one calls listener with its position and closes it. */
    public static void showListDialog(final Context context, final String title, final ListAdapter adapter,
                                      final DialogInterface.OnClickListener listener) {
        if (postIfNeeded(new Runnable() {
            @Override
            public void run() {
                showListDialog(context, title, adapter, listener);
            }
        }) || !usable(context)) {
            return;
        }
        dialog = new AlertDialog.Builder(context).setTitle(title).setAdapter(adapter, listener)
                .setNegativeButton(R.string.cancle, null).create();
        dialog.show();
    }

    /**
     * A text field prefilled with value (the value rows' dialog); "confirm" hands the text to the
     * callback with {@link #INPUT_OK}, "cancel" gives {@link #INPUT_CANCEL}.
     */
    public static void showInputDialog(Context context, String title, String value, InputDialogCallback callback) {
        buildInput(context, title, value, false, false, false, false, callback);
    }

    /**
     * A password field: with showRemember a "remember password" box (its state is the callback's
     * flag), with showForgot a "forgot password" button ({@link #INPUT_FORGOT}), with numberOnly a
     * hidden field of at most {@link #MAX_NUMBER_LENGTH} digits, otherwise hidden text.
     */
    public static void showInputDialog(Context context, String title, boolean showRemember, boolean showForgot,
                                       boolean numberOnly, InputDialogCallback callback) {
        buildInput(context, title, "", showRemember, showForgot, true, numberOnly, callback);
    }

    /**
     * "confirm" with an empty field keeps the dialog open with a toast, so callbacks always get
     * some text with {@link #INPUT_OK}.
     */
    static void buildInput(final Context context, final String title, final String value, final boolean showRemember,
                          final boolean showForgot, final boolean hidden, final boolean numberOnly,
                          final InputDialogCallback callback) {
        if (postIfNeeded(new Runnable() {
            @Override
            public void run() {
                buildInput(context, title, value, showRemember, showForgot, hidden, numberOnly, callback);
            }
        }) || !usable(context)) {
            return;
        }
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_input, null);
        final EditText editText = view.findViewById(R.id.input_text);
        final CheckBox remember = view.findViewById(R.id.input_remember);
        remember.setVisibility(showRemember ? View.VISIBLE : View.GONE);
        if (numberOnly) {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER
                    | (hidden ? InputType.TYPE_NUMBER_VARIATION_PASSWORD : 0));
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_NUMBER_LENGTH)});
        } else if (hidden) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        if (value != null) {
            editText.setText(value);
            editText.setSelection(editText.getText().length());
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setView(view)
                .setPositiveButton(R.string.confirm, null)
                .setNegativeButton(R.string.cancle, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        callback.onInput(INPUT_CANCEL, remember.isChecked(), editText.getText().toString());
                    }
                });
        if (showForgot) {
            builder.setNeutralButton(R.string.forget_pwd, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    callback.onInput(INPUT_FORGOT, remember.isChecked(), editText.getText().toString());
                }
            });
        }
        builder.setCancelable(false);
        final AlertDialog inputDialog = builder.create();
        dialog = inputDialog;
        inputDialog.show();
        inputDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = editText.getText().toString();
                if (TextUtils.isEmpty(text.trim())) {
                    ToastUtil.show(context.getString(R.string.please_input));
                    return;
                }
                inputDialog.dismiss();
                callback.onInput(INPUT_OK, remember.isChecked(), text);
            }
        });
    }

    /** True when the call was handed to the main thread (the caller then returns). */
    static boolean postIfNeeded(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return false;
        }
        mainHandler.post(r);
        return true;
    }

    static boolean usable(Context context) {
        return context != null && !(context instanceof Activity && ByteUtils.isActivityDestroyed((Activity) context));
    }
}
