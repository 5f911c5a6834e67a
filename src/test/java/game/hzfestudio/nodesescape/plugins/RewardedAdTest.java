/*
 * Tests the rewarded-ad methods of TapSDKPlugin through ExampleHost. Each test gets a new host
 * with an empty config, calls plugin methods by name with JSON data, and checks how each call
 * settled. The bridge's log lines under the SigmobRewardedBridge tag show what happened inside.
 * send without await shows whether a call settles at once or only after the main looper runs.
 */
package game.hzfestudio.nodesescape.plugins;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import game.hzfestudio.nodesescape.example.ExampleHost;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RewardedAdTest {
    private ExampleHost host;

    @Before
    public void setUp() throws Exception {
        // A new host for each test, so no loaded ad carries over; events are dropped because these
        // tests read results and logs instead.
        host = new ExampleHost(TapSDKPlugin.class, new JSONObject(), (name, data) -> { });
    }

    /**
     * Waits through ExampleHost.call until the call settles or the step bound runs out; org.json
     * accepts the unquoted keys and single quotes used here.
     */
    private PluginCall call(String method, String json) throws Exception {
        return host.call(method, new JSObject(json));
    }

    /**
     * Placement A becomes the one that preload and show use when a call names none, as the tests
     * below that pass {} rely on.
     */
    private void initialize() throws Exception {
        assertTrue(call("initializeSigmob", "{appId: 'app', appKey: 'key', placementId: 'A'}").getResult().getBoolean("success"));
    }

    private boolean ready() throws Exception {
        return call("isSigmobRewardedAdReady", "{}").getResult().getBoolean("ready");
    }

    private boolean logged(String message) {
        return ShadowLog.getLogsForTag("SigmobRewardedBridge").stream().anyMatch(item -> item.msg.equals(message));
    }

    @Test
    public void initializeSigmobPreparesIdentifiersAndStartsTheNetworks() throws Exception {
        assertEquals("appId and placementId are required", call("initializeSigmob", "{appId: 'app'}").getErrorMessage());
        // An empty appId gets past the required check, which fires only for a missing placementId,
        // and fails in the network's init instead, with phase init in the error data.
        PluginCall failed = call("initializeSigmob", "{appId: '', placementId: 'A'}");
        assertTrue(failed.getErrorMessage().startsWith("ToBID init failed: "));
        assertEquals("init", failed.getErrorData().getString("phase"));

        initialize();
        // The OAID flag is true because the stub MdidSdkHelper always reports support and returns
        // an OAID.
        assertTrue(logged("Device identifiers prepared: hasAndroidId=false, hasOaid=true, hasGaid=false"));
        assertTrue(logged("ToBID network init success: channelId=9"));
    }

    @Test
    public void preloadLoadsOncePerPlacement() throws Exception {
        assertEquals("ToBID is not initialized", call("preloadSigmobRewardedAd", "{}").getErrorMessage());
        initialize();
        assertFalse(ready());
        assertTrue(call("preloadSigmobRewardedAd", "{placementId: 'A', userId: 'u'}").getResult().getBoolean("success"));
        assertTrue(ready());
        // A has just loaded, so this send already has its result without running the looper.
        assertTrue(host.send("preloadSigmobRewardedAd", new JSObject("{placementId: 'A'}")).getResult().getBoolean("success"));

        // B has not loaded, so the call stays open until await runs the main looper while the load
        // finishes.
        PluginCall other = host.send("preloadSigmobRewardedAd", new JSObject("{placementId: 'B'}"));
        assertNull(other.getResult());
        assertTrue(host.await(other).getResult().getBoolean("success"));
        assertTrue(logged("ToBID rewarded ad load started=true, placementId=B"));
    }

    @Test
    public void aLoadErrorIsReportedAgainByTheNextShow() throws Exception {
        initialize();
        PluginCall load = call("preloadSigmobRewardedAd", "{placementId: ''}");
        // An empty placementId makes the load fail, and the rejection carries the failing
        // callback's name in tobidError.
        assertTrue(load.getErrorMessage().startsWith("ToBID rewarded ad load failed: onVideoAdLoadError: "));
        assertEquals("onVideoAdLoadError", load.getErrorData().getJSONObject("tobidError").getString("callback"));

        PluginCall show = call("showSigmobRewardedAd", "{}");
        // The next show repeats the stored load error after the not-ready message and uses phase
        // show.
        assertTrue(show.getErrorMessage().startsWith("ToBID rewarded ad is not ready; last ToBID error: onVideoAdLoadError: "));
        assertEquals("show", show.getErrorData().getString("phase"));
    }

    @Test
    public void showRewardsAndReloads() throws Exception {
        initialize();
        // With no load error stored, the not-ready message has no suffix.
        assertEquals("ToBID rewarded ad is not ready", call("showSigmobRewardedAd", "{}").getErrorMessage());
        call("preloadSigmobRewardedAd", "{}");

        PluginCall show = host.send("showSigmobRewardedAd", new JSObject("{sceneId: 's', sceneDesc: 'd'}"));
        // While the first show is still open, a second show is rejected at once.
        assertEquals("ToBID rewarded ad is already showing", host.send("showSigmobRewardedAd", new JSObject("{}")).getErrorMessage());
        JSObject result = host.await(show).getResult();
        assertTrue(result.getBoolean("rewarded"));
        assertTrue(result.getBoolean("completed"));
        // ready being true after the show means a new ad was loaded once the first was used.
        assertTrue(ready());
    }

    @Test
    public void destroyDropsTheAd() throws Exception {
        initialize();
        call("preloadSigmobRewardedAd", "{}");
        host.destroy();
        // After destroy, the ad loaded before it no longer counts as ready.
        assertFalse(ready());
    }
}
