/*
 * The example: reads a calls file as the web layer would send them to the TapSDK plugin and prints
 * one line for each call's outcome, each event as it comes and the Android log. Run it with
 * mvn test -Dtest=RunExample -Dcalls=example/calls.json (see README); it is not one of the tests.
 */
package game.hzfestudio.nodesescape.example;

import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import game.hzfestudio.nodesescape.plugins.TapSDKPlugin;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RunExample {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        String path = System.getProperty("calls", "example/calls.json");
        JSONObject file = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        JSONObject config = file.optJSONObject("config");
        ExampleHost host = new ExampleHost(TapSDKPlugin.class, config != null ? config : new JSONObject(),
                (eventName, data) -> System.out.println("EVENT " + eventName + " " + data));

        JSONArray calls = file.getJSONArray("calls");
        for (int i = 0; i < calls.length(); i++) {
            JSONObject entry = calls.getJSONObject(i);
            JSONObject data = entry.optJSONObject("data");
            PluginCall call = host.call(entry.getString("method"), new JSObject(data != null ? data.toString() : "{}"));
            System.out.println(describe(host.getPluginName(), call));
            // What the call posted after settling, such as an event, runs before the next call.
            shadowOf(Looper.getMainLooper()).idle();
        }
        host.destroy();
    }

    private static String describe(String pluginName, PluginCall call) {
        String name = "CALL " + pluginName + "." + call.getMethodName();
        if (call.getResult() != null) {
            return name + " resolved " + call.getResult();
        }
        if (call.getErrorMessage() != null) {
            return name + " rejected message=" + call.getErrorMessage() + " code=" + call.getErrorCode()
                    + " data=" + call.getErrorData();
        }
        return name + " left unanswered";
    }
}
