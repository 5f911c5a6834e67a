/*
 * Stand-in for the WindMill (ToBID) rewarded ad. No ad service is reachable here: a load fills the
 * ad on the main looper, or fails for an empty placement id, and a show plays it through to its
 * reward and close, after which it must be loaded again.
 */
package com.windmill.sdk.reward;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.windmill.sdk.WindMillError;
import com.windmill.sdk.models.AdInfo;

import java.util.HashMap;
import java.util.UUID;

public class WMRewardAd {
    private static final int ERROR_NO_PLACEMENT = 600201;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final WMRewardAdRequest request;
    private WMRewardAdListener listener;
    private String loadId;
    private String loadFailMessages;
    private boolean ready;
    private boolean destroyed;

    public WMRewardAd(Activity activity, WMRewardAdRequest request) {
        this.request = request;
    }

    public void setRewardedAdListener(WMRewardAdListener listener) {
        this.listener = listener;
    }

    public boolean loadAd() {
        String placementId = request.getPlacementId();
        mainHandler.post(() -> {
            if (destroyed) {
                return;
            }
            if (placementId == null || placementId.isEmpty()) {
                loadFailMessages = "placement id is empty";
                listener.onVideoAdLoadError(new WindMillError(ERROR_NO_PLACEMENT, loadFailMessages), placementId);
                return;
            }
            loadFailMessages = null;
            loadId = UUID.randomUUID().toString();
            ready = true;
            listener.onVideoAdLoadSuccess(placementId);
        });
        return true;
    }

    public boolean isReady() {
        return ready;
    }

    public boolean show(Activity activity, HashMap<String, String> options) {
        if (!ready) {
            return false;
        }
        AdInfo info = new AdInfo(request.getPlacementId(), loadId);
        mainHandler.post(() -> {
            if (destroyed) {
                return;
            }
            listener.onVideoAdPlayStart(info);
            listener.onVideoRewarded(info, new WMRewardInfo(true));
            listener.onVideoAdPlayEnd(info);
            ready = false;
            listener.onVideoAdClosed(info);
        });
        return true;
    }

    public String getLoadFailMessages() {
        return loadFailMessages;
    }

    public void destroy() {
        destroyed = true;
        ready = false;
    }
}
