// Stand-in for Capacitor's PluginCall (Capacitor's Android library is not served here):
// the options of one call from the web page, and the answer that the plugin gives.
package com.getcapacitor;

public class PluginCall {

    private final JSObject options;
    private JSObject result;
    private String error;

    public PluginCall(JSObject options) {
        this.options = options;
    }

    public String getString(String key, String defaultValue) {
        // optString turns numbers into text, whereas Capacitor's getString gives the default for
        // any value that is not a string.
        return options.optString(key, defaultValue);
    }

    public Boolean getBoolean(String key, Boolean defaultValue) {
        Object value = options.opt(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject data) {
        result = data;
    }

    public void reject(String message) {
        error = message;
    }

    /** The resolved data, or null while the call is unanswered or rejected. */
    public JSObject getResult() {
        return result;
    }

    public String getError() {
        return error;
    }
}
