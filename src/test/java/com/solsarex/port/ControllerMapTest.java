/*
 * Robolectric tests of ControllerMapActivity. Tapping an action row starts capture, and the next
 * gamepad key, trigger axis or hat change is bound to that action. The action that held the input
 * before takes the old binding, and each controller tab saves to its own prefix in the "naruto"
 * preferences. Other checks cover flashing a card on a press, capture timing out, and the back
 * button.
 */
package com.solsarex.port;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ControllerMapTest {
    SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = Host.app().getSharedPreferences("naruto", 0);
    }

    static void press(ControllerMapActivity map, int keyCode) {
        // A down then up key event from a gamepad source, enough for the activity to treat it as
        // one press.
        map.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, 0, 1, 0, 0, InputDevice.SOURCE_GAMEPAD));
        map.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, keyCode, 0, 0, 1, 0, 0, InputDevice.SOURCE_GAMEPAD));
    }

    static MotionEvent axis(int axis, float value) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(axis, value);
        long now = SystemClock.uptimeMillis();
        // A single-pointer joystick move event in which only the given axis is set.
        return MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[] {properties},
                new MotionEvent.PointerCoords[] {coords}, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_JOYSTICK, 0);
    }

    static boolean highlighted(ControllerMapActivity map, String action) {
        // A card counts as highlighted when its background's first gradient colour is the fill
        // NarutoActivity.button uses.
        return ((GradientDrawable) ((android.view.View) map.rowViews.get(action)).getBackground()).getColors()[0] == 0xEEA3271C;
    }

    @Test
    public void pressedButtonIsBoundSwappedAndSaved() {
        Host.pad(7, "Pad One", true);
        ControllerMapActivity map = Robolectric.buildActivity(ControllerMapActivity.class).setup().get();
        assertEquals("Controller: Pad One", map.statusView.getText().toString());

        ((android.view.View) map.rowViews.get("a")).performClick();
        assertEquals("Now press the controller button for \"A / \u2715\".", map.hintView.getText().toString());
        press(map, KeyEvent.KEYCODE_BUTTON_B);
        // The bindings swap: A takes B's "east", and B takes the "south" that A held.
        assertEquals("east", prefs.getString("pad_a", null));
        assertEquals("south", prefs.getString("pad_b", null));
        assertNull(map.selectedAction);
        assertEquals("\u25c0 B / \u25CB", ((TextView) map.labelViews.get("a")).getText().toString());

        // Controller 2: a trigger pressed on its axis, saved under pad2_ keys.
        map.controllerTabs[1].performClick();
        assertEquals(2, map.controllerIndex);
        // Controller 2 keeps its own bindings, so A still has its default there.
        assertEquals("south", map.bindings.get("a"));
        ((android.view.View) map.rowViews.get("lt")).performClick();
        map.dispatchGenericMotionEvent(axis(MotionEvent.AXIS_RTRIGGER, 1f));
        // Pressing the right trigger for LT swaps the two triggers under pad2_ keys and leaves
        // controller 1's pad_a unchanged.
        assertEquals("righttrigger", prefs.getString("pad2_lt", null));
        assertEquals("lefttrigger", prefs.getString("pad2_rt", null));
        assertEquals("east", prefs.getString("pad_a", null));

        // Outside capture a press flashes the card bound to it.
        press(map, KeyEvent.KEYCODE_BUTTON_R2);
        assertTrue(highlighted(map, "lt"));
        // The flash is gone within 300 ms.
        Host.settle(300);
        assertFalse(highlighted(map, "lt"));

        ((android.view.View) map.rowViews.get("y")).performClick();
        // Capture ends on its own within 9.1 s: the selection clears and the hint resets.
        GameScreenTest.idle(9100);
        assertNull(map.selectedAction);
        assertEquals("Tap an action, then press the controller button to assign to it.", map.hintView.getText().toString());

        Host.find(map.getWindow().getDecorView(), "BACK").performClick();
        assertTrue(map.isFinishing());
        // Removes the pad so no other test sees it connected.
        Host.pad(7, "Pad One", false);
    }

    @Test
    public void hatAxesActAsTheDpadAndOnlyOnTheirChange() {
        ControllerMapActivity map = Robolectric.buildActivity(ControllerMapActivity.class).setup().get();
        assertEquals("No controller connected. Connect one by cable or Bluetooth.", map.statusView.getText().toString());
        ((android.view.View) map.rowViews.get("up")).performClick();
        // Hat Y at +1 reads as d-pad down, so "up" gets dpdown and "down" takes the old dpup.
        map.dispatchGenericMotionEvent(axis(MotionEvent.AXIS_HAT_Y, 1f));
        assertEquals("dpdown", map.bindings.get("up"));
        assertEquals("dpup", map.bindings.get("down"));
        ((android.view.View) map.rowViews.get("left")).performClick();
        // Hat Y is still at 1, so nothing new is pressed and capture stays on "left".
        map.dispatchGenericMotionEvent(axis(MotionEvent.AXIS_HAT_Y, 1f)); // held: no new press
        assertEquals("left", map.selectedAction);
        // Hat X at +1 is d-pad right, which swaps with the "right" action.
        map.dispatchGenericMotionEvent(axis(MotionEvent.AXIS_HAT_X, 1f));
        assertEquals("dpright", map.bindings.get("left"));
        assertEquals("dpleft", map.bindings.get("right"));
    }
}
