/*
 * Stand-in for Capacitor's PluginCall: one call from the web layer with its data, settled by
 * resolve or reject. The host reads how it ended from the getters below.
 */
package com.getcapacitor;

public class PluginCall {
    private final String methodName;
    private final JSObject data;
    private volatile JSObject result;
    private volatile String errorMessage;
    private volatile String errorCode;
    private volatile JSObject errorData;

    public PluginCall(String methodName, JSObject data) {
        this.methodName = methodName;
        this.data = data;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        Object value = data.opt(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Boolean getBoolean(String key, Boolean defaultValue) {
        Object value = data.opt(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public void resolve(JSObject data) {
        result = data;
    }

    public void reject(String message) {
        reject(message, null, null);
    }

    public void reject(String message, String code) {
        reject(message, code, null);
    }

    public void reject(String message, JSObject data) {
        reject(message, null, data);
    }

    private void reject(String message, String code, JSObject data) {
        errorCode = code;
        errorData = data;
        errorMessage = message;
    }

    /** The data of the resolution, or null while the call is not resolved. */
    public JSObject getResult() {
        return result;
    }

    /** The rejection message, or null while the call is not rejected. */
    public String getErrorMessage() {
        return errorMessage;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public JSObject getErrorData() {
        return errorData;
    }
}
