/*
 * Exposes the TapTap SDK to the web layer as a Capacitor plugin named "TapSDK". It covers SDK
 * initialization, login, achievements and the anti-addiction compliance flow, and hands
 * rewarded-ad calls to a bridge object. It also forwards web console output to the Android log and
 * posts error reports. initialize should run first: it initializes the SDK and registers a single
 * compliance callback. startCompliance parks its call in pendingComplianceCall, and each
 * compliance result is then both broadcast as a "complianceResult" event and used to resolve that
 * parked call on the main thread.
 */
package game.hzfestudio.nodesescape.plugins;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.taptap.sdk.achievement.TapTapAchievement;
import com.taptap.sdk.achievement.options.TapTapAchievementOptions;
import com.taptap.sdk.compliance.TapTapCompliance;
import com.taptap.sdk.compliance.TapTapComplianceCallback;
import com.taptap.sdk.compliance.option.TapTapComplianceOptions;
import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.core.TapTapSdkOptions;
import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

@CapacitorPlugin(name = "TapSDK")
public class TapSDKPlugin extends Plugin {
    private static final String TAG = "TapSDKPlugin";
    private static final String ERROR_REPORT_URL = "https://reports.example/api/error-report/create";
    private static final String ERROR_REPORT_APP_ID = "nodes-escape";
    /**
     * Codes compared against the value delivered to onComplianceResult. Only
     * COMPLIANCE_LOGIN_SUCCESS makes "allowed" true, and each one selects its own message in
     * getComplianceMessage.
     */
    private static final int COMPLIANCE_LOGIN_SUCCESS = 500;
    private static final int COMPLIANCE_EXITED = 1000;
    private static final int COMPLIANCE_SWITCH_ACCOUNT = 1001;
    private static final int COMPLIANCE_PERIOD_RESTRICT = 1030;
    private static final int COMPLIANCE_DURATION_LIMIT = 1050;
    private static final int COMPLIANCE_AGE_LIMIT = 1100;
    private static final int COMPLIANCE_INVALID_CLIENT_OR_NETWORK_ERROR = 1200;
    private static final int COMPLIANCE_REAL_NAME_STOP = 9002;

    /**
     * Handler on the main looper. Compliance startup, compliance results and error-report
     * resolutions all run through it, so those paths touch pendingComplianceCall only from
     * main-thread tasks.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final SigmobRewardedBridge sigmobRewardedBridge = new SigmobRewardedBridge();
    /**
     * The startCompliance call still waiting for a compliance result. At most one is held, and it
     * is cleared once resolved or when its own startup throws.
     */
    private PluginCall pendingComplianceCall;
    /**
     * Guards registerComplianceCallback so the SDK receives one callback, even though both
     * initialize and startCompliance call it.
     */
    private boolean complianceCallbackRegistered = false;

    // ---------- Plugin methods ----------

    @PluginMethod
    public void initialize(PluginCall call) {
        String clientId = call.getString("clientId");
        String clientToken = call.getString("clientToken");
        // showSwitchAccount defaults to false and useAgeRange to true when absent.
        // Boolean.TRUE.equals below also turns an explicit null into false.
        Boolean showSwitchAccount = call.getBoolean("showSwitchAccount", false);
        Boolean useAgeRange = call.getBoolean("useAgeRange", true);

        if (clientId == null || clientToken == null) {
            call.reject("clientId and clientToken are required");
            return;
        }

        try {
            TapTapSdkOptions options = new TapTapSdkOptions(clientId, clientToken, 0);
            options.setEnableLog(true);

            TapTapComplianceOptions complianceOptions = new TapTapComplianceOptions(
                    Boolean.TRUE.equals(showSwitchAccount),
                    Boolean.TRUE.equals(useAgeRange)
            );
            TapTapAchievementOptions achievementOptions = new TapTapAchievementOptions(true);

            // The compliance callback is registered only after init returns without throwing. If
            // init throws, the flag stays false and startCompliance will attempt registration
            // again later.
            TapTapSdk.init(getContext(), options, complianceOptions, achievementOptions);
            registerComplianceCallback();

            JSObject result = new JSObject();
            result.put("success", true);
            call.resolve(result);
        } catch (Exception e) {
            Log.e(TAG, "TapSDK init failed", e);
            call.reject("TapSDK init failed: " + e.getMessage());
        }
    }

