/*
 * Stand-in for the WindMill (ToBID) SDK's shared instance. No ad service is reachable here, so the
 * privacy and targeting settings have nothing to act on; start begins each configured ad network
 * at once.
 */
package com.windmill.sdk;

import android.app.Activity;
import android.content.Context;

public class WindMillAd {
    private static final int ERROR_INVALID_APP_ID = 600100;
    private static final WindMillAd SHARED = new WindMillAd();

    private WMNetworkInitListener networkInitListener;
    private WMNetworkConfig networkConfig;

    public interface WindMillAdInitListener {
        void onInitSuccess();

        void onInitFailed(int errorCode, String errorMsg);
    }

    public static WindMillAd sharedAds() {
        return SHARED;
    }

    /**
     * Fixed value here, whereas the real SDK returns its own version string.
     */
    public static String getVersion() {
        return "stand-in-1.0";
    }

    public static void requestPermission(Activity activity) {
    }

    public void setOAIDCertPem(String pem) {
    }

    public void setUserAge(int userAge) {
    }

    public void setAdult(boolean adult) {
    }

    public void setPersonalizedAdvertisingOn(boolean on) {
    }

    public void setIsAgeRestrictedUser(WindMillUserAgeStatus status) {
    }

    public void setUserGDPRConsentStatus(WindMillConsentStatus status) {
    }

    public void setDebugEnable(boolean debugEnable) {
    }

    public void setNetworkInitListener(WMNetworkInitListener listener) {
        this.networkInitListener = listener;
    }

    public void setInitNetworkConfig(WMNetworkConfig networkConfig) {
        this.networkConfig = networkConfig;
    }

    /**
     * Unlike the real SDK, this starts nothing: it reports configured networks as initialized,
     * then success, at once on the calling thread.
     */
    public void startWithAppId(Context context, String appId, WMAdConfig config, WindMillAdInitListener listener) {
        if (appId == null || appId.isEmpty()) {
            listener.onInitFailed(ERROR_INVALID_APP_ID, "appId is empty");
            return;
        }
        if (networkConfig != null && networkInitListener != null) {
            for (WMAdnInitConfig initConfig : networkConfig.getInitConfigs()) {
                networkInitListener.onNetworkInitBefore(initConfig.getChannelId(), initConfig);
                networkInitListener.onNetworkInitSuccess(initConfig.getChannelId());
            }
        }
        listener.onInitSuccess();
    }
}
