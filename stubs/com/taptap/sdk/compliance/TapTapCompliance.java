/*
 * Stand-in for the TapTap anti-addiction check. No TapTap service is reachable here: after init
 * every user passes (500) as an adult with an hour of play counted from startup; before init the
 * check answers 1200, an invalid client. exit answers 1000 once a check had passed.
 */
package com.taptap.sdk.compliance;

import android.app.Activity;
import android.util.Log;

import com.taptap.sdk.core.TapTapSdk;

import java.util.Collections;

public final class TapTapCompliance {
    private static final int PASSED = 500;
    private static final int EXITED = 1000;
    private static final int INVALID_CLIENT = 1200;
    private static final int ADULT_AGE_RANGE = 18;
    private static final int PLAY_SECONDS = 3600;

    private TapTapCompliance() {
    }

    public static void registerComplianceCallback(TapTapComplianceCallback callback) {
        TapTapSdk.state().complianceCallback = callback;
    }

    /**
     * Answers at once on the calling thread, while TapTap's startup runs its check asynchronously
     * through its own screens.
     */
    public static void startup(Activity activity, String userIdentifier) {
        TapTapSdk sdk = TapTapSdk.state();
        int code = INVALID_CLIENT;
        if (sdk.options != null) {
            sdk.passedUserIdentifier = userIdentifier;
            sdk.passedAtMillis = System.currentTimeMillis();
            code = PASSED;
        }
        Log.i(TapTapSdk.TAG, "compliance startup " + userIdentifier + ": " + code);
        answer(sdk, code, userIdentifier);
    }

    public static void exit() {
        TapTapSdk sdk = TapTapSdk.state();
        String userIdentifier = sdk.passedUserIdentifier;
        if (userIdentifier != null) {
            sdk.passedUserIdentifier = null;
            answer(sdk, EXITED, userIdentifier);
        }
    }

    public static int getAgeRange() {
        return TapTapSdk.initialized().passedUserIdentifier != null ? ADULT_AGE_RANGE : -1;
    }

    public static int getRemainingTime() {
        TapTapSdk sdk = TapTapSdk.initialized();
        if (sdk.passedUserIdentifier == null) {
            return -1;
        }
        long playedSeconds = (System.currentTimeMillis() - sdk.passedAtMillis) / 1000L;
        return (int) Math.max(0L, PLAY_SECONDS - playedSeconds);
    }

    private static void answer(TapTapSdk sdk, int code, String userIdentifier) {
        if (sdk.complianceCallback != null) {
            sdk.complianceCallback.onComplianceResult(code, Collections.singletonMap("userIdentifier", userIdentifier));
        }
    }
}
