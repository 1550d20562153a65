/*
 * Opens SplashActivity through an ACTION_VIEW intent on a content uri served by SharingProvider,
 * with the uri's bytes registered on the shadow content resolver. It then checks the copy that the
 * activity leaves in the soft folder under its external files folder. The test also calls
 * uriToFileApiQ directly, once on a content uri with no stream registered and once on a file uri.
 */
package com.zalritra.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.robolectric.Shadows.shadowOf;

/** SplashActivity opened with a file to view, as another app hands it one. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /** Another app's provider: it names each file by the uri's last segment. */
    public static class SharingProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{uri.getLastPathSegment()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private SplashActivity open(Uri uri) {
        // setup runs the activity's create, start and resume, so whatever the activity does with
        // the intent's data is finished when get returns.
        return Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_VIEW, uri)).setup().get();
    }

    @Test
    public void copiesSharedFirmwareIntoSoftFolder() throws Exception {
        Robolectric.setupContentProvider(SharingProvider.class, "other.app");
        Uri uri = Uri.parse("content://other.app/files/radar_v2.bin");
        byte[] firmware = "radar firmware".getBytes(StandardCharsets.UTF_8);
        // The resolver hands back these bytes when the activity opens this uri.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(firmware));

        SplashActivity activity = open(uri);
        File copied = new File(activity.getExternalFilesDir(null), "soft/radar_v2.bin");
        assertArrayEquals(firmware, Files.readAllBytes(copied.toPath()));

        // No stream is registered for notes.txt: the call returns null and nothing is written into
        // soft.
        assertNull(activity.uriToFileApiQ(Uri.parse("content://other.app/files/notes.txt"), activity));
        assertFalse(new File(activity.getExternalFilesDir(null), "soft/notes.txt").exists());
        // A file uri pointing at the copy gives back that same File.
        assertEquals(copied, activity.uriToFileApiQ(Uri.fromFile(copied), activity));
    }
}
