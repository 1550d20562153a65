/*
 * On each resume, resolves the launching intent's data uri to a local file with uriToFileApiQ and
 * checks that the file exists. File uris map straight to their path. Content uris are copied only
 * when their display name ends in ".bin", into the "soft" folder of the app's external files
 * directory.
 */
package com.zalritra.app;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import io.dcloud.PandoraEntry;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SplashActivity extends PandoraEntry {

    /**
     * Does nothing when the intent has no data uri; otherwise each call may copy the content again
     * over the stored copy.
     */
    private void parseIntent(Intent intent) {
        Uri data = intent.getData();
        if (data != null) {
            File file = uriToFileApiQ(data, this);
            if (file != null && file.exists()) {
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs in onResume, so the same intent uri is resolved again every time the activity
        // returns to the foreground.
        Intent intent = getIntent();
        if (intent != null) {
            parseIntent(intent);
        }
    }

    /**
     * Resolves a file or content uri to a local file; content uris naming a ".bin" file
     * are copied into the app's external "soft" directory.
     */
    public File uriToFileApiQ(Uri uri, Context context) {
        if (null == uri) return null;
        String scheme = uri.getScheme();
        String filePath = null;
        // A file uri is returned as-is, without checking that the path exists or has a ".bin"
        // name.
        if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            filePath = uri.getPath();
            return new File(filePath);
        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            try {
                ContentResolver cr = context.getContentResolver();
                // The projection holds one column, so index 0 below is the display name; no cursor
                // ends the call with null.
                Cursor cursor = cr.query(uri, new String[]{MediaStore.Images.ImageColumns.DISPLAY_NAME}, null, null, null);
                String fileName;
                if (cursor != null) {
                    // An empty cursor gives a null name, and the cursor is closed before any later
                    // return.
                    fileName = cursor.moveToFirst() ? cursor.getString(0) : null;
                    cursor.close();
                } else {
                    return null;
                }
                // The suffix check is case-sensitive: "update.bin" is copied, while "update.BIN"
                // returns null.
                if (fileName == null || !fileName.endsWith(".bin")) {
                    return null;
                }
                File file1 = getExternalFilesDir(null);
                File file = new File(file1, "soft");
                if (!file.exists()) {
                    file.mkdirs();
                }
                File saveFile = new File(file, fileName);
                // The name comes from the provider, so its resolved path must stay inside "soft".
                // A name like "../x.bin" is refused, and the trailing separator keeps a sibling
                // folder such as "softx" from matching the prefix.
                if (!saveFile.getCanonicalPath().startsWith(file.getCanonicalPath() + File.separator)) {
                    return null;
                }

                // closed on every way out, a failed copy included
                try (InputStream inputStream = cr.openInputStream(uri);
                     BufferedInputStream bis = new BufferedInputStream(inputStream);
                     BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(saveFile))) {
                    // Copies in 1 KB chunks; FileOutputStream first truncates an existing file of
                    // the same name.
                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = bis.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                }
                return saveFile;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
