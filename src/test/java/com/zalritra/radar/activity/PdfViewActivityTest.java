/*
 * Checks that sharing a PDF from the assets copies it into MyApplication.radarLogDir and offers it
 * in a send chooser through a FileProvider content URI. It also checks that a name absent from the
 * assets leaves no copy and starts no activity.
 */
package com.zalritra.radar.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.zalritra.radar.MyApplication;
import com.zalritra.radar.provider.FileProviderCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/** Sharing a manual shipped in the assets. */
@RunWith(RobolectricTestRunner.class)
public class PdfViewActivityTest {

    /**
     * Clears FileProviderCache so an entry from an earlier test cannot answer. It then opens the
     * screen with the name in the fileName extra and selects the menu item with id 4, which the
     * first test shows starts the share chooser.
     */
    PdfViewActivity open(String fileName) throws Exception {
        FileProviderCache.clear();
        Intent intent = new Intent().putExtra("fileName", fileName);
        PdfViewActivity activity = Robolectric.buildActivity(PdfViewActivity.class, intent).setup().get();
        activity.onOptionsItemSelected(new RoboMenuItem(4));
        return activity;
    }

    @Test
    public void sharesACopyOfTheAssetThroughTheFileProvider() throws Exception {
        PdfViewActivity activity = open("chanpin_shouce.pdf");
        File copy = new File(MyApplication.radarLogDir, "chanpin_shouce.pdf");
        try (InputStream in = activity.getAssets().open("chanpin_shouce.pdf")) {
            // The copy must match the asset byte for byte.
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an ACTION_SEND whose stream is a content URI under the app's
        // fileprovider authority, ending in the file name.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.zalritra.radar.fileprovider", uri.getAuthority());
        assertEquals("chanpin_shouce.pdf", uri.getLastPathSegment());
    }

    @Test
    public void aNameTheAssetsLackSharesNothing() throws Exception {
        PdfViewActivity activity = open("missing.pdf");
        // No chooser is started and no copy is left behind.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(new File(MyApplication.radarLogDir, "missing.pdf").exists());
    }
}
