/*
 * Checks that WebViewActivity, started through startWithUrl, loads the privacy page URL and shows
 * the given title, and that a VendorServer reading files from a temporary folder really serves
 * that page.
 */
package com.zalritra.radar.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.zalritra.radar.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.StandIns;
import standin.VendorServer;
import util.PacketLogger;

/** The privacy page from the vendor server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void privacyPageLoadsFromServerDownWithTitle() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File data = tmp.newFolder("data");
        String page = "<html><body>privacy</body></html>";
        // Laid out like the server's file tree, so the file is served under /ziliao/doc/ relative
        // to the data folder.
        File doc = new File(data, "ziliao/doc/" + app.getString(R.string.radar_yinsi_fileName) + ".html");
        doc.getParentFile().mkdirs();
        Files.write(doc.toPath(), page.getBytes(StandardCharsets.UTF_8));
        VendorServer server = StandIns.vendor(data);
        try {
            // as WelcomeActivity and AboutActivity build it
            String url = PacketLogger.serverDown + "/ziliao/doc/" + app.getString(R.string.radar_yinsi_fileName) + ".html";
            String title = app.getString(R.string.app_book);
            // startWithUrl only fires an intent from the given activity; the recorded intent is
            // then used to build the WebViewActivity itself.
            WebViewActivity.startWithUrl(Robolectric.buildActivity(android.app.Activity.class).setup().get(), url, title);
            Intent started = shadowOf(app).getNextStartedActivity();
            WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, started).setup().get();

            assertEquals(url, shadowOf(activity.webView).getLastLoadedUrl());
            assertEquals(title, activity.getTitle().toString());
            // Holds only if StandIns.vendor made PacketLogger.serverDown equal the server's base
            // URL and the resource name is radar_yinsi.
            assertEquals(server.baseUrl() + "/ziliao/doc/radar_yinsi.html", url);
            // Robolectric's WebView just records the URL, so the page is fetched directly with the
            // app's HTTP client to show the server returns it.
            Response response = PacketLogger.client.newCall(new Request.Builder().url(url).build()).execute();
            assertEquals(200, response.code());
            assertEquals(page, response.body().string());
        } finally {
            // Stopped in finally so a failed assertion doesn't leave the server running into later
            // tests.
            server.stop();
        }
    }
}
