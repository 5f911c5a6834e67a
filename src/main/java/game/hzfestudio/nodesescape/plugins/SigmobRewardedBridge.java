/*
 * Bridges a Capacitor plugin's initialize, preload, isReady, show and destroy calls to the
 * WindMill (ToBID) rewarded-video SDK, turning the SDK's asynchronous listener callbacks into
 * resolutions or rejections of a parked PluginCall. initialize sets up the shared WindMillAd
 * instance on the UI thread, gathers Android ID, GAID and OAID on a worker thread, then starts the
 * SDK; preload and show both require that init to have succeeded. A single WMRewardAd, at most one
 * parked load call and one parked show call, their timeout runnables, and the reward and error
 * fields are shared state changed by both the entry methods and the SDK listener. After a close, a
 * play error, a show that fails to start or a show timeout, a silent reload fetches the next ad.
 * Every rejection carries a diagnostic object built from the last SDK error and from class-path
 * and asset checks.
 */
package game.hzfestudio.nodesescape.plugins;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.windmill.sdk.WMAdConfig;
import com.windmill.sdk.WMAdnInitConfig;
import com.windmill.sdk.WMCustomController;
import com.windmill.sdk.WMNetworkConfig;
import com.windmill.sdk.WMNetworkInitListener;
import com.windmill.sdk.WindMillAd;
import com.windmill.sdk.WindMillConsentStatus;
import com.windmill.sdk.WindMillError;
import com.windmill.sdk.WindMillUserAgeStatus;
import com.windmill.sdk.models.AdInfo;
import com.windmill.sdk.reward.WMRewardAd;
import com.windmill.sdk.reward.WMRewardAdListener;
import com.windmill.sdk.reward.WMRewardAdRequest;
import com.windmill.sdk.reward.WMRewardInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

class SigmobRewardedBridge {
    private static final String TAG = "SigmobRewardedBridge";
    /**
     * Upper bound on how long the worker thread blocks waiting for the OAID callback before the
     * SDK is started without it.
     */
    private static final long DEVICE_ID_WAIT_MS = 3000L;
    /**
     * If neither load callback arrives within this time, the parked preload call is rejected.
     */
    private static final long REWARDED_LOAD_TIMEOUT_MS = 8000L;
    /**
     * Counted from the show request; if no close or play error arrives by then, the show call is
     * rejected and a reload starts.
     */
    private static final long REWARDED_SHOW_TIMEOUT_MS = 90L * 1000L;

    /**
     * Bound to the main looper and used only to post the load and show timeouts, so they run on
     * the main thread like the entry lambdas.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Context and activity are refreshed by every initialize, preload and show;
     * buildTobidRejectData reads the context and silentPreload reads the activity.
     */
    private Context context;
    private Activity activity;
    private String appId;
    private String appKey;
    /**
     * Holds the most recently requested placement, which is reported in diagnostics and used as
     * the preload default.
     */
    private String placementId;
    /**
     * Optional; forwarded to new ads as sigmob_ad_unit_id and reported in diagnostics.
     */
    private String adUnitId;

    /**
     * The three identifiers are written on the tobid-device-id worker thread by
     * prepareDeviceIdentifiers and read later on the main thread.
     */
    private String androidId;
    private String gaid;
    private String oaid;
    /**
     * Created fresh for each identifier pass and counted down by whichever OAID path finishes;
     * prepareDeviceIdentifiers waits on it.
     */
    private CountDownLatch oaidLatch;

    private WMRewardAd rewardedAd;
    /**
     * At most one preload and one show call are outstanding; each field is cleared before its call
     * is settled, so a second settle attempt does nothing.
     */
    private PluginCall pendingLoadCall;
    private PluginCall pendingShowCall;
    /**
     * Runnables currently posted on mainHandler, or null when no timeout is armed.
     */
    private Runnable pendingLoadTimeout;
    private Runnable pendingShowTimeout;
    /**
     * Set by onVideoRewarded and reported as both rewarded and completed when the ad closes; reset
     * whenever a load or show begins or a show is settled.
     */
    private boolean rewardGranted = false;
    private boolean rewardedReady = false;
    /**
     * Becomes true only in onInitSuccess; preload and show reject while it is false.
     */
    private boolean initialized = false;
    /**
     * Error data from the last load or play failure, attached to later rejections and appended to
     * timeout messages; cleared on load success, on a new load and on destroy.
     */
    private JSObject lastRewardedError;

