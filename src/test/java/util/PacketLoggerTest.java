/*
 * Exercises PacketLogger and UpdateManager against a VendorServer started per test on a fresh
 * temporary data folder. The data folder is where the server stores what it receives and what it
 * serves. Asynchronous calls are awaited with StandIns.idleUntil, which runs the main looper for
 * up to 10 s. Results are then checked in the callbacks' fields, in files the server wrote, and in
 * its request list.
 */
package util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import callback.DownloadCallback;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.zhy.http.okhttp.callback.StringCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import standin.StandIns;
import standin.VendorServer;

/** The server client against the vendor server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PacketLoggerTest {
    /**
     * TemporaryFolder gives each test its own folder and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    VendorServer server;
    File data;

    /** What a StringCallback got, and whether on the main thread. */
    static class Result extends StringCallback {
        /**
         * Exactly one of body and error is expected to be set; post() waits until either is.
         */
        String body;
        Exception error;
        boolean onMain;

        @Override
        public void onError(Request request, Exception e) {
            error = e;
            // This records whether the callback ran on the main looper's thread.
            onMain = Looper.myLooper() == Looper.getMainLooper();
        }

        @Override
        public void onResponse(Object response) {
            body = (String) response;
            onMain = Looper.myLooper() == Looper.getMainLooper();
        }
    }

    @Before
    public void setUp() throws Exception {
        data = tmp.newFolder("data");
        // vendor starts the server on a free port and writes its URLs into "config", then reloads
        // PacketLogger, so every request in the test reaches this server.
        server = StandIns.vendor(data);
    }

    @After
    public void tearDown() {
        // Stopping the server after each test frees its port and thread before the next setUp
        // starts another.
        server.stop();
    }

    Result post(String path, JSONObject params) throws InterruptedException {
        Result r = new Result();
        PacketLogger.post(path, params, r);
        // If neither callback fires within 10 s, idleUntil returns false and the test fails here.
        assertTrue(StandIns.idleUntil(() -> r.body != null || r.error != null));
        return r;
    }

    @Test
    public void postDeliversTheJsonAnswerOnTheMainThread() throws Exception {
        JSONObject params = new JSONObject();
        params.put("cmd", "0002");
        params.put("data", "4954");
        Result r = post("/radar/packet", params);
        assertNull(r.error);
        assertTrue(r.onMain);
        JSONObject answer = JSON.parseObject(r.body);
        assertEquals(0, answer.getIntValue("code"));
        assertEquals(1, answer.getJSONObject("data").getIntValue("count"));
        // The server writes each packet as cmd, second field and data separated by spaces; the
        // second field, not sent, appears as "null".
        assertEquals("0002 null 4954", Files.readAllLines(new File(data, "radar/packets.txt").toPath()).get(0));
    }

    @Test
    public void refusedConnectionAndErrorStatusGoToOnError() throws Exception {
        Result missing = post("/no/such", new JSONObject());
        // An HTTP error status reaches onError, with the status code in the message.
        assertTrue(missing.error.getMessage().contains("404"));

        int port;
        // The socket binds a free local port and closes at once, so nothing listens there and
        // connecting is refused.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = s.getLocalPort();
        }
        // serverApi is overwritten directly, so only this test's later posts go to the closed
        // port.
        PacketLogger.serverApi = "http://127.0.0.1:" + port;
        Result refused = post("/radar/packet", new JSONObject());
        assertNull(refused.body);
        assertTrue(refused.onMain);
        // A refused connection also arrives on the main thread, as a ConnectException.
        assertTrue(String.valueOf(refused.error), refused.error instanceof ConnectException);
    }

    @Test
    public void uploadsPacketsLogsAndDownloadsReachTheStandIn() throws Exception {
        // The name contains a space; the server saves it as id, underscore, then the name with the
        // space turned into an underscore.
        File pic = tmp.newFile("a b.jpg");
        Files.write(pic.toPath(), new byte[]{1, 2, 3});
        // Each upload returns the next id, 1 then 2, so the second copy is stored as 2_a_b.jpg.
        for (int id = 1; id <= 2; id++) {
            Response response = PacketLogger.uploadFile(pic.getPath(), "1");
            JSONObject answer = JSON.parseObject(response.body().string());
            assertEquals(id, answer.getJSONObject("data").getIntValue("id"));
        }
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(data, "upload/2_a_b.jpg").toPath()));

        byte[] block = new byte[16];
        block[0] = (byte) 0xAB;
        // Sixteen bytes with 0xAB first are written as 32 hex digits into log_011A.txt.
        PacketLogger.uploadLog("011A", 1000, block);
        PacketLogger.logPacket("0002", "0100", "V1".getBytes());
        File log = new File(data, "radar/log_011A.txt");
        File packets = new File(data, "radar/packets.txt");
        // lines counts only complete lines, so this waits until each file has at least one line
        // ending.
        assertTrue(StandIns.idleUntil(() -> !StandIns.lines(log).isEmpty() && !StandIns.lines(packets).isEmpty()));
        assertEquals("AB000000000000000000000000000000", Files.readAllLines(log.toPath()).get(0));
        // The data "V1" appears as its bytes in hex, 56 31.
        assertEquals("0002 0100 5631", Files.readAllLines(packets.toPath()).get(0));

        new File(data, "file").mkdirs();
        Files.write(new File(data, "file/fw.bin").toPath(), "firmware".getBytes());
        File[] got = new File[1];
        int[] progress = {-1};
        // The download goes to soft/new.bin under the temporary root; onError throws so that a
        // failure cannot pass silently.
        PacketLogger.download("fw.bin", new DownloadCallback(tmp.getRoot() + "/soft", "new.bin") {
            @Override
            public void onProgress(int percent) {
                progress[0] = percent;
            }

            @Override
            public void onResponse(File file) {
                got[0] = file;
            }

            @Override
            public void onError(Exception e) {
                throw new AssertionError(e);
            }
        });
        assertTrue(StandIns.idleUntil(() -> got[0] != null));
        // The last progress report must be 100, once the whole file has arrived.
        assertEquals(100, progress[0]);
        assertEquals("firmware", new String(Files.readAllBytes(got[0].toPath()), StandardCharsets.UTF_8));
        List<String> requests = server.requests;
        // The server records each request as method and path, so the download must have fetched
        // /file/fw.bin.
        assertTrue(requests.toString(), requests.contains("GET /file/fw.bin"));
    }

    @Test
    public void updateManagerReportsTheNewestApkNameAndLength() throws Exception {
        new File(data, "file").mkdirs();
        // radar_25.apk must win over radar_9.apk, which sorts later as text, so the newest is
        // picked by version number.
        Files.write(new File(data, "file/radar_9.apk").toPath(), new byte[3]);
        Files.write(new File(data, "file/radar_25.apk").toPath(), new byte[5]);
        UpdateManager manager = new UpdateManager(null, PacketLogger.serverDown + "/Ajax/download.ashx?id=239");
        Object[] got = new Object[2];
        // The listener receives the chosen file's name and its length in bytes, here 5.
        manager.listener = (name, length) -> {
            got[0] = name;
            got[1] = length;
        };
        manager.start();
        assertTrue(StandIns.idleUntil(() -> got[0] != null));
        assertEquals("radar_25.apk", got[0]);
        assertEquals(5, got[1]);
        // versionCodeOf takes the number after the underscore: radar_25.apk gives 25.
        assertEquals(25, UpdateManager.versionCodeOf("radar_25.apk"));
    }
}
