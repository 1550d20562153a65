/*
 * Drives MzbFile under Robolectric the way the uni-app bridge does: a test writes JSON argument
 * text, call() finds the @UniJSMethod with that name by reflection, invokes it, and returns either
 * the JSONObject it returns or the single answer its callback received. setUp gives each test a
 * new module bound to a new Activity, and that Activity's external files directory serves as the
 * root under which write() places fixture files. Answers are checked by their ok flag and msg
 * text, and by fields under data. The one test that starts a local HttpServer keeps it in a field,
 * so tearDown can stop it even after a failed assertion.
 */
package com.zalritra.lib.uni.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.provider.Settings;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;
import com.zalritra.lib.uni.utils.PermissionUtils;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import static org.robolectric.Shadows.shadowOf;

/** MzbFile's methods called by name with JSON arguments, as the uni-app bridge calls them. */
@RunWith(RobolectricTestRunner.class)
public class MzbFileTest {
    private Activity activity;
    private MzbFile module;
    /**
     * External files directory of the test Activity; every fixture file and expected path in these
     * tests is built under it.
     */
    private File root;
    /**
     * Set only by downloadsFromServer; in the other tests it stays null, which tearDown checks
     * before stopping it.
     */
    private HttpServer server;

    @Before
    public void setUp() {
        // setup() takes the Activity through create, start and resume, so the module is called
        // against a resumed Activity.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        module = new MzbFile();
        // Binds the module to this Activity by setting its SDK instance directly; the permission
        // test reads started activities from this same Activity's shadow.
        module.mUniSDKInstance = new UniSDKInstance(activity);
        root = activity.getExternalFilesDir(null);
    }

    @After
    public void tearDown() {
        // Zero delay frees the port at once; runs after every test, failing ones included.
        if (server != null) server.stop(0);
    }

    /** Calls a @UniJSMethod by name; an asynchronous one gets a callback whose answers are returned. */
    private JSONObject call(String name, String json) throws Exception {
        // getMethods lists public methods, inherited ones included; both the name and the
        // @UniJSMethod annotation must match, so an unannotated public method of the same name is
        // skipped.
        for (Method m : MzbFile.class.getMethods()) {
            if (!m.getName().equals(name) || m.getAnnotation(UniJSMethod.class) == null) continue;
            JSONObject params = JSON.parseObject(json);
            // A one-parameter method counts as synchronous and its return value is the answer; any
            // other match is invoked as (params, callback).
            if (m.getParameterCount() == 1) return (JSONObject) m.invoke(module, params);
            List<Object> answers = new ArrayList<>();
            m.invoke(module, params, (UniJSCallback) answers::add);
            // The callback must fire exactly once before invoke returns, so an answer that comes
            // later or twice fails here rather than being lost.
            assertEquals(1, answers.size());
            return (JSONObject) answers.get(0);
        }
        // Reached when no annotated method has that name, for example after a typo in a test.
        throw new NoSuchMethodException(name);
    }

    /**
     * A one-key object; its toJSONString() lets fastjson quote and escape file paths instead of
     * building the JSON by hand.
     */
    private static JSONObject param(String key, Object value) {
        JSONObject json = new JSONObject();
        json.put(key, value);
        return json;
    }

    private static void assertAnswer(JSONObject answer, boolean ok, String msg) {
        // getBooleanValue reads a missing ok as false, so an answer without that key counts as a
        // failure.
        assertEquals(ok, answer.getBooleanValue("ok"));
        assertEquals(msg, answer.getString("msg"));
    }

