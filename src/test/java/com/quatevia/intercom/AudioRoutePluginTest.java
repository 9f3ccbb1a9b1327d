/*
 * Tests the AudioRoute plugin by calling it by name through the activity's Bridge, as the web page
 * does, while Robolectric's shadow AudioManager plays the audio hardware. Each test gets a fresh
 * MainActivity from setUp, sets the devices the shadow reports with devices(), and makes plugin
 * calls with call() or route(). It then checks the resolved JSON, the AudioManager's mode and
 * communication device, the services started or stopped, and the focus requests. Plugin events are
 * read back with lastJs(), which idles the main looper before taking the last script the WebView
 * evaluated. The JSON is compared as exact text, which holds because Android's org.json keeps keys
 * in insertion order.
 */
package com.quatevia.intercom;

import static android.media.AudioDeviceInfo.TYPE_BLUETOOTH_A2DP;
import static android.media.AudioDeviceInfo.TYPE_BLUETOOTH_SCO;
import static android.media.AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
import static android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
import static android.media.AudioDeviceInfo.TYPE_HDMI;
import static android.media.AudioDeviceInfo.TYPE_USB_HEADSET;
import static android.media.AudioDeviceInfo.TYPE_WIRED_HEADPHONES;
import static android.media.AudioDeviceInfo.TYPE_WIRED_HEADSET;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioRoutePluginTest {

    private MainActivity activity;
    /**
     * The activity's AudioManager and its Robolectric shadow: the plugin changes the first, and
     * the test feeds devices and reads focus requests through the second.
     */
    private AudioManager am;
    private ShadowAudioManager audio;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so the Bridge and its
        // plugins exist before any test calls them.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        am = activity.getSystemService(AudioManager.class);
        audio = shadowOf(am);
    }

    /** Calls the plugin through the bridge, by name, as the web page does. */
    private PluginCall call(String method, JSObject options) {
        // The Bridge runs the method before returning, so getResult is already set. It stays null
        // only if the plugin has left the call waiting, as for a permission request, or has
        // rejected it.
        return activity.getBridge().callPluginMethod("AudioRoute", method, options);
    }

    /**
     * Sets one route and returns the resolved JSON as text; a rejected call leaves getResult null,
     * so this then throws a NullPointerException instead of returning.
     */
    private String route(String route) {
        return call("setRoute", new JSObject().put("route", route)).getResult().toString();
    }

    /**
     * Replaces whatever the shadow reported before. Each type becomes one AudioDeviceInfo, in the
     * given order, and the same list serves as both the output devices and the available
     * communication devices, so getDevices, startCall and setRoute all see one set. For example,
     * devices(TYPE_BUILTIN_SPEAKER) leaves only the speaker, which is how setRoute is made to fail
     * later.
     */
    private void devices(int... types) {
        List<AudioDeviceInfo> list = new ArrayList<>();
        for (int type : types) list.add(AudioDeviceInfoBuilder.newBuilder().setType(type).build());
        audio.setOutputDevices(list);
        audio.setAvailableCommunicationDevices(list);
    }

    private String lastJs() {
        // Runs what is queued on the main looper first, so a script posted there is evaluated
        // before it is read; only the latest script comes back, so each check must follow its own
        // event.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
    }

    @Test
    public void setHardwareCaptureTurnsVolumeCaptureOnAndOff() {
        call("setHardwareCapture", new JSObject().put("enabled", true));
        assertTrue(MainActivity.CAPTURE_HARDWARE);
        assertNotNull(call("setHardwareCapture", new JSObject().put("enabled", false)).getResult());
        assertFalse(MainActivity.CAPTURE_HARDWARE);
    }

    @Test
    public void ensurePermissionAsksAndResolvesOnTheAnswerThenAtOnceWhenGranted() {
        // The first call is left waiting: with the permission not granted, the plugin asks for
        // BLUETOOTH_CONNECT and getResult stays null.
        PluginCall asked = call("ensurePermission", new JSObject());
        assertNull(asked.getResult());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.BLUETOOTH_CONNECT}, request.requestedPermissions);
        // The grant must come before the answer. The Bridge hands only the request code to the
        // plugin's permission callback, not the grantResults, so the callback can learn of the
        // grant only from the app's permission state, as Plugin.getPermissionState reads it
        // through checkSelfPermission.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // Goes through BridgeActivity to the Bridge, which runs the stored callback once with the
        // same PluginCall, and that resolves asked.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            new int[] {PackageManager.PERMISSION_GRANTED});
        assertNotNull(asked.getResult());

        // Once granted, a new call resolves at once and makes no new request, so the last request
        // is still the same object.
        assertNotNull(call("ensurePermission", new JSObject()).getResult());
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void startCallTakesCommunicationModeBluetoothMicServiceAndFocus() {
        // The SCO device is listed after the earpiece, so the communication-device check shows
        // that Bluetooth is picked over the earpiece rather than the first device found.
        devices(TYPE_BUILTIN_EARPIECE, TYPE_BLUETOOTH_SCO);
        assertEquals("{\"mode\":\"communication\",\"bluetooth\":true}",
            call("startCall", new JSObject()).getResult().toString());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        assertEquals(TYPE_BLUETOOTH_SCO, am.getCommunicationDevice().getType());
        // getNextStartedService takes the oldest start request from the shadow application's
        // queue, which here must be the microphone foreground service.
        assertEquals(MicForegroundService.class.getName(),
            shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());
        // The focus request is checked for the voice-call stream and the transient exclusive gain
        // hint.
        ShadowAudioManager.AudioFocusRequest focus = audio.getLastAudioFocusRequest();
        assertEquals(AudioManager.STREAM_VOICE_CALL, focus.streamType);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE, focus.durationHint);
    }

    @Test
    public void startCallBeforeAndroid12ReportsBluetoothOnlyWithAHeadset() {
        // Lowers the reported SDK_INT to R (API 30) so the plugin takes its pre-Android-12 path.
        // The real value is saved first and put back in finally because Build.VERSION is shared by
        // every test in the JVM.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        try {
            // With only an earpiece there is no headset, so bluetooth is reported false.
            devices(TYPE_BUILTIN_EARPIECE);
            assertEquals("{\"mode\":\"communication\",\"bluetooth\":false}",
                call("startCall", new JSObject()).getResult().toString());
            // startCall runs again without endCall. Once an SCO device appears, bluetooth is true,
            // and on this path the test expects SCO itself to be on, read with isBluetoothScoOn
            // instead of getCommunicationDevice.
            devices(TYPE_BUILTIN_EARPIECE, TYPE_BLUETOOTH_SCO);
            assertEquals("{\"mode\":\"communication\",\"bluetooth\":true}",
                call("startCall", new JSObject()).getResult().toString());
            assertTrue(am.isBluetoothScoOn());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void endCallStopsServiceAbandonsFocusAndRestoresNormalMode() {
        devices(TYPE_BLUETOOTH_SCO);
        call("startCall", new JSObject());
        // The listener is taken from the start's focus request so that the abandon can be matched
        // to it by identity.
        AudioManager.OnAudioFocusChangeListener listener = audio.getLastAudioFocusRequest().listener;
        assertNotNull(call("endCall", new JSObject()).getResult());
        assertEquals(MicForegroundService.class.getName(),
            shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertSame(listener, audio.getLastAbandonedAudioFocusListener());
        // After endCall no communication device is set and the mode is back to MODE_NORMAL.
        assertNull(am.getCommunicationDevice());
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
    }

    @Test
    public void setRouteMovesTheCallToPresentDevicesOnly() {
        // All four routes are present. routes and types line up by index, so "wired" must pick
        // TYPE_WIRED_HEADSET and "speaker" must pick TYPE_BUILTIN_SPEAKER.
        devices(TYPE_BLUETOOTH_SCO, TYPE_BUILTIN_EARPIECE, TYPE_BUILTIN_SPEAKER, TYPE_WIRED_HEADSET);
        String[] routes = {"bluetooth", "earpiece", "speaker", "wired"};
        int[] types = {TYPE_BLUETOOTH_SCO, TYPE_BUILTIN_EARPIECE, TYPE_BUILTIN_SPEAKER, TYPE_WIRED_HEADSET};
        for (int i = 0; i < routes.length; i++) {
            // Each answer names the route asked for, and the communication device then has the
            // matching type.
            assertEquals("{\"ok\":true,\"route\":\"" + routes[i] + "\"}", route(routes[i]));
            assertEquals(types[i], am.getCommunicationDevice().getType());
        }
        // auto clears the chosen device rather than picking one, so getCommunicationDevice returns
        // null.
        assertEquals("{\"ok\":true,\"route\":\"auto\"}", route("auto"));
        assertNull(am.getCommunicationDevice());

        // With only the speaker left, asking for an absent route still resolves, with ok false, so
        // route() returns instead of throwing.
        devices(TYPE_BUILTIN_SPEAKER);
        assertEquals("{\"ok\":false,\"route\":\"bluetooth\"}", route("bluetooth"));
        assertEquals("{\"ok\":false,\"route\":\"wired\"}", route("wired"));
    }

    @Test
    public void getDevicesNamesEachOutputByItsType() {
        // Seven devices, one per name. SCO gives bluetooth, A2DP gives bluetooth_a2dp, wired
        // headphones give wired and a USB headset gives usb; HDMI, which has no name of its own,
        // gives other. The array keeps the order in which the devices were given.
        devices(TYPE_BLUETOOTH_SCO, TYPE_BLUETOOTH_A2DP, TYPE_BUILTIN_SPEAKER, TYPE_BUILTIN_EARPIECE,
            TYPE_WIRED_HEADPHONES, TYPE_USB_HEADSET, TYPE_HDMI);
        assertEquals("{\"devices\":[{\"type\":\"bluetooth\"},{\"type\":\"bluetooth_a2dp\"},{\"type\":\"speaker\"},"
                + "{\"type\":\"earpiece\"},{\"type\":\"wired\"},{\"type\":\"usb\"},{\"type\":\"other\"}]}",
            call("getDevices", new JSObject()).getResult().toString());
    }

    @Test
    public void focusLossIsReportedAndGainPutsTheCallBackOnBluetooth() {
        // The speaker comes first, so putting the call back must seek out Bluetooth rather than
        // take the first device.
        devices(TYPE_BUILTIN_SPEAKER, TYPE_BLUETOOTH_SCO);
        call("startCall", new JSObject());
        AudioManager.OnAudioFocusChangeListener listener = audio.getLastAudioFocusRequest().listener;
        // A transient loss is reported to the page as an audiofocus event; the detail has quoted
        // keys because Bridge.emit inserts the JSObject's JSON text.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(lastJs().contains("new CustomEvent('audiofocus',{detail:{\"state\":\"loss\"}})"));

        // Undoes the call's mode and device by hand, so the checks after the gain show the plugin
        // setting both again.
        am.setMode(AudioManager.MODE_NORMAL);
        am.clearCommunicationDevice();
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        assertEquals(TYPE_BLUETOOTH_SCO, am.getCommunicationDevice().getType());
        assertTrue(lastJs().contains("new CustomEvent('audiofocus',{detail:{\"state\":\"gain\"}})"));
    }
}
