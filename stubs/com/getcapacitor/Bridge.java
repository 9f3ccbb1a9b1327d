// Stand-in for Capacitor's Bridge (Capacitor's Android library is not served here): holds the
// web view and the plugin instances, runs the page's calls on them and hands on permission answers.
package com.getcapacitor;

import android.app.Activity;
import android.webkit.WebView;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.PermissionCallback;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Bridge {

    private final Activity activity;
    private final WebView webView;
    private final Map<String, Plugin> plugins = new HashMap<>();
    private final Map<Integer, Runnable> permissionCallbacks = new HashMap<>();
    private int nextRequestCode = 1;

    Bridge(Activity activity, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        this.webView = new WebView(activity);
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.bridge = this;
                plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create plugin " + pluginClass.getName(), e);
            }
        }
    }

    public WebView getWebView() {
        return webView;
    }

    public Activity getActivity() {
        return activity;
    }

    /** Runs a @PluginMethod as the web page calls it; an unknown plugin or method rejects the call. */
    public PluginCall callPluginMethod(String pluginName, String methodName, JSObject options) {
        PluginCall call = new PluginCall(options);
        Plugin plugin = plugins.get(pluginName);
        if (plugin == null) {
            call.reject("Plugin " + pluginName + " is not registered");
        } else {
            // Runs the method at once on the calling thread, so getResult is ready on return;
            // Capacitor's Bridge instead queues plugin calls on its own background thread.
            invoke(plugin, methodName, PluginMethod.class, call);
        }
        return call;
    }

    void emit(String event, String detailJson) {
        String js = "window.dispatchEvent(new CustomEvent('" + event + "',{detail:" + detailJson + "}));";
        activity.runOnUiThread(() -> webView.evaluateJavascript(js, null));
    }

    void requestPermissions(Plugin plugin, String[] permissions, PluginCall call, String callbackName) {
        int requestCode = nextRequestCode++;
        permissionCallbacks.put(requestCode, () -> invoke(plugin, callbackName, PermissionCallback.class, call));
        activity.requestPermissions(permissions, requestCode);
    }

    void onRequestPermissionsResult(int requestCode) {
        Runnable callback = permissionCallbacks.remove(requestCode);
        if (callback != null) callback.run();
    }

    private void invoke(Plugin plugin, String methodName, Class<? extends Annotation> marker, PluginCall call) {
        try {
            Method method = plugin.getClass().getDeclaredMethod(methodName, PluginCall.class);
            if (!method.isAnnotationPresent(marker)) throw new NoSuchMethodException(methodName);
            method.setAccessible(true);
            method.invoke(plugin, call);
        } catch (NoSuchMethodException e) {
            call.reject("Method " + methodName + " not found");
        } catch (InvocationTargetException e) {
            call.reject(String.valueOf(e.getCause()));
        } catch (IllegalAccessException e) {
            call.reject(e.toString());
        }
    }
}
