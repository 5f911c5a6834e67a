/*
 * Stand-in for TapTap achievements: after init it records each unlocked id in the app's SDK state.
 */
package com.taptap.sdk.achievement;

import android.util.Log;

import com.taptap.sdk.core.TapTapSdk;

public final class TapTapAchievement {
    private TapTapAchievement() {
    }

    public static void unlock(String achievementId) {
        TapTapSdk.initialized().unlockedAchievements.add(achievementId);
        Log.i(TapTapSdk.TAG, "achievement unlocked: " + achievementId);
    }
}