    /**
     * Requires appId and placementId; on success the call is settled later by the SDK init
     * listener, and on failure by that listener or a caught exception.
     */
    void initialize(Context context, Activity activity, PluginCall call) {
        String appId = call.getString("appId");
        String appKey = call.getString("appKey");
        String placementId = call.getString("placementId");
        if (appId == null || placementId == null) {
            call.reject("appId and placementId are required");
            return;
        }

        // Stored before the UI-thread work so that any rejection from here on can report these
        // values.
        this.context = context;
        this.activity = activity;
        this.appId = appId;
        this.appKey = appKey;
        this.placementId = placementId;
        this.adUnitId = call.getString("adUnitId");

        runOnMainThread(activity, () -> {
            try {
                WindMillAd ad = WindMillAd.sharedAds();
                logOaidIntegrationStatus(context);
                // The certificate asset is named after the package; an empty result, from a
                // missing or unreadable asset, leaves the SDK's certificate unset.
                String pem = loadOaidCertPem(context);
                if (!pem.isEmpty()) {
                    ad.setOAIDCertPem(pem);
                }
                // User-profile and consent flags are fixed here rather than taken from the call.
                ad.setUserAge(18);
                ad.setAdult(true);
                ad.setPersonalizedAdvertisingOn(true);
                ad.setIsAgeRestrictedUser(WindMillUserAgeStatus.WindAgeRestrictedStatusNO);
                ad.setUserGDPRConsentStatus(WindMillConsentStatus.ACCEPT);
                ad.setDebugEnable(true);
                // Network init events are only logged; a network failure here does not settle the
                // call.
                ad.setNetworkInitListener(new WMNetworkInitListener() {
                    @Override
                    public void onNetworkInitBefore(int channelId, Object initInstance) {
                        Log.i(TAG, "ToBID network init before: channelId=" + channelId + ", initInstance=" + initInstance);
                    }

                    @Override
                    public void onNetworkInitSuccess(int channelId) {
                        Log.i(TAG, "ToBID network init success: channelId=" + channelId);
                    }

                    @Override
                    public void onNetworkInitFailed(int channelId, int errorCode, String message) {
                        Log.w(TAG, "ToBID network init failed: channelId=" + channelId + ", code=" + errorCode + ", message=" + message);
                    }
                });

                // Per-network config is applied only when an appKey is supplied; without it only
                // the appId passed to startWithAppId is used.
                if (appKey != null && !appKey.isEmpty()) {
                    // Network channel ids: 9 = ToBID/Sigmob, 16 = GDT, 13 = Kuaishou
                    WMNetworkConfig networkConfig = new WMNetworkConfig.Builder()
                        .addInitConfig(new WMAdnInitConfig(9, appId, appKey))
                        .addInitConfig(new WMAdnInitConfig(16, "YOUR_GDT_APP_ID"))
                        .addInitConfig(new WMAdnInitConfig(13, "YOUR_KS_APP_ID"))
                        .build();
                    ad.setInitNetworkConfig(networkConfig);
                }

                // Identifier gathering blocks, both on the advertising-ID lookup and for up to
                // DEVICE_ID_WAIT_MS on the OAID latch, so it runs off the UI thread before hopping
                // back to start the SDK.
                new Thread(() -> {
                    prepareDeviceIdentifiers(context);
                    runOnMainThread(activity, () -> {
                        try {
                            logDeviceIdentifiers();
                            // buildCustomController copies the identifiers gathered above, so it
                            // must be built after prepareDeviceIdentifiers returns, as it is here.
                            ad.startWithAppId(
                                context.getApplicationContext(),
                                appId,
                                new WMAdConfig.Builder()
                                    .customController(buildCustomController())
                                    .build(),
                                new WindMillAd.WindMillAdInitListener() {
                                    @Override
                                    public void onInitSuccess() {
                                        Log.i(TAG, "ToBID init success, sdkVersion=" + WindMillAd.getVersion());
                                        // The flag is set before resolving so that a preload
                                        // issued in response to the resolution already sees it.
                                        initialized = true;
                                        resolveSuccess(call);
                                    }

                                    @Override
                                    public void onInitFailed(int errorCode, String errorMsg) {
                                        Log.e(TAG, "ToBID init failed: " + errorCode + ", " + errorMsg);
                                        call.reject("ToBID init failed: " + errorCode + ", " + errorMsg, buildTobidRejectData("init", null));
                                    }
                                }
                            );
                            // The permission request is issued right after starting, without
                            // waiting for the init result.
                            WindMillAd.requestPermission(activity);
                        } catch (Exception e) {
                            // A synchronous exception during start rejects the call directly
                            // through reject().
                            reject(call, "ToBID init failed", e);
                        }
                    });
                }, "tobid-device-id").start();
            } catch (Exception e) {
                reject(call, "ToBID init failed", e);
            }
        });
    }

    /**
     * Loads or reuses the rewarded ad for a placement and parks the call until a load callback,
     * the load timeout or a failed start settles it; the placement falls back to the last one
     * stored.
     */
    void preload(Context context, Activity activity, PluginCall call) {
        final String requestedPlacementId = call.getString("placementId", this.placementId);
        final String userId = call.getString("userId");

        if (!initialized) {
            call.reject("ToBID is not initialized");
            return;
        }
        if (requestedPlacementId == null) {
            call.reject("placementId is required");
            return;
        }

        this.context = context;
        this.activity = activity;

        String updatedAdUnitId = call.getString("adUnitId");
        if (updatedAdUnitId != null) {
            this.adUnitId = updatedAdUnitId;
        }

        // On the UI thread, any earlier parked preload is rejected first so only one load call is
        // ever outstanding.
        runOnMainThread(activity, () -> {
            try {
                rejectPendingLoad("ToBID rewarded ad load interrupted");
                // If the ad already reports ready, the call resolves at once without starting a
                // load or arming a timeout.
                WMRewardAd ad = ensureRewardedAd(activity, requestedPlacementId, userId);
                if (ad.isReady()) {
                    Log.i(TAG, "ToBID rewarded ad already ready: " + requestedPlacementId);
                    rewardedReady = true;
                    resolveSuccess(call);
                    return;
                }

                // The call is parked and the timeout armed before loadAd, so a load callback
                // arriving at any point finds the call to settle.
                pendingLoadCall = call;
                rewardGranted = false;
                rewardedReady = false;
                lastRewardedError = null;
                schedulePendingLoadTimeout();
                // False means no load was started and so no callback is expected; rejecting the
                // parked call at once also cancels the timeout.
                boolean started = ad.loadAd();
                Log.i(TAG, "ToBID rewarded ad load started=" + started + ", placementId=" + requestedPlacementId);
                if (!started) {
                    rejectPendingLoad("ToBID rewarded ad load did not start");
                }
            } catch (Exception e) {
                // Clearing the parked call and the timeout first keeps the timeout from rejecting
                // the same call a second time after reject() below.
                pendingLoadCall = null;
                cancelPendingLoadTimeout();
                reject(call, "ToBID preload failed", e);
            }
        });
    }

