/*
 * Stand-in for the WindMill (ToBID) SDK's privacy controller: the app says which device data the
 * SDK may read and hands it the identifiers itself.
 */
package com.windmill.sdk;

public abstract class WMCustomController {
    public abstract boolean isCanUsePermissionRecordAudio();

    public abstract boolean isCanUseMacAddress();

    public abstract boolean isCanUseLocation();

    public abstract boolean isCanUsePhoneState();

    public abstract boolean isCanUseWifiState();

    public abstract boolean isCanUseWriteExternal();

    public abstract boolean isCanUseAndroidId();

    public abstract boolean isCanUseOaid();

    public abstract boolean isCanUseAppList();

    public abstract String getAndroidId();

    public abstract String getMacAddress();

    public abstract String getDevImei();

    public abstract String getDevOaid();
}
