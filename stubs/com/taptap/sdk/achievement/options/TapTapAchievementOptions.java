/*
 * Stand-in for the TapTap SDK's achievement options.
 */
package com.taptap.sdk.achievement.options;

public class TapTapAchievementOptions {
    private final boolean enableToast;

    public TapTapAchievementOptions(boolean enableToast) {
        this.enableToast = enableToast;
    }
}