    @PluginMethod
    public void unlockAchievement(PluginCall call) {
        String achievementId = call.getString("achievementId");
        // A null, empty or whitespace-only id is rejected. Otherwise the id is trimmed before
        // unlocking, so " abc " unlocks "abc".
        if (achievementId == null || achievementId.trim().isEmpty()) {
            call.reject("achievementId is required");
            return;
        }

        try {
            // The call is resolved as soon as unlock returns without throwing. No callback is
            // passed, so no later outcome reaches the web side.
            TapTapAchievement.unlock(achievementId.trim());
            JSObject result = new JSObject();
            result.put("success", true);
            call.resolve(result);
        } catch (Exception e) {
            Log.e(TAG, "TapTap achievement unlock failed", e);
            call.reject("TapTap achievement unlock failed: " + e.getMessage());
        }
    }

    @PluginMethod
    public void login(PluginCall call) {
        String[] scopes = new String[]{"public_profile"};
        // The call is settled from the SDK callback. Success yields the account fields, failure
        // rejects with the SDK message, and cancel rejects with code "USER_CANCELLED" so the web
        // side can tell a cancel from an error.
        TapTapLogin.loginWithScopes(getActivity(), scopes, new TapTapCallback<TapTapAccount>() {
            @Override
            public void onSuccess(TapTapAccount account) {
                call.resolve(buildAccountResult(account));
            }

            @Override
            public void onFail(TapTapException e) {
                call.reject("Login failed: " + e.getMessage());
            }

            @Override
            public void onCancel() {
                call.reject("Login cancelled", "USER_CANCELLED");
            }
        });
    }

    @PluginMethod
    public void logout(PluginCall call) {
        try {
            // Compliance exit runs before account logout, so the compliance session ends together
            // with the login.
            TapTapCompliance.exit();
            TapTapLogin.logout();
            JSObject result = new JSObject();
            result.put("success", true);
            call.resolve(result);
        } catch (Exception e) {
            call.reject("Logout failed: " + e.getMessage());
        }
    }

    @PluginMethod
    public void getCurrentAccount(PluginCall call) {
        try {
            TapTapAccount account = TapTapLogin.getCurrentTapAccount();
            // An account without an access token counts as logged out. Any exception below also
            // resolves isLoggedIn false instead of rejecting, so this method never rejects.
            if (account == null || account.getAccessToken() == null) {
                JSObject result = new JSObject();
                result.put("isLoggedIn", false);
                call.resolve(result);
                return;
            }

            call.resolve(buildAccountResult(account));
        } catch (Exception e) {
            JSObject result = new JSObject();
            result.put("isLoggedIn", false);
            call.resolve(result);
        }
    }

    @PluginMethod
    public void startCompliance(PluginCall call) {
        String userIdentifier = call.getString("userIdentifier");
        if (userIdentifier == null || userIdentifier.trim().isEmpty()) {
            call.reject("userIdentifier is required");
            return;
        }

        if (getActivity() == null) {
            call.reject("Activity is unavailable");
            return;
        }

        registerComplianceCallback();

        // Startup runs on the main thread. On failure the slot is cleared only if it still holds
        // this call, so a newer call that replaced it keeps its place.
        mainHandler.post(() -> {
            // A new startCompliance while one is still pending rejects the older call, so it is
            // not left waiting, and the newer call takes the slot.
            if (pendingComplianceCall != null) {
                pendingComplianceCall.reject("Compliance check interrupted");
            }
            pendingComplianceCall = call;
            try {
                TapTapCompliance.startup(getActivity(), userIdentifier);
            } catch (Exception e) {
                if (pendingComplianceCall == call) {
                    pendingComplianceCall = null;
                }
                call.reject("Compliance startup failed: " + e.getMessage());
            }
        });
    }

    @PluginMethod
    public void exitCompliance(PluginCall call) {
        try {
            TapTapCompliance.exit();
            JSObject result = new JSObject();
            result.put("success", true);
            call.resolve(result);
        } catch (Exception e) {
            call.reject("Compliance exit failed: " + e.getMessage());
        }
    }

    @PluginMethod
    public void getComplianceStatus(PluginCall call) {
        JSObject result = new JSObject();
        // Either value is -1 when the SDK getter throws.
        result.put("ageRange", getComplianceAgeRange());
        result.put("remainingTime", getComplianceRemainingTime());
        call.resolve(result);
    }