    /**
     * Asks the current ad object, not a stored flag; with no ad it resolves ready=false rather
     * than rejecting, and it does not require initialization.
     */
    void isReady(PluginCall call) {
        JSObject result = new JSObject();
        WMRewardAd ad = rewardedAd;
        result.put("ready", ad != null && ad.isReady());
        call.resolve(result);
    }

    /**
     * Plays the loaded ad and parks the call until the ad closes (resolved with the reward flag),
     * a play error, a failed start or the show timeout. It never loads: an unready ad is rejected
     * with the last stored load error.
     */
    void show(Context context, Activity activity, PluginCall call) {
        if (!initialized) {
            call.reject("ToBID is not initialized");
            return;
        }

        this.context = context;
        this.activity = activity;
        String updatedAdUnitId = call.getString("adUnitId");
        if (updatedAdUnitId != null) {
            this.adUnitId = updatedAdUnitId;
        }

        runOnMainThread(activity, () -> {
            try {
                // Only one show may be outstanding; a second call is rejected without touching the
                // first.
                if (pendingShowCall != null) {
                    call.reject("ToBID rewarded ad is already showing");
                    return;
                }
                if (rewardedAd == null || !rewardedAd.isReady()) {
                    // The message and data include the last load error, if any, to explain why no
                    // ad is ready.
                    rejectWithTobidError(call, appendLastTobidError("ToBID rewarded ad is not ready"), "show");
                    return;
                }

                // Parked before show() for the same reason as in preload; rewardGranted is reset
                // so a reward from an earlier play is not reported.
                pendingShowCall = call;
                rewardGranted = false;
                schedulePendingShowTimeout();
                // scene_id and scene_desc from the call are passed only when they are non-empty.
                boolean shown = rewardedAd.show(activity, buildShowOptions(call));
                Log.i(TAG, "ToBID rewarded ad show started=" + shown + ", placementId=" + placementId);
                // A show that did not start is rejected and a reload begins so the next show has
                // an ad.
                if (!shown) {
                    rewardedReady = false;
                    rejectPendingShow("ToBID rewarded ad show did not start");
                    silentPreload();
                }
            } catch (Exception e) {
                pendingShowCall = null;
                cancelPendingShowTimeout();
                reject(call, "ToBID show failed", e);
            }
        });
    }

    /**
     * Drops the ad and all pending state; parked load or show calls are forgotten without being
     * settled, and both timeouts are cancelled so they cannot fire later. ensureRewardedAd also
     * calls this before building a new ad.
     */
    void destroy() {
        WMRewardAd ad = rewardedAd;
        // The field is cleared before ad.destroy(), so even a throwing destroy leaves no ad
        // behind.
        rewardedAd = null;
        pendingLoadCall = null;
        pendingShowCall = null;
        cancelPendingLoadTimeout();
        cancelPendingShowTimeout();
        lastRewardedError = null;
        rewardGranted = false;
        rewardedReady = false;
        if (ad == null) {
            return;
        }
        try {
            ad.destroy();
        } catch (Exception e) {
            Log.w(TAG, "ToBID destroy failed", e);
        }
    }

