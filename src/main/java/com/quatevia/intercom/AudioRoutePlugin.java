/*
 * Exposes call-audio control to the web layer as Capacitor plugin methods. startCall puts the
 * AudioManager into communication mode, tries the Bluetooth SCO route, starts MicForegroundService
 * and takes transient exclusive focus, and endCall undoes each of those steps. setRoute and
 * getDevices change or inspect the output while a call runs. Routing uses the communication-device
 * API on Android 12 and later and the older SCO and speakerphone switches below it, with both
 * paths finding devices through findDevice. The bluetoothRoute flag is shared between setRoute and
 * the focus listener, so regaining focus restores Bluetooth only when Bluetooth was the last route
 * chosen.
 */
package com.quatevia.intercom;

import android.Manifest;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * AudioRoutePlugin
 * ----------------
 * Call audio routing for the intercom.
 *
 *  - Routes call audio to Bluetooth / earpiece / speaker / wired
 *    using the Android 12+ Communication-Device API, with a
 *    legacy SCO fallback on Android 11 and older devices.
 *  - Requests AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE on the voice-call
 *    stream for the duration of a call.
 *  - Starts a microphone foreground service during a call.
 *  - Emits "audiofocus" events to JS on focus loss and gain.
 */
@CapacitorPlugin(
    name = "AudioRoute",
    permissions = {
        @Permission(alias = "bluetooth", strings = { Manifest.permission.BLUETOOTH_CONNECT })
    }
)
public class AudioRoutePlugin extends Plugin {

    // Created once per call by ensureFocusListener and cleared by endCall. While it is non-null, a
    // second startCall does not request focus again, and this same instance must be passed to
    // abandonAudioFocus so the release matches the request.
    private AudioManager.OnAudioFocusChangeListener focusListener;
    // True unless setRoute last chose a non-Bluetooth target, and startCall resets it to true. The
    // focus listener reads it on gain to decide whether to reroute to Bluetooth.
    private boolean bluetoothRoute = true;

    private AudioManager am() {
        return (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    // Sends {state: "loss"} or {state: "gain"} to JS listeners registered for "audiofocus".
    private void notifyFocus(String state) {
        JSObject d = new JSObject();
        d.put("state", state);
        notifyListeners("audiofocus", d);
    }

    // Returns early while a listener exists, so repeated startCall calls keep a single focus
    // request outstanding.
    private void ensureFocusListener() {
        if (focusListener != null) return;
        focusListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int change) {
                // All three kinds of loss, including the duckable one, are reported to JS as the
                // same "loss", and no audio setting is changed on loss.
                if (change == AudioManager.AUDIOFOCUS_LOSS
                        || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                        || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                    notifyFocus("loss");
                } else if (change == AudioManager.AUDIOFOCUS_GAIN
                        || change == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) {
                    // Put the call back onto Bluetooth when focus returns,
                    // unless setRoute moved it elsewhere.
                    try {
                        AudioManager a = am();
                        // Communication mode is applied again before rerouting, so the Bluetooth
                        // route is set under the same mode that startCall uses.
                        a.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        if (bluetoothRoute) routeToBluetooth(a);
                    } catch (Exception ignored) {}
                    // Gain is reported even if rerouting threw, because the exception above is
                    // swallowed.
                    notifyFocus("gain");
                }
            }
        };
        try {
            // Requests focus on STREAM_VOICE_CALL with exclusive transient gain. The result code
            // is not checked, so a denied request still leaves focusListener set.
            am().requestAudioFocus(
                focusListener,
                AudioManager.STREAM_VOICE_CALL,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE
            );
        } catch (Exception ignored) {}
    }

    /** Toggle hardware volume-key capture on/off. */
    @PluginMethod
    public void setHardwareCapture(PluginCall call) {
        // Boolean.TRUE.equals turns a missing or null "enabled" into false.
        // MainActivity.dispatchKeyEvent reads the static field on every key.
        MainActivity.CAPTURE_HARDWARE = Boolean.TRUE.equals(call.getBoolean("enabled", false));
        call.resolve();
    }

