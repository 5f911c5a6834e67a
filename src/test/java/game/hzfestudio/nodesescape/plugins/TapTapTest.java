/*
 * Tests TapSDKPlugin's TapTap login, achievement and anti-addiction methods against the TapTapSdk
 * stubs, which keep one state for each Robolectric application, so each test starts uninitialized.
 * The host's listener collects complianceResult events in the order they arrive. runPosted drains
 * work that a call posts after it settles, such as the event that exit or logout sends.
 */
package game.hzfestudio.nodesescape.plugins;

import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.taptap.sdk.core.TapTapSdk;

import game.hzfestudio.nodesescape.example.ExampleHost;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TapTapTest {
    /**
     * Index 0 is the first compliance event, and the last test counts on this order.
     */
    private final List<JSObject> complianceEvents = new ArrayList<>();
    private ExampleHost host;

    @Before
    public void setUp() throws Exception {
        host = new ExampleHost(TapSDKPlugin.class, new JSONObject(), (name, data) -> {
            if (name.equals("complianceResult")) {
                complianceEvents.add(data);
            }
        });
    }

    private PluginCall call(String method, String json) throws Exception {
        return host.call(method, new JSObject(json));
    }

    private void initialize() throws Exception {
        assertTrue(call("initialize", "{clientId: 'id', clientToken: 'token'}").getResult().getBoolean("success"));
    }

    /**
     * ExampleHost.await stops as soon as a call settles, so anything posted after that runs only
     * when the looper is idled here.
     */
    private void runPosted() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initializeNeedsClientIdAndToken() throws Exception {
        assertEquals("clientId and clientToken are required", call("initialize", "{clientId: 'id'}").getErrorMessage());
        initialize();
    }

    @Test
    public void unlockAchievementTrimsTheIdAfterInitialize() throws Exception {
        // Before init, the stub TapTapAchievement.unlock throws from TapTapSdk.initialized, and
        // the test expects a rejection with this prefix.
        assertTrue(call("unlockAchievement", "{achievementId: 'a'}").getErrorMessage()
                .startsWith("TapTap achievement unlock failed: "));
        initialize();
        // A whitespace-only id counts as missing; the padded id is stored trimmed in the stub's
        // set.
        assertEquals("achievementId is required", call("unlockAchievement", "{achievementId: '  '}").getErrorMessage());
        assertTrue(call("unlockAchievement", "{achievementId: ' first_win '}").getResult().getBoolean("success"));
        assertTrue(TapTapSdk.state().unlockedAchievements.contains("first_win"));
    }

    @Test
    public void loginGivesTheAccountUntilLogout() throws Exception {
        assertTrue(call("login", "{}").getErrorMessage().startsWith("Login failed: "));
        // Even with login failing, getCurrentAccount resolves, with isLoggedIn false.
        assertFalse(call("getCurrentAccount", "{}").getResult().getBoolean("isLoggedIn"));
        initialize();

        JSObject login = call("login", "{}").getResult();
        assertTrue(login.getBoolean("isLoggedIn"));
        assertTrue(login.getBoolean("hasToken"));
        JSObject current = call("getCurrentAccount", "{}").getResult();
        // Each account field must be non-empty and the same in the login result and the current
        // account.
        for (String field : new String[]{"openId", "unionId", "name", "avatar"}) {
            assertFalse(login.getString(field).isEmpty());
            assertEquals(login.getString(field), current.getString(field));
        }

        assertTrue(call("logout", "{}").getResult().getBoolean("success"));
        // After logout, the whole result is isLoggedIn false, with no account fields left.
        assertEquals("{\"isLoggedIn\":false}", call("getCurrentAccount", "{}").getResult().toString());
    }

    @Test
    public void startComplianceResolvesAndBroadcastsThePassedCheck() throws Exception {
        JSObject before = call("getComplianceStatus", "{}").getResult();
        // -1 is expected here although the stub's getAgeRange and getRemainingTime throw when init
        // has not run.
        assertEquals(-1, before.getInt("ageRange"));
        assertEquals(-1, before.getInt("remainingTime"));
        initialize();
        assertEquals("userIdentifier is required", call("startCompliance", "{userIdentifier: ' '}").getErrorMessage());

        JSObject result = call("startCompliance", "{userIdentifier: 'player'}").getResult();
        // 500 and 18 are the stub's passed code and adult age range; remainingTime is 3600 minus
        // the seconds since startup, so it is still positive.
        assertEquals(500, result.getInt("code"));
        assertTrue(result.getBoolean("allowed"));
        assertEquals("防沉迷认证通过", result.getString("message"));
        assertEquals(18, result.getInt("ageRange"));
        assertTrue(result.getInt("remainingTime") > 0);
        // The broadcast event must match the resolved result field for field.
        assertEquals(result.toString(), complianceEvents.get(0).toString());
        JSObject status = call("getComplianceStatus", "{}").getResult();
        assertEquals(18, status.getInt("ageRange"));
        assertTrue(status.getInt("remainingTime") > 0);
    }

    @Test
    public void startComplianceBeforeInitializeIsNotAllowed() throws Exception {
        JSObject result = call("startCompliance", "{userIdentifier: 'player'}").getResult();
        // Before init the stub answers 1200, and the call still resolves, with allowed false,
        // instead of being rejected.
        assertEquals(1200, result.getInt("code"));
        assertFalse(result.getBoolean("allowed"));
        assertEquals("防沉迷认证请求失败，请检查网络或 TapTap 应用配置", result.getString("message"));
    }

    @Test
    public void aSecondStartComplianceInterruptsTheFirst() throws Exception {
        initialize();
        // Left open on purpose: the second startCompliance must reject it and never resolve it.
        PluginCall first = host.send("startCompliance", new JSObject("{userIdentifier: 'a'}"));
        PluginCall second = host.await(host.send("startCompliance", new JSObject("{userIdentifier: 'b'}")));
        assertEquals("Compliance check interrupted", first.getErrorMessage());
        assertNull(first.getResult());
        assertEquals(500, second.getResult().getInt("code"));
    }

    @Test
    public void exitComplianceAndLogoutEndAPassedCheck() throws Exception {
        initialize();
        call("startCompliance", "{userIdentifier: 'player'}");
        assertTrue(call("exitCompliance", "{}").getResult().getBoolean("success"));
        // exit's event is posted, so it reaches the list only after the looper runs; it is event
        // 1, after the pass from startCompliance.
        runPosted();
        JSObject exited = complianceEvents.get(1);
        assertEquals(1000, exited.getInt("code"));
        assertFalse(exited.getBoolean("allowed"));
        assertEquals("防沉迷认证已退出，请重新登录", exited.getString("message"));

        call("startCompliance", "{userIdentifier: 'player'}");
        call("logout", "{}");
        runPosted();
        // Events: pass, exit, pass, then the exit that logout causes, which makes 4, and the last
        // has code 1000.
        assertEquals(4, complianceEvents.size());
        assertEquals(1000, complianceEvents.get(3).getInt("code"));
    }
}