    private File write(String name, String content) throws Exception {
        File file = new File(root, name);
        // Creates missing parent folders first, so nested names such as dir/sub/b.txt work; the
        // UTF-8 content replaces any earlier file of that name.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private void allFilesAccess(int mode) {
        // Registers root as external storage and sets the app-op for managing all external storage
        // to the given mode for this app's uid and package; the permission test switches these
        // between denied and allowed.
        ShadowEnvironment.addExternalDir(root.getPath());
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                activity.getApplicationInfo().uid, activity.getPackageName(), mode);
    }

    @Test
    public void permissionsFollowAllFilesAccess() throws Exception {
        // Denied first: checkPermission must say no, and requestPermission must open the
        // all-files-access settings page instead of answering.
        allFilesAccess(AppOpsManager.MODE_ERRORED);
        assertFalse(call("checkPermission", "{}").getBooleanValue("ok"));
        List<Object> answers = new ArrayList<>();
        module.requestPermission(new JSONObject(), answers::add);
        Intent asked = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, asked.getAction());
        // No answer yet, because the callback is held while the settings page is open.
        assertTrue(answers.isEmpty());
        // Granting the op and then delivering onActivityResult with
        // PermissionUtils.REQUEST_SYS_FILE releases the held callback with success.
        allFilesAccess(AppOpsManager.MODE_ALLOWED);
        module.onActivityResult(PermissionUtils.REQUEST_SYS_FILE, Activity.RESULT_OK, null);
        assertAnswer((JSONObject) answers.get(0), true, "success");
        assertTrue(call("checkPermission", "{}").getBooleanValue("ok"));
        // Once access is granted, a second request answers at once.
        answers.clear();
        module.requestPermission(new JSONObject(), answers::add);
        assertAnswer((JSONObject) answers.get(0), true, "success");
    }

    @Test
    public void deletesFileAndFolderTree() throws Exception {
        File single = write("a.txt", "x");
        // Two getParentFile steps up from dir/sub/b.txt give dir, so the second delete removes a
        // folder that still holds a subfolder and a file.
        File tree = write("dir/sub/b.txt", "y").getParentFile().getParentFile();
        assertAnswer(call("deleteFile", param("path", single.getPath()).toJSONString()), true, "file delete success");
        assertAnswer(call("deleteFile", param("path", tree.getPath()).toJSONString()), true, "file delete success");
        assertFalse(single.exists() || tree.exists());
        // Deleting something already gone still answers ok=true, with a different message.
        assertAnswer(call("deleteFile", param("path", tree.getPath()).toJSONString()), true, "file no exist");
        assertAnswer(call("deleteFile", "{}"), false, "path can not be null");
    }

    @Test
    public void downloadsFromServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/fw.bin", exchange -> {
            byte[] body = "firmware".getBytes(StandardCharsets.UTF_8);
            // The exact length is sent, so the client receives a complete eight-byte body.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/fw.bin";
        JSONObject answer = call("downFile", "{\"url\":\"" + url + "\",\"fileName\":\"fw.bin\"}");
        assertAnswer(answer, true, "success");
        // The saved location is read from data.path in the answer, so the test makes no assumption
        // about where the module stores downloads.
        File saved = new File(answer.getJSONObject("data").getString("path"));
        assertEquals("firmware", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        // md5 is compared with a fixed lowercase hex digest of the served body.
        assertEquals("74b5b5e9570efc5c0553bb327cd41940", answer.getJSONObject("data").getString("md5"));
        assertAnswer(call("downFile", "{\"url\":\"" + url + "\"}"), false, "fileName can not be null");
        assertAnswer(call("downFile", "{\"fileName\":\"x\"}"), false, "url can not be null");
        // Replacing fw yields /none.bin, which has no context on the server, so the request fails
        // and the module gives its general download error.
        assertAnswer(call("downFile", "{\"url\":\"" + url.replace("fw", "none") + "\",\"fileName\":\"x\"}"), false, "down file exception");
    }

    @Test
    public void rootPathAndListing() throws Exception {
        // getRootPath answers with the same directory the fixtures are written under.
        assertEquals(root.getAbsolutePath(), call("getRootPath", "{}").getJSONObject("data").getString("path"));
        File small = write("soft/small.bin", "12");
        write("soft/deep/big.bin", "1234567890");
        write("soft/other.txt", "12345");
        // With filePath set, listFile lists that one file, and the first entry carries the file's
        // own name.
        JSONObject byPath = call("listFile", param("filePath", small.getPath()).toJSONString());
        assertEquals("small.bin", byPath.getJSONObject("data").getJSONArray("list").getJSONObject(0).getString("name"));
        // Of the two .bin files, only the 10-byte big.bin falls between 3 and 20, since small.bin
        // has 2 bytes; upper-case BIN still matches, and big.bin sits in deep/, so the search goes
        // into subfolders.
        JSONObject byType = call("listFile", "{\"fileType\":\"BIN\",\"minSize\":3,\"maxSize\":20}");
        assertEquals(1, byType.getJSONObject("data").getJSONArray("list").size());
        assertEquals(10, byType.getJSONObject("data").getJSONArray("list").getJSONObject(0).getIntValue("size"));
        // Without size limits both .bin files are found and other.txt is left out.
        assertEquals(2, call("listFile", "{\"fileType\":\"bin\"}").getJSONObject("data").getJSONArray("list").size());
        // When filePath is absent, fileType is required.
        assertAnswer(call("listFile", "{}"), false, "fileType can not be null");
        assertAnswer(call("listFile", param("filePath", root + "/none").toJSONString()), false, "file no exist");
    }

    @Test
    public void readsBase64AndMd5() throws Exception {
        File file = write("r.txt", "hello");
        JSONObject data = call("readFile", param("path", file.getPath()).toJSONString()).getJSONObject("data");
        // base64Content is the Base64 of the five bytes of hello, and md5 is the lowercase hex
        // digest of the same bytes.
        assertEquals("aGVsbG8=", data.getString("base64Content"));
        assertEquals("5d41402abc4b2a76b9719d911017c592", data.getString("md5"));
        assertAnswer(call("readFile", "{}"), false, "path can not be null");
        assertAnswer(call("readFile", param("path", root + "/none").toJSONString()), false, "file no exist");
    }

    @Test
    public void writesSyncAndAsyncAppendingOrOverwriting() throws Exception {
        String path = new File(root, "w/log.txt").getPath();
        // Both methods must follow the same argument rules and have the same effect on the file;
        // the second pass begins by overwriting the abcd the first pass left.
        for (String method : new String[]{"writeFileSync", "writeFileAsync"}) {
            // append false truncates and append true adds to the end, so ab followed by cd leaves
            // abcd.
            assertAnswer(call(method, "{\"path\":\"" + path + "\",\"content\":\"ab\",\"append\":false}"), true, "success");
            assertAnswer(call(method, "{\"path\":\"" + path + "\",\"content\":\"cd\",\"append\":true}"), true, "success");
            assertEquals("abcd", new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
            // append has no default: leaving it out is refused even when path and content are
            // present.
            assertAnswer(call(method, "{\"path\":\"" + path + "\",\"content\":\"x\"}"), false, "append can not be null");
            assertAnswer(call(method, "{\"path\":\"" + path + "\",\"append\":true}"), false, "content can not be null");
            assertAnswer(call(method, "{\"content\":\"x\",\"append\":true}"), false, "path can not be null");
        }
    }

    @Test
    public void zipsWithAndWithoutCover() throws Exception {
        // src is the in folder, which holds a.txt and sub/b.txt.
        File src = write("z/in/a.txt", "a").getParentFile();
        write("z/in/sub/b.txt", "b");
        String dest = new File(root, "z/out/in.zip").getPath();
        // The object is left unclosed so each call can end it with or without the cover flag.
        String args = "{\"srcPath\":\"" + src + "\",\"desPath\":\"" + dest + "\"";
        assertAnswer(call("zipFile", args + "}"), true, "zip success");
        try (ZipFile zip = new ZipFile(dest)) {
            // The entry name starts with the source folder's own name, in, followed by its
            // relative path.
            assertNotNull(zip.getEntry("in/sub/b.txt"));
        }
        // An existing destination is refused unless cover is true, in which case it is
        // overwritten.
        assertAnswer(call("zipFile", args + "}"), false, "des path has exist");
        assertAnswer(call("zipFile", args + ",\"cover\":true}"), true, "zip success");
        assertAnswer(call("zipFile", "{\"desPath\":\"" + dest + "\"}"), false, "srcPath can not be null");
        assertAnswer(call("zipFile", "{\"srcPath\":\"" + src + "\"}"), false, "desPath can not be null");
        // A source path that does not exist is refused before anything is written.
        assertAnswer(call("zipFile", "{\"srcPath\":\"" + root + "/none\",\"desPath\":\"" + dest + "\"}"), false, "src file no exist");
    }
}
