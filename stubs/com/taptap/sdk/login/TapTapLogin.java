/*
 * Stand-in for TapTap login. No TapTap sign-in service is reachable here: after init it signs in
 * an account it makes on this device, answering on the main thread as the real sign-in page would.
 */
package com.taptap.sdk.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;

import java.util.UUID;

public final class TapTapLogin {
    private TapTapLogin() {
    }

    public static void loginWithScopes(Activity activity, String[] scopes, TapTapCallback<TapTapAccount> callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            TapTapSdk sdk;
            try {
                sdk = TapTapSdk.initialized();
            } catch (IllegalStateException e) {
                callback.onFail(new TapTapException(e.getMessage()));
                return;
            }
            String unionId = UUID.randomUUID().toString();
            String openId = UUID.nameUUIDFromBytes((sdk.options.getClientId() + unionId).getBytes()).toString();
            sdk.account = new TapTapAccount(openId, unionId, "TapTap player " + unionId.substring(0, 8),
                    "avatar://" + unionId, UUID.randomUUID().toString());
            Log.i(TapTapSdk.TAG, "login openId=" + openId + " scopes=" + String.join(",", scopes));
            callback.onSuccess(sdk.account);
        });
    }

    public static TapTapAccount getCurrentTapAccount() {
        return TapTapSdk.state().account;
    }

    public static void logout() {
        TapTapSdk.state().account = null;
    }
}
