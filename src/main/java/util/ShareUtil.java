/*
 * Builds ACTION_SEND intents for plain text or for a file and starts them through the system
 * chooser. shareFile turns the file into a content URI from MyFileProvider under AUTHORITY, picks
 * a MIME type from the file extension and grants read access. start wraps any intent in the
 * chooser and adds the new-task flag when the context is not an Activity.
 */
package util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zalritra.radar.provider.MyFileProvider;

import java.io.File;

/**
 * Shares text, or a file handed over through MyFileProvider, with the system chooser.
 */
public class ShareUtil {
    /** MyFileProvider's authority, as the manifest declares it. */
    public static final String AUTHORITY = "com.zalritra.radar.fileprovider";

    public static void shareText(Context context, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        start(context, intent);
    }

    /** Shares the file at {@code path}; a missing file is only logged. */
    public static void shareFile(Context context, String path) {
        File file = new File(path);
        // isFile is false both for a path that does not exist and for a directory, so neither one
        // reaches the provider.
        if (!file.isFile()) {
            Logger.error("nothing to share: " + path);
            return;
        }
        Uri uri = MyFileProvider.getUriForFile(context, AUTHORITY, file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType(file.getName()));
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        start(context, intent);
    }

    private static String mimeType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".pdf")) {
            return "application/pdf";
        }
        if (n.endsWith(".txt") || n.endsWith(".log")) {
            return "text/plain";
        }
        return "*/*";
    }

    private static void start(Context context, Intent intent) {
        Intent chooser = Intent.createChooser(intent, null);
        // The grant is also set on the chooser, because the chooser is the intent that is actually
        // started.
        chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (!(context instanceof android.app.Activity)) {
            // Starting an activity from a context that is not an Activity, such as the
            // application, needs FLAG_ACTIVITY_NEW_TASK.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }
}
