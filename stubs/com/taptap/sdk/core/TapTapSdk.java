/*
 * Stand-in for the TapTap SDK's entry point. TapTap's sign-in, achievement and anti-addiction
 * services can't be had here, so this keeps the SDK state of the running app: the options init
 * was given, the signed-in account, the compliance callback and the user that passed the check,
 * and the unlocked achievements. Each app (each Robolectric test) gets its own state.
 */
package com.taptap.sdk.core;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.taptap.sdk.achievement.options.TapTapAchievementOptions;
import com.taptap.sdk.compliance.TapTapComplianceCallback;
import com.taptap.sdk.compliance.option.TapTapComplianceOptions;
import com.taptap.sdk.login.TapTapAccount;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class TapTapSdk {
    public static final String TAG = "TapTapSdk";
    private static final Map<Application, TapTapSdk> STATES = new WeakHashMap<>();

    public TapTapSdkOptions options;
    public TapTapAccount account;
    public TapTapComplianceCallback complianceCallback;
    public String passedUserIdentifier;
    public long passedAtMillis;
    public final Set<String> unlockedAchievements = new LinkedHashSet<>();

    public static void init(Context context, TapTapSdkOptions options,
            TapTapComplianceOptions complianceOptions, TapTapAchievementOptions achievementOptions) {
        TapTapSdk state = state();
        state.options = options;
        Log.i(TAG, "init clientId=" + options.getClientId());
    }

    /** The SDK state of the running app. */
    public static synchronized TapTapSdk state() {
        return STATES.computeIfAbsent(ActivityThread.currentApplication(), app -> new TapTapSdk());
    }

    /** The state of the running app, or an exception saying init has not run. */
    public static TapTapSdk initialized() {
        TapTapSdk state = state();
        if (state.options == null) {
            throw new IllegalStateException("TapTapSdk.init has not been called");
        }
        return state;
    }
}