    /**
     * Returns the existing ad when one exists and the placement matches the stored one; otherwise
     * clears everything through destroy() and builds a new WMRewardAd whose listener settles the
     * parked calls.
     */
    private WMRewardAd ensureRewardedAd(Activity activity, String placementId, String userId) {
        if (rewardedAd != null && placementId.equals(this.placementId)) {
            return rewardedAd;
        }

        destroy();
        // user_id is added only for a non-empty userId and sigmob_ad_unit_id only for a non-empty
        // adUnitId; userId is also passed directly to WMRewardAdRequest.
        Map<String, Object> options = new HashMap<>();
        if (userId != null && !userId.isEmpty()) {
            options.put("user_id", userId);
        }
        if (adUnitId != null && !adUnitId.isEmpty()) {
            options.put("sigmob_ad_unit_id", adUnitId);
        }

        WMRewardAd ad = new WMRewardAd(activity, new WMRewardAdRequest(placementId, userId, options));
        ad.setRewardedAdListener(new WMRewardAdListener() {
            @Override
            public void onVideoAdLoadSuccess(String placementId) {
                Log.i(TAG, "ToBID callback onVideoAdLoadSuccess: " + placementId);
                rewardedReady = true;
                lastRewardedError = null;
                rewardGranted = false;
                resolvePendingLoad();
            }

            @Override
            public void onVideoAdLoadError(WindMillError error, String placementId) {
                // The error is stored first, so this rejection and any later show rejection can
                // report it.
                JSObject data = rememberTobidError("load", "onVideoAdLoadError", error, placementId, null);
                Log.w(TAG, "ToBID callback onVideoAdLoadError: " + data.optString("message"));
                rewardedReady = false;
                rejectPendingLoad("ToBID rewarded ad load failed: " + data.optString("message"), data);
            }

            @Override
            public void onVideoAdPlayStart(AdInfo info) {
                Log.i(TAG, "ToBID callback onVideoAdPlayStart: " + summarizeAdInfo(info));
            }

            @Override
            public void onVideoAdPlayError(WindMillError error, String placementId) {
                JSObject data = rememberTobidError("show", "onVideoAdPlayError", error, placementId, null);
                Log.w(TAG, "ToBID callback onVideoAdPlayError: " + data.optString("message"));
                rewardedReady = false;
                rejectPendingShow("ToBID rewarded ad play failed: " + data.optString("message"), data);
                silentPreload();
            }

            @Override
            public void onVideoAdPlayEnd(AdInfo info) {
                Log.i(TAG, "ToBID callback onVideoAdPlayEnd: " + summarizeAdInfo(info));
            }

            @Override
            public void onVideoAdClicked(AdInfo info) {
                Log.i(TAG, "ToBID callback onVideoAdClicked: " + summarizeAdInfo(info));
            }

            @Override
            public void onVideoAdClosed(AdInfo info) {
                Log.i(TAG, "ToBID callback onVideoAdClosed: " + summarizeAdInfo(info));
                rewardedReady = false;
                resolvePendingShow();
                silentPreload();
            }

            @Override
            public void onVideoRewarded(AdInfo info, WMRewardInfo rewardInfo) {
                Log.i(TAG, "ToBID callback onVideoRewarded: " + rewardInfo + ", adInfo=" + summarizeAdInfo(info));
                rewardGranted = rewardInfo == null || rewardInfo.isReward();
            }
        });
        // Stored only after the listener is attached; placementId is updated so a later request
        // for the same placement reuses this ad.
        rewardedAd = ad;
        this.placementId = placementId;
        return ad;
    }

    /**
     * Empty or absent scene values are left out of the map rather than sent as empty strings.
     */
    private HashMap<String, String> buildShowOptions(PluginCall call) {
        HashMap<String, String> options = new HashMap<>();
        String sceneId = call.getString("sceneId");
        String sceneDesc = call.getString("sceneDesc");
        if (sceneId != null && !sceneId.isEmpty()) {
            options.put("scene_id", sceneId);
        }
        if (sceneDesc != null && !sceneDesc.isEmpty()) {
            options.put("scene_desc", sceneDesc);
        }
        return options;
    }

    /**
     * Settles the parked preload at most once: the field is nulled and the timeout cancelled
     * before resolving, so a later callback or timeout finds nothing to do.
     */
    private void resolvePendingLoad() {
        PluginCall call = pendingLoadCall;
        if (call == null) {
            return;
        }
        pendingLoadCall = null;
        cancelPendingLoadTimeout();
        resolveSuccess(call);
    }

    private void rejectPendingLoad(String message) {
        rejectPendingLoad(message, null);
    }

    /**
     * Rejects with phase load plus the given error or, when that is null, the last stored one (see
     * buildTobidRejectData).
     */
    private void rejectPendingLoad(String message, JSObject error) {
        PluginCall call = pendingLoadCall;
        if (call == null) {
            return;
        }
        pendingLoadCall = null;
        cancelPendingLoadTimeout();
        call.reject(message, buildTobidRejectData("load", error));
    }

    /**
     * Resolves with rewarded and completed both equal to rewardGranted; with no parked call the
     * flag is still reset so a reward cannot carry into the next show.
     */
    private void resolvePendingShow() {
        PluginCall call = pendingShowCall;
        if (call == null) {
            rewardGranted = false;
            return;
        }
        pendingShowCall = null;
        cancelPendingShowTimeout();
        JSObject result = new JSObject();
        result.put("rewarded", rewardGranted);
        result.put("completed", rewardGranted);
        call.resolve(result);
        rewardGranted = false;
    }

    private void rejectPendingShow(String message) {
        rejectPendingShow(message, null);
    }

    /**
     * Same pattern as rejectPendingLoad; the reward flag is reset whether or not a call was
     * parked.
     */
    private void rejectPendingShow(String message, JSObject error) {
        PluginCall call = pendingShowCall;
        if (call == null) {
            rewardGranted = false;
            return;
        }
        pendingShowCall = null;
        cancelPendingShowTimeout();
        call.reject(message, buildTobidRejectData("show", error));
        rewardGranted = false;
    }

    /**
     * Re-arming first cancels any earlier runnable, so at most one load timeout is posted. The
     * runnable nulls its own field before rejecting, so the cancel inside rejectPendingLoad finds
     * nothing to remove.
     */
    private void schedulePendingLoadTimeout() {
        cancelPendingLoadTimeout();
        pendingLoadTimeout = () -> {
            pendingLoadTimeout = null;
            Log.w(TAG, "ToBID rewarded ad load timed out");
            rewardedReady = false;
            rejectPendingLoad(appendLastTobidError("ToBID rewarded ad load timed out"));
        };
        mainHandler.postDelayed(pendingLoadTimeout, REWARDED_LOAD_TIMEOUT_MS);
    }

