// Stand-in for Capacitor's JSObject (Capacitor's Android library is not served here):
// a JSON object whose put calls throw no checked exception.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {

    @Override
    public JSObject put(String key, boolean value) {
        return put(key, (Object) value);
    }

    @Override
    public JSObject put(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException e) {
            // Throws here, whereas Capacitor's JSObject silently ignores the JSONException.
            throw new IllegalArgumentException(e);
        }
        return this;
    }
}