    @PluginMethod
    public void initializeSigmob(PluginCall call) {
        if (getActivity() == null) {
            call.reject("Activity is unavailable");
            return;
        }

        // The Sigmob methods only check for an activity here; ad state and call resolution are
        // left entirely to sigmobRewardedBridge. isReady skips the activity check.
        sigmobRewardedBridge.initialize(getContext(), getActivity(), call);
    }

    @PluginMethod
    public void preloadSigmobRewardedAd(PluginCall call) {
        if (getActivity() == null) {
            call.reject("Activity is unavailable");
            return;
        }

        sigmobRewardedBridge.preload(getContext(), getActivity(), call);
    }

    @PluginMethod
    public void isSigmobRewardedAdReady(PluginCall call) {
        sigmobRewardedBridge.isReady(call);
    }

    @PluginMethod
    public void showSigmobRewardedAd(PluginCall call) {
        if (getActivity() == null) {
            call.reject("Activity is unavailable");
            return;
        }

        sigmobRewardedBridge.show(getContext(), getActivity(), call);
    }

    @PluginMethod
    public void logWebMessage(PluginCall call) {
        // A missing level falls back to "log", which, like any unrecognized level, is written at
        // info. A missing message is logged as an empty string, and tag defaults to "WebConsole".
        String level = call.getString("level", "log");
        String tag = call.getString("tag", "WebConsole");
        String message = call.getString("message", "");
        if (message == null) {
            message = "";
        }
        if (level == null) {
            level = "log";
        }

        switch (level) {
            case "debug":
                Log.d(tag, message);
                break;
            case "info":
                Log.i(tag, message);
                break;
            case "warn":
                Log.w(tag, message);
                break;
            case "error":
                Log.e(tag, message);
                break;
            default:
                Log.i(tag, message);
                break;
        }

        JSObject result = new JSObject();
        result.put("success", true);
        call.resolve(result);
    }

    @PluginMethod
    public void submitErrorReport(PluginCall call) {
        String message = call.getString("message");
        if (message == null || message.trim().isEmpty()) {
            call.reject("message is required");
            return;
        }

        JSObject payload = new JSObject();
        putOptionalString(payload, "userId", call.getString("userId"));
        // appId falls back to ERROR_REPORT_APP_ID. putOptionalString drops null or empty values,
        // so absent fields are left out of the JSON rather than sent empty.
        putOptionalString(payload, "appId", call.getString("appId", ERROR_REPORT_APP_ID));
        putOptionalString(payload, "message", message);
        putOptionalString(payload, "errorStack", call.getString("errorStack"));
        putOptionalString(payload, "gameStage", call.getString("gameStage"));
        putOptionalString(payload, "gameVersion", call.getString("gameVersion"));
        putOptionalString(payload, "extraInfo", call.getString("extraInfo"));

        // The HTTP post runs on a new thread so the network stays off the main thread. The call
        // always resolves, with success false on any failure, and never rejects once the message
        // has passed validation.
        new Thread(() -> {
            boolean success = postErrorReport(payload.toString());
            JSObject result = new JSObject();
            result.put("success", success);
            mainHandler.post(() -> call.resolve(result));
        }).start();
    }

    // ---------- Helpers ----------

    private JSObject buildAccountResult(TapTapAccount account) {
        // isLoggedIn is true even for a null account. Null string fields become empty strings, and
        // hasToken reports only whether a token exists, never the token itself.
        JSObject result = new JSObject();
        result.put("isLoggedIn", true);

        if (account != null) {
            result.put("openId", account.getOpenId() != null ? account.getOpenId() : "");
            result.put("unionId", account.getUnionId() != null ? account.getUnionId() : "");
            result.put("name", account.getName() != null ? account.getName() : "");
            result.put("avatar", account.getAvatar() != null ? account.getAvatar() : "");
            result.put("hasToken", account.getAccessToken() != null);
        }

        return result;
    }

    private void putOptionalString(JSObject object, String key, String value) {
        // Skips null and empty strings but keeps whitespace-only ones.
        if (value != null && !value.isEmpty()) {
            object.put(key, value);
        }
    }

    private boolean postErrorReport(String jsonPayload) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(getConfig().getString("errorReportUrl", ERROR_REPORT_URL));
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");