    /**
     * Does nothing when no timeout is armed, so every settle path can call it unconditionally.
     */
    private void cancelPendingLoadTimeout() {
        if (pendingLoadTimeout == null) {
            return;
        }
        mainHandler.removeCallbacks(pendingLoadTimeout);
        pendingLoadTimeout = null;
    }

    /**
     * Works like the load timeout but also starts a reload, since the ad is treated as used up.
     */
    private void schedulePendingShowTimeout() {
        cancelPendingShowTimeout();
        pendingShowTimeout = () -> {
            pendingShowTimeout = null;
            Log.w(TAG, "ToBID rewarded ad show timed out");
            rewardedReady = false;
            rejectPendingShow(appendLastTobidError("ToBID rewarded ad show timed out"));
            silentPreload();
        };
        mainHandler.postDelayed(pendingShowTimeout, REWARDED_SHOW_TIMEOUT_MS);
    }

    private void cancelPendingShowTimeout() {
        if (pendingShowTimeout == null) {
            return;
        }
        mainHandler.removeCallbacks(pendingShowTimeout);
        pendingShowTimeout = null;
    }

    /**
     * Reloads the current ad with no call parked, so its load callbacks only update fields and the
     * stored error. It is skipped when there is no activity or ad; the ad is captured now, so the
     * one reloaded is the one present at this moment.
     */
    private void silentPreload() {
        Activity currentActivity = activity;
        WMRewardAd ad = rewardedAd;
        if (currentActivity == null || ad == null) {
            return;
        }
        runOnMainThread(currentActivity, () -> {
            try {
                rewardGranted = false;
                rewardedReady = false;
                // The return value is ignored; a load that does not start leaves the ad unready
                // until the next preload.
                ad.loadAd();
            } catch (Exception e) {
                Log.w(TAG, "ToBID silent preload failed", e);
            }
        });
    }

    /**
     * Stores and returns the same object, so the caller's rejection and later rejections share it.
     */
    private JSObject rememberTobidError(String phase, String callback, WindMillError error, String placementId, AdInfo info) {
        lastRewardedError = buildTobidErrorData(phase, callback, error, placementId, info);
        return lastRewardedError;
    }

    /**
     * Builds the record for one SDK callback; the placement falls back to the stored one when the
     * callback gave none, and the SDK's load-failure messages are added when available.
     */
    private JSObject buildTobidErrorData(String phase, String callback, WindMillError error, String placementId, AdInfo info) {
        JSObject data = new JSObject();
        data.put("provider", "tobid");
        data.put("adn", "sigmob");
        data.put("phase", phase);
        data.put("callback", callback);
        data.put("placementId", placementId != null ? placementId : this.placementId);
        data.put("adUnitId", this.adUnitId);

        if (error != null) {
            data.put("error", summarizeWindMillError(error));
        }
        if (info != null) {
            data.put("adInfo", summarizeAdInfo(info));
        }

        String loadFailMessages = getLoadFailMessages();
        if (loadFailMessages != null && !loadFailMessages.isEmpty()) {
            data.put("loadFailMessages", loadFailMessages);
        }
        data.put("message", buildTobidErrorMessage(callback, error, placementId));
        return data;
    }

    /**
     * Builds the data attached to every rejection: configuration values, integration checks (only
     * once a context is stored), the given or last stored error under two keys, and load-failure
     * messages.
     */
    private JSObject buildTobidRejectData(String phase, JSObject error) {
        JSObject data = new JSObject();
        data.put("provider", "tobid");
        data.put("adn", "sigmob");
        data.put("phase", phase);
        data.put("appId", this.appId);
        data.put("appKeyPresent", this.appKey != null && !this.appKey.isEmpty());
        data.put("placementId", this.placementId);
        data.put("adUnitId", this.adUnitId);

        if (this.context != null) {
            data.put("oaidIntegration", buildOaidIntegrationStatus(this.context));
            data.put("tobidIntegration", buildTobidIntegrationStatus(this.context));
        }
        JSObject resolvedError = error != null ? error : lastRewardedError;
        if (resolvedError != null) {
            data.put("tobidError", resolvedError);
            data.put("sigmobError", resolvedError);
        }
        String loadFailMessages = getLoadFailMessages();
        if (loadFailMessages != null && !loadFailMessages.isEmpty()) {
            data.put("loadFailMessages", loadFailMessages);
        }
        return data;
    }

    private void rejectWithTobidError(PluginCall call, String message, String phase) {
        call.reject(message, buildTobidRejectData(phase, lastRewardedError));
    }

    /**
     * Example: with a stored error whose message is X, "ToBID rewarded ad load timed out" becomes
     * "ToBID rewarded ad load timed out; last ToBID error: X"; without a stored error the message
     * is returned unchanged.
     */
    private String appendLastTobidError(String message) {
        if (lastRewardedError == null) {
            return message;
        }
        return message + "; last ToBID error: " + lastRewardedError.optString("message", "unknown error");
    }

