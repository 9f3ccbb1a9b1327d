// Stand-in for Capacitor's Plugin base class (Capacitor's Android library is not served here).
package com.getcapacitor;

import android.content.Context;
import android.content.pm.PackageManager;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

public class Plugin {

    Bridge bridge;

    public Context getContext() {
        return bridge.getActivity();
    }

    /** Delivers a plugin event and its data to the bridge's web view. */
    protected void notifyListeners(String eventName, JSObject data) {
        // Dispatches a window CustomEvent here, whereas Capacitor's notifyListeners reaches only
        // the listeners the page added on the plugin.
        bridge.emit(eventName, data.toString());
    }

    /** GRANTED when Android has granted every permission listed for the alias. */
    protected PermissionState getPermissionState(String alias) {
        for (String permission : permissionsFor(alias)) {
            if (getContext().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return PermissionState.DENIED;
            }
        }
        return PermissionState.GRANTED;
    }

    /** Asks Android for the alias's permissions; the named @PermissionCallback runs with the call on the answer. */
    protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        bridge.requestPermissions(this, permissionsFor(alias), call, callbackName);
    }

    private String[] permissionsFor(String alias) {
        for (Permission p : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
            if (p.alias().equals(alias)) return p.strings();
        }
        return new String[0];
    }
}