            byte[] payload = jsonPayload.getBytes(StandardCharsets.UTF_8);
            // Fixed-length streaming declares the UTF-8 byte count as the body length, so the body
            // is not chunked. Because the count is in bytes, non-ASCII text in the message is
            // sized correctly.
            connection.setFixedLengthStreamingMode(payload.length);
            try (OutputStream outputStream = connection.getOutputStream()) {
                outputStream.write(payload);
            }

            int statusCode = connection.getResponseCode();
            // Any 2xx status counts as success: 201 returns true, while 302 or 500 return false.
            // Exceptions, including the 10000 ms connect or read timeouts, are logged as warnings
            // and return false.
            return statusCode >= 200 && statusCode < 300;
        } catch (Exception e) {
            Log.w(TAG, "Submit error report failed", e);
            return false;
        } finally {
            if (connection != null) {
                // disconnect sits in finally so the connection is released on both the success and
                // failure paths.
                connection.disconnect();
            }
        }
    }

    // ---------- TapTap Compliance ----------

    private void registerComplianceCallback() {
        // Returning early keeps repeated initialize or startCompliance calls from stacking several
        // callbacks, each of which would emit its own event per result.
        if (complianceCallbackRegistered) {
            return;
        }
        TapTapCompliance.registerComplianceCallback(new TapTapComplianceCallback() {
            @Override
            public void onComplianceResult(int code, Map<String, ?> extra) {
                handleComplianceResult(code, extra);
            }
        });
        complianceCallbackRegistered = true;
    }

    private void handleComplianceResult(int code, Map<String, ?> extra) {
        // The result is built and delivered on the main thread. The event reaches every listener,
        // while the parked call, if any, is resolved once and cleared, so later results reach only
        // the listeners.
        mainHandler.post(() -> {
            JSObject result = buildComplianceResult(code, extra);
            notifyListeners("complianceResult", result);

            if (pendingComplianceCall != null) {
                pendingComplianceCall.resolve(result);
                pendingComplianceCall = null;
            }
        });
    }

    private JSObject buildComplianceResult(int code, Map<String, ?> extra) {
        JSObject result = new JSObject();
        result.put("code", code);
        // allowed is true only for COMPLIANCE_LOGIN_SUCCESS; every other code, including unlisted
        // ones, gives false. extra is sent as its Map.toString text, not as nested JSON.
        result.put("allowed", code == COMPLIANCE_LOGIN_SUCCESS);
        result.put("message", getComplianceMessage(code));
        result.put("ageRange", getComplianceAgeRange());
        result.put("remainingTime", getComplianceRemainingTime());
        if (extra != null) {
            result.put("extra", extra.toString());
        }
        return result;
    }

    private int getComplianceAgeRange() {
        try {
            return TapTapCompliance.getAgeRange();
        } catch (Exception e) {
            // -1 marks a value that could not be read; getComplianceRemainingTime uses the same
            // convention.
            return -1;
        }
    }

    private int getComplianceRemainingTime() {
        try {
            return TapTapCompliance.getRemainingTime();
        } catch (Exception e) {
            return -1;
        }
    }

    private String getComplianceMessage(int code) {
        // Each known code maps to a fixed user-facing message. Any other code falls to the default
        // generic failure message.
        switch (code) {
            case COMPLIANCE_LOGIN_SUCCESS:
                return "防沉迷认证通过";
            case COMPLIANCE_EXITED:
                return "防沉迷认证已退出，请重新登录";
            case COMPLIANCE_SWITCH_ACCOUNT:
                return "已切换 TapTap 账号，请重新登录";
            case COMPLIANCE_PERIOD_RESTRICT:
                return "当前时间段不可进行游戏";
            case COMPLIANCE_DURATION_LIMIT:
                return "今日可玩时长已用完";
            case COMPLIANCE_AGE_LIMIT:
                return "当前账号未达到游戏适龄要求";
            case COMPLIANCE_INVALID_CLIENT_OR_NETWORK_ERROR:
                return "防沉迷认证请求失败，请检查网络或 TapTap 应用配置";
            case COMPLIANCE_REAL_NAME_STOP:
                return "实名认证未完成，请重新认证";
            default:
                return "防沉迷认证未通过";
        }
    }

    @Override
    protected void handleOnDestroy() {
        // The ad bridge is destroyed before the base class teardown runs.
        sigmobRewardedBridge.destroy();
        super.handleOnDestroy();
    }
}
