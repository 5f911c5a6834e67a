/*
 * Stand-in for the WindMill (ToBID) SDK's init config of one ad network.
 */
package com.windmill.sdk;

public class WMAdnInitConfig {
    private final int channelId;
    private final String appId;
    private final String appKey;

    public WMAdnInitConfig(int channelId, String appId) {
        this(channelId, appId, null);
    }

    public WMAdnInitConfig(int channelId, String appId, String appKey) {
        this.channelId = channelId;
        this.appId = appId;
        this.appKey = appKey;
    }

    public int getChannelId() {
        return channelId;
    }
}
