/*
 * Stand-in for the MSA OAID SDK. The OAID comes from a device service that isn't here, so this
 * makes the device's OAID from its build fingerprint: the same on every call on one device.
 */
package com.bun.miitmdid.core;

import android.content.Context;
import android.os.Build;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class MdidSdkHelper {
    private static final int INIT_OK = 0;

    private MdidSdkHelper() {
    }

    public static int InitSdk(Context context, boolean isLogOn, IIdentifierListener listener) {
        listener.OnSupport(true, new DeviceIdSupplier());
        return INIT_OK;
    }

    /** Public so that callers may reach getOAID by reflection. */
    public static final class DeviceIdSupplier implements IdSupplier {
        @Override
        public String getOAID() {
            String device = Build.MANUFACTURER + "/" + Build.MODEL + "/" + Build.FINGERPRINT;
            return UUID.nameUUIDFromBytes(device.getBytes(StandardCharsets.UTF_8)).toString();
        }
    }
}
