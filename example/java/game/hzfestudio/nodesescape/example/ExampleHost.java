/*
 * Plays Capacitor's part for a plugin under Robolectric: creates the plugin, hands it an activity
 * and its config, invokes its @PluginMethod methods as the web layer's calls arrive, runs the main
 * looper until each call is settled, and tears the plugin down as Capacitor does when the activity
 * goes. RunExample drives it from a calls file; the tests drive it call by call.
 */
package game.hzfestudio.nodesescape.example;

import android.app.Activity;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginConfig;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.lang.reflect.Method;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

public class ExampleHost {
    /** Each wait step advances Robolectric's clock this far and pauses briefly for worker threads. */
    private static final Duration STEP = Duration.ofMillis(100);
    private static final long STEP_PAUSE_MS = 10L;
    /** Bounds a wait at 150 s of the main looper's clock and at least 15 s of real time. */
    private static final int MAX_STEPS = 1500;

    private final String pluginName;
    private final Plugin plugin;

    public ExampleHost(Class<? extends Plugin> pluginClass, JSONObject config, Plugin.EventListener events)
            throws ReflectiveOperationException {
        CapacitorPlugin annotation = pluginClass.getAnnotation(CapacitorPlugin.class);
        if (annotation == null) {
            throw new IllegalArgumentException(pluginClass.getName() + " has no @CapacitorPlugin");
        }
        pluginName = annotation.name();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin = pluginClass.getDeclaredConstructor().newInstance();
        plugin.attach(activity, new PluginConfig(config), events);
    }

    public String getPluginName() {
        return pluginName;
    }

    /** Invokes the plugin method of that name with the call's data, without waiting. */
    public PluginCall send(String methodName, JSObject data) throws ReflectiveOperationException {
        for (Method method : plugin.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.isAnnotationPresent(PluginMethod.class)) {
                PluginCall call = new PluginCall(methodName, data);
                method.invoke(plugin, call);
                return call;
            }
        }
        throw new NoSuchMethodException(pluginName + "." + methodName + " is not a @PluginMethod");
    }

    /** Runs the main looper until the call is resolved or rejected, or the bound is reached. */
    public PluginCall await(PluginCall call) throws InterruptedException {
        for (int step = 0; step < MAX_STEPS && !isSettled(call); step++) {
            shadowOf(Looper.getMainLooper()).idleFor(STEP);
            Thread.sleep(STEP_PAUSE_MS);
        }
        return call;
    }

    public PluginCall call(String methodName, JSObject data) throws ReflectiveOperationException, InterruptedException {
        return await(send(methodName, data));
    }

    private static boolean isSettled(PluginCall call) {
        return call.getResult() != null || call.getErrorMessage() != null;
    }

    /** Tells the plugin its activity is going, as Capacitor's bridge does. */
    public void destroy() throws ReflectiveOperationException {
        Method handleOnDestroy = Plugin.class.getDeclaredMethod("handleOnDestroy");
        handleOnDestroy.setAccessible(true);
        handleOnDestroy.invoke(plugin);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
