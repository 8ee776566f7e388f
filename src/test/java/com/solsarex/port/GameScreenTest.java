/*
 * Robolectric tests of NarutoActivity started as PLAY starts it. They cover the overlay order and
 * start-up state, shader progress polling, touch to pad-state mapping with the stick dead zone and
 * cap, and the emblem menu. They also cover the editor and its saved "controls_layout", migration
 * of older layouts, and hiding the controls while a gamepad is connected. Several tests build a
 * second game screen to check that saved settings are read back on the next start.
 */
package com.solsarex.port;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import app.overlay.ControlButton;
import app.overlay.NarutoActionTask;
import app.overlay.TouchControlsView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {
    SharedPreferences prefs;
    SharedPreferences layout;

    @Before
    public void setUp() {
        prefs = Host.app().getSharedPreferences("naruto", 0);
        layout = Host.app().getSharedPreferences("controls_layout", 0);
    }

    /** The game screen as PLAY starts it (LaunchTask's intent). */
    static NarutoActivity game() {
        NarutoActivity activity = Robolectric.buildActivity(NarutoActivity.class,
                new Intent(Host.app(), NarutoActivity.class).putExtra("gameDirectory", "/games/x")).setup().get();
        // Runs the start-up tasks posted during onCreate.
        Host.settle(100);
        return activity;
    }

    static void event(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event with no modifier state.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    static void drag(View view, float x, float y, float dx, float dy) {
        // One move between down and up, so an editor drag shifts a control by exactly dx, dy.
        event(view, MotionEvent.ACTION_DOWN, x, y);
        event(view, MotionEvent.ACTION_MOVE, x + dx, y + dy);
        event(view, MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    static ControlButton button(TouchControlsView controls, int code) {
        for (ControlButton b : controls.buttons) if (b.code == code) return b;
        // The missing code becomes the failure message.
        throw new AssertionError(code);
    }

    static void idle(long millis) {
        // Advances the paused main looper's clock and runs every task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The core prepares its shaders once a process; JUnit's fixed method order runs this test first. */
    @Test
    public void gameScreenStartsWithItsOverlays() {
        // commit writes synchronously, so the activity reads these values. Index 3 should give 120
        // Hz.
        prefs.edit().putInt("menu_screen_hz", 3).putFloat("stats_x", 100f).putFloat("stats_y", 50f).commit();
        NarutoActivity activity = game();
        ViewGroup root = (ViewGroup) activity.surfaceView.getParent();
        assertSame(activity.surfaceView, root.getChildAt(0));
        assertSame(activity.controls, root.getChildAt(1));
        assertSame(activity.shadowPanel, root.getChildAt(root.getChildCount() - 1));
        assertEquals(View.VISIBLE, activity.controls.getVisibility());
        assertEquals(View.VISIBLE, activity.statsView.getVisibility());
        assertEquals(View.VISIBLE, activity.preparePanel.getVisibility());
        // One of 20 shaders done is 5%; each 250 ms poll advances the count by one.
        assertEquals("1 de 20  (5%)", activity.prepareCount.getText().toString());
        assertEquals(View.GONE, activity.editorPanel.getVisibility());
        assertEquals(120f, activity.surfaceFrameRate, 0f);
        // Letterboxed 16:9: the surface is as tall as the root, and its width is height × 16/9
        // within a pixel of rounding.
        assertEquals(root.getHeight() * 16 / 9, activity.surfaceView.getWidth(), 1);
        assertEquals(root.getHeight(), activity.surfaceView.getHeight());
        assertTrue(activity.prepareStarted > 0);
        assertEquals(100f, activity.statsView.getX(), 0f);
        assertEquals(50f, activity.statsView.getY(), 0f);
        // Nineteen more polls reach 20 of 20, and the next poll hides the panel.
        idle(250 * 19);
        assertEquals("20 de 20  (100%)", activity.prepareCount.getText().toString());
        idle(250);
        assertEquals(View.GONE, activity.preparePanel.getVisibility());

        Host.touch(activity.shadowPanel.shadowImage, 5, 5);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem showFps = popup.getMenu().findItem(6);
        // Item 6 toggles the FPS panel; each idle lets the stats poll apply the change.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(showFps);
        idle(1000);
        assertEquals(View.GONE, activity.statsView.getVisibility());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(showFps);
        idle(1000);
        assertEquals(View.VISIBLE, activity.statsView.getVisibility());
    }

    @Test
    public void touchesBecomeTheButtonMaskAndStickAxesAndShortcutsPlayTheirSequence() {
        TouchControlsView controls = game().controls;
        ControlButton b = controls.buttons[0];
        event(controls, MotionEvent.ACTION_DOWN, b.centerX, b.centerY);
        // The first control sets bit 0x2000 while held, and releasing it clears the mask.
        assertEquals(0x2000, controls.lastMask);
        event(controls, MotionEvent.ACTION_UP, b.centerX, b.centerY);
        assertEquals(0, controls.lastMask);

        float cx = controls.stickCenterX, cy = controls.stickCenterY, r = controls.stickRadius;
        // A touch one radius right of the stick centre gives full positive X.
        event(controls, MotionEvent.ACTION_DOWN, cx + r, cy);
        assertEquals(32767, controls.lastLeftX);
        assertEquals(0, controls.lastLeftY);
        // 0.34 of the radius upward gives about half of full scale on Y, which is positive upward.
        event(controls, MotionEvent.ACTION_MOVE, cx, cy - 0.34f * r);
        assertEquals(0, controls.lastLeftX);
        assertEquals(16384, controls.lastLeftY, 1);
        event(controls, MotionEvent.ACTION_UP, cx, cy - 0.34f * r);
        assertEquals(0, controls.lastLeftY);

        ControlButton jutsu = button(controls, 0x10_0000);
        event(controls, MotionEvent.ACTION_DOWN, jutsu.centerX, jutsu.centerY);
        event(controls, MotionEvent.ACTION_UP, jutsu.centerX, jutsu.centerY);
        // The shortcut plays a timed sequence: 0x8000 held 100 ms, a 60 ms release, 0x2000 held
        // 110 ms, then a 40 ms release, after which no sequence bits remain.
        int[] expected = {0x8000, 0, 0x2000, 0};
        int[] waits = {100, 60, 110, 40};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], controls.lastMask);
            idle(waits[i]);
        }
        assertEquals(0, controls.sequenceMask);
    }

    @Test
    public void stickHasADeadZoneAndReachesFullOutputAtItsCap() {
        TouchControlsView controls = game().controls;
        // Each pair is an offset with radius 100 and the expected axis value: 5 is inside the dead
        // zone, 34 gives half, and 60 or more gives full output.
        float[][] left = {{5, 0}, {34, 0.5f}, {60, 1}, {200, 1}};
        for (float[] c : left) {
            controls.updateStick(controls.leftTouch, c[0], 0, 100);
            assertEquals("left " + c[0], c[1], controls.leftTouch.dx, 0.001f);
        }
        // After the offset of 200, the stored finger spot stays at 100.
        assertEquals(100, controls.leftTouch.curX, 0.001f);
        // The right stick uses the same mapping on Y.
        controls.updateStick(controls.rightTouch, 0, 54, 100);
        assertEquals(0.5f, controls.rightTouch.dy, 0.001f);
    }

    @Test
    public void emblemMenuSetsScreenStatsEditingControllerAndHiding() {
        NarutoActivity activity = game();
        View emblem = activity.shadowPanel.shadowImage;
        Host.touch(emblem, 5, 5);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        PopupMenu.OnMenuItemClickListener items = shadowOf(popup).getOnMenuItemClickListener();

        // Item 4 stretches the surface to the full width; item 3 returns it to 16:9.
        items.onMenuItemClick(menu.findItem(4));
        assertEquals(1, prefs.getInt("menu_screen_v3", 0));
        assertTrue(prefs.getBoolean("stretch", false));
        Host.settle(50);
        assertEquals(((View) activity.surfaceView.getParent()).getWidth(), activity.surfaceView.getWidth());
        items.onMenuItemClick(menu.findItem(3));
        assertFalse(prefs.getBoolean("stretch", true));

        // Item 6 also stores menu_stats as false.
        items.onMenuItemClick(menu.findItem(6));
        assertFalse(prefs.getBoolean("menu_stats", true));
        items.onMenuItemClick(menu.findItem(1));
        assertTrue(activity.controls.editing);
        assertEquals(View.VISIBLE, activity.editorPanel.getVisibility());
        items.onMenuItemClick(menu.findItem(2));
        assertTrue(prefs.getBoolean("touch_with_controller", false));
        items.onMenuItemClick(menu.findItem(5));
        // Item 5 hides the emblem by fading it out fully; touching the hidden emblem brings it
        // back and clears the saved flag.
        assertEquals(0f, emblem.getAlpha(), 0f);
        Host.touch(emblem, 5, 5);
        assertFalse(prefs.getBoolean("shadow_emblem_hidden", true));

        float x = emblem.getX();
        drag(emblem, 5, 5, -200, 100);
        // The dragged position is saved and used by the next game screen.
        assertEquals(x - 200, prefs.getFloat("shadow_emblem_x_v2", -1f), 0.5f);
        assertEquals(game().shadowPanel.shadowImage.getX(), x - 200, 0.5f);
    }

    @Test
    public void editorMovesResizesHidesAndTheLayoutIsUsedNextTime() {
        NarutoActivity activity = game();
        TouchControlsView controls = activity.controls;
        // Task 2 opens the editor without the emblem menu, with nothing selected.
        new NarutoActionTask(activity, 2).run();
        assertEquals(View.VISIBLE, activity.editorPanel.getVisibility());
        assertEquals("Tap a control to select it; drag it to move it.", activity.editorStatus.getText().toString());
        assertFalse(activity.hideButton.isEnabled());

        ControlButton b = controls.buttons[0];
        float x = b.centerX;
        drag(controls, b.centerX, b.centerY, -100, 0);
        // Dragging the first control selects it as "Attack (B)" and moves it.
        assertEquals("Attack (B)", activity.editorStatus.getText().toString());
        assertTrue(activity.hideButton.isEnabled());
        assertEquals(x - 100, b.centerX, 0.01f);
        // Scale 1 shows as progress 50.
        assertEquals(50, activity.sizeBar.getProgress());

        // Progress goes from 50 to 55, which is scale 1.05.
        Host.find(activity.editorPanel, "+").performClick();
        assertEquals(1.05f, b.scale, 0.001f);
        activity.hideButton.performClick();
        assertTrue(b.disabled);
        assertEquals("Show", activity.hideButton.getText().toString());
        ((ViewGroup) activity.opacityBar.getParent()).getChildAt(1).performClick();
        assertEquals(0.65f, controls.opacity, 0.001f);
        Host.find(activity.editorPanel, "Done").performClick();
        assertFalse(controls.editing);
        assertEquals(View.GONE, activity.editorPanel.getVisibility());

        // A new game screen reads back the saved position, size, hidden flag and opacity.
        TouchControlsView next = game().controls;
        assertEquals(1.05f, next.buttons[0].scale, 0.001f);
        assertTrue(next.buttons[0].disabled);
        assertEquals(x - 100, next.buttons[0].centerX, 0.5f);
        assertEquals(0.65f, next.opacity, 0.001f);
        event(next, MotionEvent.ACTION_DOWN, next.buttons[0].centerX, next.buttons[0].centerY);
        assertEquals(0, next.lastMask); // a hidden control takes no touch
    }

    @Test
    public void dpadMovesScalesAndHidesAsAGroup() {
        NarutoActivity activity = game();
        TouchControlsView controls = activity.controls;
        controls.setEditing(true);
        // The d-pad controls have codes 1, 2, 4 and 8.
        ControlButton up = button(controls, 1), down = button(controls, 2), left = button(controls, 4), right = button(controls, 8);
        float[] before = {up.centerX, up.centerY, down.centerX, down.centerY, left.centerX, right.centerX};
        // Dragging one d-pad control moves the whole group.
        drag(controls, up.centerX, up.centerY, 50, 20);
        assertEquals("Items (D-pad)", activity.editorStatus.getText().toString());
        assertEquals(before[2] + 50, down.centerX, 0.01f);
        assertEquals(before[3] + 20, down.centerY, 0.01f);
        float span = right.centerX - left.centerX;
        float middle = (right.centerX + left.centerX) / 2;
        // Scaling the group multiplies the spread by 1.5 around the same midpoint.
        controls.setSelectedScale(1.5f);
        for (ControlButton b : controls.getGroupButtons()) assertEquals(1.5f, b.scale, 0.001f);
        assertEquals(span * 1.5f, right.centerX - left.centerX, 0.5f);
        assertEquals(middle, (right.centerX + left.centerX) / 2, 0.5f);
        controls.setSelectedOff(true);
        for (ControlButton b : controls.getGroupButtons()) assertTrue(b.disabled);
        // Hiding the group leaves other controls alone.
        assertFalse(controls.buttons[0].disabled);
    }

    @Test
    public void layoutFromBeforeVersion4LosesPlacementButKeepsHiddenAndStick() {
        // The button with code 8192 is saved in the version 3 format.
        layout.edit().putInt("layout_version", 3).putFloat("x_8192", 0.5f).putFloat("s_8192", 1.5f)
                .putBoolean("off_8192", true).putFloat("opacity", 0.3f).putFloat("all_s", 1.2f).putFloat("stick_s", 1.4f).commit();
        TouchControlsView controls = game().controls;
        // Position and size from the old layout are dropped, while its hidden flag and the stick
        // scale survive. Opacity and overall scale return to 0.7 and 1, and the layout is
        // rewritten as version 4.
        assertTrue(Float.isNaN(controls.buttons[0].savedX));
        assertEquals(1f, controls.buttons[0].scale, 0f);
        assertTrue(controls.buttons[0].disabled);
        assertEquals(0.7f, controls.opacity, 0f);
        assertEquals(1f, controls.allScale, 0f);
        assertEquals(1.4f, controls.stickScale, 0f);
        assertEquals(4, layout.getInt("layout_version", 0));
    }

    @Test
    public void gamepadHidesTheControlsUnlessTouchWithController() {
        NarutoActivity activity = game();
        Host.pad(3, "Pad", true);
        // Each listener callback posts its update, so every check waits for the main looper.
        activity.deviceListener.onInputDeviceAdded(3);
        Host.settle(50);
        assertEquals(View.GONE, activity.controls.getVisibility());
        prefs.edit().putBoolean("touch_with_controller", true).commit();
        // Enabling touch_with_controller shows the controls while the pad is still connected.
        activity.updateControllerMode();
        Host.settle(50);
        assertEquals(View.VISIBLE, activity.controls.getVisibility());
        prefs.edit().putBoolean("touch_with_controller", false).commit();
        activity.deviceListener.onInputDeviceChanged(3);
        Host.settle(50);
        assertEquals(View.GONE, activity.controls.getVisibility());
        Host.pad(3, "Pad", false);
        // Once the pad is gone, the controls come back.
        activity.deviceListener.onInputDeviceRemoved(3);
        Host.settle(50);
        assertEquals(View.VISIBLE, activity.controls.getVisibility());
    }
}
