/*
 * Hosts the Capacitor bridge and relays hardware input to the web page as window CustomEvents.
 * dispatchKeyEvent forwards every key press and release as "hwkey", and a broadcast receiver
 * registered in onCreate forwards PTT intents as "hwptt". Both paths build a small JavaScript
 * object literal and pass it to emit, which runs it on the UI thread. The static CAPTURE_HARDWARE
 * flag, written by AudioRoutePlugin.setHardwareCapture, decides whether volume keys are consumed
 * here or passed on.
 */
package com.quatevia.intercom;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;

import com.getcapacitor.BridgeActivity;

/**
 * MainActivity
 * ------------
 * Two jobs beyond a normal Capacitor host:
 *
 *  1. HARDWARE KEYS: every key down/up is forwarded to the web layer as a
 *     "hwkey" event. While the capture flag is on, VOLUME_UP / VOLUME_DOWN
 *     key events are swallowed so they don't change the volume.
 *
 *  2. HARDWARE PTT: listens for vendor PTT broadcast intents and forwards a
 *     "hwptt" event to the web layer with a direction ("down"/"up"/"toggle")
 *     so the app can treat it as PTT.
 */
public class MainActivity extends BridgeActivity {

    /** Set by AudioRoutePlugin.setHardwareCapture; swallows volume keys when true. */
    public static volatile boolean CAPTURE_HARDWARE = false;

    /**
     * Kept so that onDestroy can unregister the same instance.
     */
    private BroadcastReceiver pttReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate so that the bridge created there includes
        // AudioRoutePlugin.
        registerPlugin(AudioRoutePlugin.class);
        super.onCreate(savedInstanceState);
        registerPttReceiver();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int code = event.getKeyCode();
        int action = event.getAction();

        // Only down and up are forwarded. A held key sends repeated "down" events with a growing
        // repeat count.
        if (action == KeyEvent.ACTION_DOWN || action == KeyEvent.ACTION_UP) {
            forwardKey(code, action == KeyEvent.ACTION_DOWN ? "down" : "up", event.getRepeatCount());
        }

        // Volume keys are forwarded first and then consumed, so JS still sees them while the
        // volume stays unchanged. All other keys go on to normal dispatch.
        if (CAPTURE_HARDWARE
                && (code == KeyEvent.KEYCODE_VOLUME_UP || code == KeyEvent.KEYCODE_VOLUME_DOWN)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private void forwardKey(int code, String state, int repeat) {
        // For example, the first volume-up press produces {code:24,state:'down',repeat:0}.
        emit("hwkey", "{code:" + code + ",state:'" + state + "',repeat:" + repeat + "}");
    }

    /** Listen for vendor PTT broadcasts and forward them to the web layer. */
    private void registerPttReceiver() {
        pttReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String a = intent.getAction();
                if (a == null) return;
                String s = a.toLowerCase();
                // Checks run in order on the lowercased action, so a name containing both an
                // up-word and a down-word counts as "up". "android.intent.action.PTT.down" gives
                // "down", while "android.intent.action.PTT" matches neither and gives "toggle".
                String dir =
                    (s.contains("up") || s.contains("release") || s.contains("stop")) ? "up"
                  : (s.contains("down") || s.contains("press") || s.contains("start")) ? "down"
                  : "toggle";
                // Single quotes are stripped from the action so it cannot end the quoted JS string
                // early.
                emit("hwptt", "{action:'" + a.replace("'", "") + "',state:'" + dir + "'}");
            }
        };
        IntentFilter f = new IntentFilter();
        f.addAction("android.intent.action.PTT.down");
        f.addAction("android.intent.action.PTT.up");
        f.addAction("android.intent.action.PTT");
        f.addAction("com.android.action.PTT");
        f.addAction("android.media.action.PTT");
        f.addAction("android.ptt.extra.down");
        f.addAction("android.ptt.extra.up");
        // Vendor-specific PTT intent actions:
        f.addAction("com.runbo.ptt.key.down");
        f.addAction("com.runbo.ptt.key.up");
        f.addAction("com.uniwa.ptt");
        f.addAction("com.uniwa.ptt.down");
        f.addAction("com.uniwa.ptt.up");
        f.addAction("com.zello.ptt.down");
        f.addAction("com.zello.ptt.up");
        f.addAction("com.zello.ptt.toggle");
        f.addAction("com.systmain.ptt");
        f.addAction("android.intent.action.PTT_BUTTON");
        // A registration failure is swallowed, which leaves PTT events silent while key events
        // still work.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Vendor PTT broadcasts come from system/other packages,
                // so the receiver must be exported to catch them.
                registerReceiver(pttReceiver, f, Context.RECEIVER_EXPORTED);
            } else {
                // Below API 33 no export flag is passed.
                registerReceiver(pttReceiver, f);
            }
        } catch (Exception ignored) {}
    }

    private void emit(String event, String detailJson) {
        // Events raised before the bridge or WebView exists are dropped, not queued.
        if (getBridge() == null || getBridge().getWebView() == null) return;
        final String js = "window.dispatchEvent(new CustomEvent('" + event + "',{detail:" + detailJson + "}));";
        // evaluateJavascript is posted to the UI thread, where WebView calls must run, and any
        // exception it throws is ignored.
        runOnUiThread(() -> {
            try { getBridge().getWebView().evaluateJavascript(js, null); } catch (Exception ignored) {}
        });
    }

    @Override
    public void onDestroy() {
        // Unregisters before super.onDestroy. An exception, such as for a receiver whose
        // registration failed, is ignored.
        try { if (pttReceiver != null) unregisterReceiver(pttReceiver); } catch (Exception ignored) {}
        super.onDestroy();
    }
}
