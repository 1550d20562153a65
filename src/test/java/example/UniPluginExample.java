package example;

import com.alibaba.fastjson.JSON;
import com.zalritra.lib.uni.file.MzbFile;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Method;

/**
 * The README's start command for the plug-in: does the uni-app host's part. It creates MzbFile on
 * the app's context, calls its methods by name with JSON arguments as the bridge would, and prints
 * each answer. Run: mvn -q test -Dtest=UniPluginExample
 */
@RunWith(RobolectricTestRunner.class)
public class UniPluginExample {

    @Test
    public void run() throws Exception {
        MzbFile module = new MzbFile();
        module.mUniSDKInstance = new UniSDKInstance(RuntimeEnvironment.getApplication());
        String root = RuntimeEnvironment.getApplication().getExternalFilesDir(null).getPath();
        ShadowEnvironment.addExternalDir(root); // the device's shared storage
        String file = root + File.separator + "demo" + File.separator + "hello.txt";
        bridge(module, "getRootPath", "{}");
        bridge(module, "checkPermission", "{}");
        bridge(module, "writeFileSync", "{\"path\":\"" + file + "\",\"content\":\"hello \",\"append\":false}");
        bridge(module, "writeFileAsync", "{\"path\":\"" + file + "\",\"content\":\"radar\",\"append\":true}");
        bridge(module, "readFile", "{\"path\":\"" + file + "\"}");
        bridge(module, "listFile", "{\"fileType\":\"txt\"}");
        bridge(module, "zipFile", "{\"srcPath\":\"" + root + "/demo\",\"desPath\":\"" + root + "/demo.zip\",\"cover\":true}");
        bridge(module, "listFile", "{\"fileType\":\"zip\",\"minSize\":1}");
        bridge(module, "deleteFile", "{\"path\":\"" + root + "/demo\"}");
        bridge(module, "readFile", "{}");
    }

    /** Finds the @UniJSMethod by name and hands it the JSON argument, as the uni-app bridge does. */
    private static void bridge(Object module, String name, String json) throws Exception {
        for (Method method : module.getClass().getMethods()) {
            if (!method.getName().equals(name) || !method.isAnnotationPresent(UniJSMethod.class)) continue;
            Object argument = JSON.parseObject(json);
            if (method.getParameterCount() == 1) {
                System.out.println(name + " " + json + "\n  -> " + method.invoke(module, argument));
            } else {
                UniJSCallback callback = data -> System.out.println(name + " " + json + "\n  -> " + data);
                method.invoke(module, argument, callback);
            }
            return;
        }
        throw new NoSuchMethodException(name);
    }
}
