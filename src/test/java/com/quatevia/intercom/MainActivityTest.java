/*
 * Drives MainActivity itself through Robolectric's ActivityController. It checks that setup puts
 * the Bridge's WebView in as the content and makes the AudioRoute plugin callable, and that every
 * key event and every PTT broadcast becomes a window CustomEvent in the WebView. It also checks
 * that volume keys are swallowed only while the static capture flag is on. setUp resets that flag
 * before building the activity, because the flag outlives activities and other tests set it.
 * lastJs idles the main looper and then reads only the last script, so each check follows its own
 * event.
 */
package com.quatevia.intercom;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.getcapacitor.JSObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Kept so that a test can drive the activity's later lifecycle, such as destroy.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // The capture flag is static and other tests set it, so it is reset before the activity is
        // built, not only before the test body.
        MainActivity.CAPTURE_HARDWARE = false;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Idles the main looper so that queued broadcasts and scripts are delivered, then returns only
     * the latest script the WebView evaluated.
     */
    private String lastJs() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
    }

    /**
     * True if any receiver registered on the application filters for the android.intent.action.PTT
     * action.
     */
    private boolean pttReceiverRegistered() {
        for (ShadowApplication.Wrapper w : shadowOf(activity.getApplication()).getRegisteredReceivers()) {
            if (w.getIntentFilter().hasAction("android.intent.action.PTT")) return true;
        }
        return false;
    }

    @Test
    public void startMakesBridgeWebViewAndPluginAndRegistersPttReceiverUntilDestroy() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertSame(activity.getBridge().getWebView(), content.getChildAt(0));
        assertNotNull(activity.getBridge().callPluginMethod("AudioRoute", "getDevices", new JSObject()).getResult());
        assertTrue(pttReceiverRegistered());
        controller.destroy();
        assertFalse(pttReceiverRegistered());
    }

    @Test
    public void everyKeyDownAndUpReachesWebViewAsHwkey() {
        // KeyEvent(downTime, eventTime, action, code, repeat): KEYCODE_A is 29, and the repeat
        // count 2 must reach the detail unchanged.
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 2));
        assertTrue(lastJs().contains("new CustomEvent('hwkey',{detail:{code:29,state:'down',repeat:2}})"));
        // The two-argument constructor gives repeat 0, so the up event is expected with repeat:0.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        assertTrue(lastJs().contains("{code:29,state:'up',repeat:0}"));
    }

    @Test
    public void volumeKeysAreConsumedOnlyWhileCaptureIsOn() {
        KeyEvent volumeUp = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        KeyEvent volumeDown = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);
        // With capture off, volume keys are not consumed (false), so the system keeps handling
        // volume.
        assertFalse(activity.dispatchKeyEvent(volumeUp));
        assertFalse(activity.dispatchKeyEvent(volumeDown));
        // The flag takes effect on the next dispatch without rebuilding the activity; setUp resets
        // it for the next test.
        MainActivity.CAPTURE_HARDWARE = true;
        assertTrue(activity.dispatchKeyEvent(volumeUp));
        assertTrue(activity.dispatchKeyEvent(volumeDown));
        // The last script comes from volume down, KEYCODE_VOLUME_DOWN being 25, so consumed keys
        // are still sent to the page.
        assertTrue(lastJs().contains("{code:25,state:'down',repeat:0}"));
        // Other keys stay unconsumed even while capture is on.
        assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
    }

    @Test
    public void pttBroadcastReachesWebViewAsHwpttWithStateFromItsWords() {
        // Each pair is an action and the state expected from its words: an action ending in .down
        // gives down, one ending in .up gives up, and one with neither gives toggle.
        String[][] actionAndState = {
            {"com.zello.ptt.down", "down"}, {"android.intent.action.PTT.up", "up"}, {"com.uniwa.ptt", "toggle"}
        };
        for (String[] c : actionAndState) {
            // A broadcast from the activity reaches the registered receiver only when lastJs idles
            // the main looper.
            activity.sendBroadcast(new Intent(c[0]));
            assertTrue(lastJs().contains("new CustomEvent('hwptt',{detail:{action:'" + c[0] + "',state:'" + c[1] + "'}})"));
        }
    }
}