    /**
     * errorName and text both hold toString(), so readers can use either key.
     */
    private JSObject summarizeWindMillError(WindMillError error) {
        JSObject data = new JSObject();
        data.put("className", error.getClass().getName());
        data.put("errorName", error.toString());
        data.put("errorCode", error.getErrorCode());
        data.put("errorMessage", error.getMessage());
        data.put("text", error.toString());
        return data;
    }

    /**
     * A null AdInfo yields an object whose only key, type, holds the text null, instead of
     * throwing.
     */
    private JSObject summarizeAdInfo(AdInfo info) {
        JSObject data = new JSObject();
        if (info == null) {
            data.put("type", "null");
            return data;
        }
        data.put("placementId", info.getPlacementId());
        data.put("networkPlacementId", info.getNetworkPlacementId());
        data.put("networkId", info.getNetworkId());
        data.put("networkName", info.getNetworkName());
        data.put("loadId", info.getLoadId());
        data.put("eCPM", info.geteCPM());
        data.put("currency", info.getCurrency());
        data.put("raw", info.toString());
        return data;
    }

    /**
     * Example: callback onVideoAdLoadError with an error whose toString is E, code 500 and message
     * M gives "onVideoAdLoadError: E, code=500, message=M, raw=E"; raw is added whenever toString
     * differs from the message text. Without an error, the placement or "unknown error" follows
     * the callback name.
     */
    private String buildTobidErrorMessage(String callback, WindMillError error, String placementId) {
        StringBuilder message = new StringBuilder(callback);
        if (error != null) {
            message.append(": ").append(error.toString()).append(", code=").append(error.getErrorCode());
            String messageText = error.getMessage();
            if (messageText != null && !messageText.isEmpty()) {
                message.append(", message=").append(messageText);
            }
            String raw = error.toString();
            if (raw != null && !raw.isEmpty() && !raw.equals(messageText)) {
                message.append(", raw=").append(raw);
            }
        } else if (placementId != null && !placementId.isEmpty()) {
            message.append(": placementId=").append(placementId);
        } else {
            message.append(": unknown error");
        }
        String loadFailMessages = getLoadFailMessages();
        if (loadFailMessages != null && !loadFailMessages.isEmpty()) {
            message.append(", loadFailMessages=").append(loadFailMessages);
        }
        return message.toString();
    }

