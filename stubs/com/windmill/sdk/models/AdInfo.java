/*
 * Stand-in for the WindMill (ToBID) SDK's description of a shown ad.
 */
package com.windmill.sdk.models;

public class AdInfo {
    private final String placementId;
    private final String loadId;

    public AdInfo(String placementId, String loadId) {
        this.placementId = placementId;
        this.loadId = loadId;
    }

    public String getPlacementId() {
        return placementId;
    }

    /**
     * Fixed here, whereas the real SDK reports the serving network's id, name, placement and eCPM.
     */
    public String getNetworkPlacementId() {
        return placementId;
    }

    public int getNetworkId() {
        return 9;
    }

    public String getNetworkName() {
        return "sigmob";
    }

    public String getLoadId() {
        return loadId;
    }

    public String geteCPM() {
        return "0";
    }

    public String getCurrency() {
        return "CNY";
    }

    @Override
    public String toString() {
        return "AdInfo{placementId=" + placementId + ", loadId=" + loadId + "}";
    }
}
