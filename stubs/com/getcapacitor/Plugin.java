/*
 * Stand-in for Capacitor's Plugin base class. The host hands the plugin its activity and config
 * through attach and hears what it passes to notifyListeners.
 */
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

public class Plugin {
    /** Receives each event the plugin sends to the web layer. */
    public interface EventListener {
        void onEvent(String eventName, JSObject data);
    }

    private Activity activity;
    private PluginConfig config;
    private EventListener eventListener;

    public void attach(Activity activity, PluginConfig config, EventListener eventListener) {
        this.activity = activity;
        this.config = config;
        this.eventListener = eventListener;
    }

    public Context getContext() {
        return activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public PluginConfig getConfig() {
        return config;
    }

    protected void notifyListeners(String eventName, JSObject data) {
        if (eventListener != null) {
            eventListener.onEvent(eventName, data);
        }
    }

    protected void handleOnDestroy() {
    }
}
