/*
 * Stand-in for the WindMill (ToBID) SDK's ad-network init listener.
 */
package com.windmill.sdk;

public interface WMNetworkInitListener {
    void onNetworkInitBefore(int channelId, Object initInstance);

    void onNetworkInitSuccess(int channelId);

    void onNetworkInitFailed(int channelId, int errorCode, String message);
}