    /**
     * Returns null when there is no ad or the SDK call throws, so building diagnostics cannot fail
     * here.
     */
    private String getLoadFailMessages() {
        WMRewardAd ad = rewardedAd;
        if (ad == null) {
            return null;
        }
        try {
            return ad.getLoadFailMessages();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Runs on the worker thread. Android ID and GAID are read first; the latch is created before
     * the OAID SDK starts so its callback always finds one. The wait ends at the first countdown
     * or after DEVICE_ID_WAIT_MS; if interrupted, the flag is restored and work continues with
     * what was gathered.
     */
    private void prepareDeviceIdentifiers(Context context) {
        this.androidId = readAndroidId(context);
        this.gaid = fetchGaid(context);
        this.oaidLatch = new CountDownLatch(1);
        initializeOaidSdkIfPresent(context);
        try {
            this.oaidLatch.await(DEVICE_ID_WAIT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            Log.w(TAG, "Interrupted while waiting for OAID", e);
        }
    }

    /**
     * Logs only whether each identifier is present, never the values.
     */
    private void logDeviceIdentifiers() {
        Log.i(
            TAG,
            "Device identifiers prepared: hasAndroidId=" + hasText(androidId)
                + ", hasOaid=" + hasText(oaid)
                + ", hasGaid=" + hasText(gaid)
        );
    }

    private String readAndroidId(Context context) {
        try {
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            Log.w(TAG, "Failed to read Android ID", e);
            return null;
        }
    }

    /**
     * Any exception from the advertising-ID lookup yields null, as does a null Info.
     */
    private String fetchGaid(Context context) {
        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());
            if (info == null) {
                return null;
            }
            return info.getId();
        } catch (Exception e) {
            Log.w(TAG, "Failed to fetch GAID", e);
            return null;
        }
    }

    private boolean hasText(String value) {
        return value != null && !value.isEmpty();
    }

    /**
     * Identifiers are copied into locals when the controller is built, so it returns the values
     * gathered before startWithAppId even if the fields change later. Every permission check
     * returns false; the Android ID and OAID getters return the gathered value or an empty string,
     * and MAC address and IMEI are always empty.
     */
    private WMCustomController buildCustomController() {
        String currentAndroidId = androidId;
        String currentOaid = oaid;
        return new WMCustomController() {
            @Override
            public boolean isCanUsePermissionRecordAudio() {
                return false;
            }

            @Override
            public boolean isCanUseMacAddress() {
                return false;
            }

            @Override
            public boolean isCanUseLocation() {
                return false;
            }

            @Override
            public boolean isCanUsePhoneState() {
                return false;
            }

            @Override
            public boolean isCanUseWifiState() {
                return false;
            }

            @Override
            public boolean isCanUseWriteExternal() {
                return false;
            }

            @Override
            public boolean isCanUseAndroidId() {
                return false;
            }

            @Override
            public boolean isCanUseOaid() {
                return false;
            }

            @Override
            public boolean isCanUseAppList() {
                return false;
            }

            @Override
            public String getAndroidId() {
                return hasText(currentAndroidId) ? currentAndroidId : "";
            }

            @Override
            public String getMacAddress() {
                return "";
            }

            @Override
            public String getDevImei() {
                return "";
            }

            @Override
            public String getDevOaid() {
                return hasText(currentOaid) ? currentOaid : "";
            }
        };
    }

    /**
     * Logs at info level only when an OAID SDK class and the supplier config asset are both
     * present; the certificate is not part of this check.
     */
    private void logOaidIntegrationStatus(Context context) {
        JSObject status = buildOaidIntegrationStatus(context);
        boolean ready = status.optBoolean("hasOaidSdk") && status.optBoolean("hasSupplierConfig");
        if (ready) {
            Log.i(TAG, "OAID integration status: " + status);
        } else {
            Log.w(TAG, "OAID integration incomplete: " + status);
        }
    }

    /**
     * Checks, without initializing anything, which OAID SDK classes are on the class path, whether
     * the supplier config and package-named certificate assets exist, and which identifiers were
     * gathered.
     */
    private JSObject buildOaidIntegrationStatus(Context context) {
        String packageName = context.getPackageName();
        String certAsset = packageName + ".cert.pem";
        boolean hasJLibrary = hasClass(context, "com.bun.miitmdid.core.JLibrary");
        boolean hasMdidSdkHelper = hasClass(context, "com.bun.miitmdid.core.MdidSdkHelper");
        boolean hasMdidSdk = hasClass(context, "com.bun.miitmdid.core.MdidSdk");

        JSObject data = new JSObject();
        data.put("packageName", packageName);
        data.put("hasOaidSdk", hasJLibrary || hasMdidSdkHelper || hasMdidSdk);
        data.put("hasJLibrary", hasJLibrary);
        data.put("hasMdidSdkHelper", hasMdidSdkHelper);
        data.put("hasMdidSdk", hasMdidSdk);
        data.put("supplierConfigAsset", "supplierconfig.json");
        data.put("hasSupplierConfig", assetExists(context, "supplierconfig.json"));
        data.put("certAsset", certAsset);
        data.put("hasCert", assetExists(context, certAsset));
        data.put("hasOaid", hasText(oaid));
        data.put("hasGaid", hasText(gaid));
        data.put("hasAndroidId", hasText(androidId));
        return data;
    }

    private JSObject buildTobidIntegrationStatus(Context context) {
        JSObject data = new JSObject();
        data.put("hasWindMillSdk", hasClass(context, "com.windmill.sdk.WindMillAd"));
        data.put("hasWMRewardAd", hasClass(context, "com.windmill.sdk.reward.WMRewardAd"));
        data.put("sdkVersion", safeWindMillVersion());
        return data;
    }

    /**
     * Returns an empty string if the version lookup throws.
     */
    private String safeWindMillVersion() {
        try {
            return WindMillAd.getVersion();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Each path counts the latch down exactly once: JLibrary success releases it at once without
     * setting an OAID, the MdidSdkHelper path defers it to OnSupport, and if neither starts it is
     * released here so the worker thread does not wait out the full timeout.
     */
    private void initializeOaidSdkIfPresent(Context context) {
        if (initializeOaidJLibraryIfPresent(context)) {
            signalOaidReady();
            return;
        }

        // The MdidSdkHelper listener releases the latch once the OAID arrives
        if (initializeOaidMdidSdkHelperIfPresent(context)) {
            return;
        }

        signalOaidReady();
    }

    /**
     * Uses a local copy and does nothing if prepareDeviceIdentifiers has not created a latch.
     */
    private void signalOaidReady() {
        CountDownLatch latch = oaidLatch;
        if (latch != null) {
            latch.countDown();
        }
    }

    /**
     * Looks the class up reflectively so this code runs without the OAID SDK on the class path;
     * returns true only if the one-argument InitEntry was found and invoked without throwing.
     */
    private boolean initializeOaidJLibraryIfPresent(Context context) {
        try {
            Class<?> jLibrary = Class.forName("com.bun.miitmdid.core.JLibrary", true, context.getClassLoader());
            Method initEntry = findMethod(jLibrary, "InitEntry", 1);
            if (initEntry == null) {
                Log.w(TAG, "OAID SDK JLibrary found, but InitEntry(Context) is unavailable");
                return false;
            }
            initEntry.invoke(null, context.getApplicationContext());
            Log.i(TAG, "OAID SDK JLibrary.InitEntry success");
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        } catch (Throwable error) {
            Log.w(TAG, "OAID SDK JLibrary.InitEntry failed", error);
            return false;
        }
    }

    /**
     * Builds a dynamic proxy for the listener interface, which cannot be referenced at compile
     * time, and calls the three-argument InitSdk. True means the call returned normally, so
     * OnSupport is relied on to release the latch; the returned result is only logged.
     */
    private boolean initializeOaidMdidSdkHelperIfPresent(Context context) {
        try {
            Class<?> helperClass = Class.forName("com.bun.miitmdid.core.MdidSdkHelper", true, context.getClassLoader());
            Class<?> listenerClass = Class.forName("com.bun.miitmdid.interfaces.IIdentifierListener", true, context.getClassLoader());
            Method initSdk = findMethod(helperClass, "InitSdk", 3);
            if (initSdk == null) {
                Log.w(TAG, "OAID SDK MdidSdkHelper found, but InitSdk(Context, boolean, IIdentifierListener) is unavailable");
                return false;
            }

            Object listener = Proxy.newProxyInstance(
                listenerClass.getClassLoader(),
                new Class<?>[] { listenerClass },
                (proxy, method, args) -> {
                    if ("OnSupport".equals(method.getName())) {
                        handleOaidSupportCallback(args);
                    }
                    return null;
                }
            );
            Object result = initSdk.invoke(null, context.getApplicationContext(), true, listener);
            Log.i(TAG, "OAID SDK MdidSdkHelper.InitSdk result=" + result);
            return true;
        } catch (ClassNotFoundException ignored) {
            Log.w(TAG, "OAID SDK not found. Put official oaid_sdk_*.aar or msa_mdid_*.aar into android/app/libs.");
            return false;
        } catch (Throwable error) {
            Log.w(TAG, "OAID SDK MdidSdkHelper.InitSdk failed", error);
            return false;
        }
    }

    /**
     * args[0] is read as the supported flag and args[1] as an object exposing getOAID(); anything
     * missing or non-string leaves an empty OAID. Example: args {true, svc} with getOAID returning
     * a string stores it, while args {false, null} stores an empty string. The latch is released
     * either way.
     */
    private void handleOaidSupportCallback(Object[] args) {
        boolean supported = args != null && args.length > 0 && args[0] instanceof Boolean && (Boolean) args[0];
        String resolvedOaid = "";
        if (args != null && args.length > 1 && args[1] != null) {
            Object oaidIdService = args[1];
            Object result = invokeNoArg(oaidIdService, "getOAID");
            if (result instanceof String) {
                resolvedOaid = (String) result;
            }
        }
        oaid = resolvedOaid;
        signalOaidReady();
        Log.i(TAG, "OAID SDK OnSupport supported=" + supported + ", hasOaid=" + hasText(resolvedOaid));
    }

    /**
     * Passing false skips the class's static initializers; any Throwable, including linkage
     * errors, counts as absent.
     */
    private boolean hasClass(Context context, String className) {
        try {
            Class.forName(className, false, context.getClassLoader());
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Existence is tested by opening and closing the asset; an IOException means absent.
     */
    private boolean assetExists(Context context, String assetName) {
        try {
            InputStream input = context.getAssets().open(assetName);
            if (input != null) {
                input.close();
            }
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Rejoins lines with a newline, so a non-empty result always ends with one; any failure
     * returns an empty string, which initialize treats as no certificate.
     */
    private String loadOaidCertPem(Context context) {
        String certAssetName = context.getPackageName() + ".cert.pem";
        try (InputStream input = context.getAssets().open(certAssetName); BufferedReader reader = new BufferedReader(new InputStreamReader(input))) {
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line).append('\n');
            }
            return builder.toString();
        } catch (IOException error) {
            Log.w(TAG, "OAID cert pem missing or unreadable: " + certAssetName);
            return "";
        } catch (Throwable error) {
            Log.e(TAG, "loadOaidCertPem: error = " + error.getMessage());
            return "";
        }
    }

    /**
     * Returns null when the method is absent or the invocation throws.
     */
    private Object invokeNoArg(Object target, String methodName) {
        try {
            Method method = findMethod(target.getClass(), methodName, 0);
            if (method == null) {
                return null;
            }
            return method.invoke(target);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Matches by name and parameter count only: public methods, including inherited ones, first,
     * then the class's own declared methods, which are made accessible. Among overloads of the
     * same arity, whichever the reflection array lists first wins.
     */
    private Method findMethod(Class<?> targetClass, String methodName, int parameterCount) {
        for (Method method : targetClass.getMethods()) {
            if (methodName.equals(method.getName()) && method.getParameterTypes().length == parameterCount) {
                return method;
            }
        }
        for (Method method : targetClass.getDeclaredMethods()) {
            if (methodName.equals(method.getName()) && method.getParameterTypes().length == parameterCount) {
                method.setAccessible(true);
                return method;
            }
        }
        return null;
    }

    /**
     * Converts each argument with String.valueOf, so null arguments become the text null; a null
     * array gives an empty JSONArray.
     */
    private JSONArray summarizeArgs(Object[] args) {
        JSONArray array = new JSONArray();
        if (args == null) {
            return array;
        }
        for (Object arg : args) {
            array.put(String.valueOf(arg));
        }
        return array;
    }

    private void resolveSuccess(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("success", true);
        call.resolve(ret);
    }

    /**
     * Logs the throwable and rejects with its message appended; a missing-class error replaces
     * that with a hint to add the SDK archives. The rejection data uses phase exception.
     */
    private void reject(PluginCall call, String message, Throwable error) {
        Log.e(TAG, message, error);
        String finalMessage = message + ": " + error.getMessage();
        if (error instanceof NoClassDefFoundError || error instanceof ClassNotFoundException) {
            finalMessage = message
                + ": ToBID Android SDK not found. Please put windmill-sdk and matching wind-sdk/wind-common AAR files into android/app/libs.";
        }
        call.reject(finalMessage, buildTobidRejectData("exception", null));
    }

    /**
     * runOnUiThread runs the task immediately when already on the UI thread and otherwise posts it
     * to the UI thread's queue.
     */
    private void runOnMainThread(Activity activity, Runnable runnable) {
        activity.runOnUiThread(runnable);
    }
}