    /**
     * Ask for BLUETOOTH_CONNECT on Android 12+.
     * Resolves immediately if it is already granted.
     */
    @PluginMethod
    public void ensurePermission(PluginCall call) {
        // BLUETOOTH_CONNECT is a runtime permission only from Android 12 (API 31), so older
        // versions resolve at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (getPermissionState("bluetooth") != PermissionState.GRANTED) {
                // The call is held and later resolved in permCallback, which is named here by
                // string.
                requestPermissionForAlias("bluetooth", call, "permCallback");
                return;
            }
        }
        call.resolve();
    }

    // Resolves whether the user granted or denied, so the result carries no grant status.
    @PermissionCallback
    private void permCallback(PluginCall call) {
        call.resolve();
    }

    /**
     * Begin an intercom call session: communication audio mode,
     * Bluetooth route, foreground mic service and audio-focus hold.
     * Returns whether Bluetooth routing succeeded.
     */
    @PluginMethod
    public void startCall(PluginCall call) {
        AudioManager a = am();
        a.setMode(AudioManager.MODE_IN_COMMUNICATION);
        // Reset before routing, so a non-Bluetooth route chosen by setRoute in an earlier call
        // does not block focus-gain rerouting in this one.
        bluetoothRoute = true;
        // False means no SCO output was found or the switch failed, and the call still starts on
        // the current route.
        boolean bt = routeToBluetooth(a);

        // A failure to start the service is ignored, so the call carries on without it.
        try { MicForegroundService.start(getContext()); } catch (Exception ignored) {}

        ensureFocusListener();

        JSObject res = new JSObject();
        res.put("mode", "communication");
        // Example result when no Bluetooth headset is connected: {mode: "communication",
        // bluetooth: false}.
        res.put("bluetooth", bt);
        call.resolve(res);
    }

    /** Tear the call session down and release audio. */
    @PluginMethod
    public void endCall(PluginCall call) {
        try { MicForegroundService.stop(getContext()); } catch (Exception ignored) {}

        AudioManager a = am();
        if (focusListener != null) {
            try { a.abandonAudioFocus(focusListener); } catch (Exception ignored) {}
            // Cleared so that the next startCall builds and requests a fresh listener.
            focusListener = null;
        }
        // Mirrors the two routing paths: API 31+ clears the communication device, while older
        // versions turn off SCO and speakerphone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            a.clearCommunicationDevice();
        } else {
            a.setBluetoothScoOn(false);
            a.stopBluetoothSco();
            a.setSpeakerphoneOn(false);
        }
        // Normal mode is restored last, after the route has been released.
        a.setMode(AudioManager.MODE_NORMAL);
        call.resolve();
    }

    /**
     * Move the call to a specific route: 'bluetooth' | 'earpiece' |
     * 'speaker' | 'wired' | 'auto'.
     */
    @PluginMethod
    public void setRoute(PluginCall call) {
        // A missing route becomes "auto". Any unknown string also falls to the default branch, but
        // it is echoed back unchanged in the result.
        String target = call.getString("route", "auto");
        AudioManager a = am();
        a.setMode(AudioManager.MODE_IN_COMMUNICATION);
        // Any target other than "bluetooth", including "auto", turns off Bluetooth restoration on
        // focus gain.
        bluetoothRoute = "bluetooth".equals(target);

        boolean ok;
        switch (target) {
            case "bluetooth": ok = routeToBluetooth(a); break;
            case "earpiece":  ok = routeToType(a, AudioDeviceInfo.TYPE_BUILTIN_EARPIECE); break;
            case "speaker":   ok = routeToType(a, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER); break;
            // Matches TYPE_WIRED_HEADSET only. TYPE_WIRED_HEADPHONES, which typeName also labels
            // "wired", is not a target here.
            case "wired":     ok = routeToType(a, AudioDeviceInfo.TYPE_WIRED_HEADSET); break;
            default:          ok = routeAuto(a);
        }

        JSObject res = new JSObject();
        // Carries the routing helper's result. Below API 31, earpiece, speaker, wired and auto
        // always report true.
        res.put("ok", ok);
        res.put("route", target);
        call.resolve(res);
    }

    /** List connected output devices. */
    @PluginMethod
    public void getDevices(PluginCall call) {
        AudioManager a = am();
        JSArray arr = new JSArray();
        // AudioManager.getDevices needs API 23, so below that the list is empty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (AudioDeviceInfo d : a.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                JSObject o = new JSObject();
                // Only the mapped type name is returned, so two devices of the same kind appear as
                // identical entries.
                o.put("type", typeName(d.getType()));
                arr.put(o);
            }
        }
        JSObject res = new JSObject();
        res.put("devices", arr);
        call.resolve(res);
    }

    // ---------------- internals ----------------

    private boolean routeToBluetooth(AudioManager a) {
        // On API 31+ the first SCO output becomes the communication device, and the boolean from
        // setCommunicationDevice is passed straight through.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AudioDeviceInfo bt = findDevice(a, AudioDeviceInfo.TYPE_BLUETOOTH_SCO);
            if (bt != null) {
                return a.setCommunicationDevice(bt);
            }
            return false;
        }
        // Legacy path (API < 31): no SCO device listed means no headset
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && findDevice(a, AudioDeviceInfo.TYPE_BLUETOOTH_SCO) == null) {
            return false;
        }
        // Reached on API 23–30 when an SCO device is listed, and on anything below API 23 where
        // that check is skipped. SCO is started and marked on, speakerphone is turned off, and
        // only an exception yields false.
        try {
            a.startBluetoothSco();
            a.setBluetoothScoOn(true);
            a.setSpeakerphoneOn(false);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // On API 31+ this succeeds only if an output of exactly that type is connected. Below that it
    // leaves SCO, turns speakerphone on only for TYPE_BUILTIN_SPEAKER and always returns true, so
    // earpiece and wired both just mean speakerphone off.
    private boolean routeToType(AudioManager a, int type) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AudioDeviceInfo d = findDevice(a, type);
            return d != null && a.setCommunicationDevice(d);
        }
        a.setBluetoothScoOn(false);
        a.stopBluetoothSco();
        a.setSpeakerphoneOn(type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
        return true;
    }

    // Releases any chosen device, or the SCO and speaker state, instead of picking a route, and
    // always reports true.
    private boolean routeAuto(AudioManager a) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            a.clearCommunicationDevice();
        } else {
            a.setBluetoothScoOn(false);
            a.stopBluetoothSco();
            a.setSpeakerphoneOn(false);
        }
        return true;
    }

    // Returns the first output of the given type, or null when none is connected or the API is
    // below 23. If two SCO devices are connected, the one earlier in getDevices order wins.
    private AudioDeviceInfo findDevice(AudioManager a, int type) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return null;
        for (AudioDeviceInfo d : a.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            if (d.getType() == type) return d;
        }
        return null;
    }

    // Headset and headphones both map to "wired", and any type not listed here becomes "other".
    private String typeName(int t) {
        switch (t) {
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO: return "bluetooth";
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP: return "bluetooth_a2dp";
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER: return "speaker";
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE: return "earpiece";
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES: return "wired";
            case AudioDeviceInfo.TYPE_USB_HEADSET: return "usb";
            default: return "other";
        }
    }
}
