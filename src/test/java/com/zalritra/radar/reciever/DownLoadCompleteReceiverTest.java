/*
 * Feeds DownLoadCompleteReceiver a completion broadcast with a chosen download id and checks what
 * follows. The Downloads shadow replaces DownloadManager.query so it reports one successful
 * download at the APK written in setUp. For the id the receiver waits on, it stores the APK's
 * folder under downDir and starts the installer with a FileProvider URI; for any other id nothing
 * is stored or started.
 */
package com.zalritra.radar.reciever;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;

import com.zalritra.radar.MyApplication;
import com.zalritra.radar.provider.FileProviderCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.nio.file.Files;

import util.DateUtil;

/** The finished APK download goes to the installer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DownLoadCompleteReceiverTest.Downloads.class)
public class DownLoadCompleteReceiverTest {

    /** The platform's download list: one finished download (Robolectric's own lacks the file name). */
    @Implements(DownloadManager.class)
    public static class Downloads {
        /**
         * The file the cursor reports, set in setUp before any query.
         */
        static String path;

        @Implementation
        protected Cursor query(DownloadManager.Query query) {
            // One row with status successful, returned whatever the query asks for.
            MatrixCursor cursor = new MatrixCursor(new String[]{
                    DownloadManager.COLUMN_LOCAL_FILENAME, DownloadManager.COLUMN_STATUS});
            cursor.addRow(new Object[]{path, DownloadManager.STATUS_SUCCESSFUL});
            return cursor;
        }
    }

    Application app;
    File apk;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        apk = new File(MyApplication.softDir, "radar_25.apk");
        Files.write(apk.toPath(), new byte[]{'P', 'K'});
        Downloads.path = apk.getPath();
        // The id the receiver treats as its own download: finish(7) matches it and finish(8) does
        // not.
        DownLoadCompleteReceiver.downloadId = 7;
        // FileProvider caches its folder roots statically while each test gets other folders, so
        // the cache is cleared before a URI is built.
        FileProviderCache.clear();
    }

    void finish(long id) {
        new DownLoadCompleteReceiver().onReceive(app,
                new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    }

    @Test
    public void currentDownloadStoresItsFolderAndStartsTheInstaller() {
        finish(7);
        assertEquals(apk.getParent(), DateUtil.getString("downDir"));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The URI comes from the app's FileProvider authority and ends in the APK's file name.
        assertEquals("com.zalritra.radar.fileprovider", install.getData().getAuthority());
        assertEquals("radar_25.apk", install.getData().getLastPathSegment());
    }

    @Test
    public void anotherDownloadIsIgnored() {
        finish(8);
        // A key never stored reads back as an empty string.
        assertEquals("", DateUtil.getString("downDir"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
