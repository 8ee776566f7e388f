/*
 * Hosts the running game: one full-screen FrameLayout stacks the SurfaceView the native core draws
 * into, the touch controls, the FPS panel, the shader-preparation panel, the controls editor and
 * the emblem, in that order. Settings are read from the "naruto" preferences, and applyStretch
 * writes the screen mode back to them. Timed work is posted to statsHandler on the main looper,
 * and onDestroy empties that queue and unregisters the input device listener that onCreate
 * registered. The static helpers take the activity as their first argument and act on its views;
 * the app.overlay listeners and tasks are built with this activity.
 */
package com.solsarex.port;

import app.overlay.ActivityPollTask;
import app.overlay.ClickDispatcher;
import app.overlay.ControllerDeviceListener;
import app.overlay.EditorBridge;
import app.overlay.ModeClickListener;
import app.overlay.NarutoActionTask;
import app.overlay.OverlaySeekListener;
import app.overlay.PerfStatsView;
import app.overlay.ShadowEmblemView;
import app.overlay.SurfaceFrameRateCallback;
import app.overlay.TouchControlsView;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.hardware.input.InputManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * The game screen: the surface the native core renders into, with the touch controls, the FPS
 * panel, the shader-preparation panel, the controls editor and the emblem over it.
 */
public class NarutoActivity extends Activity {

    static {
        // The emulator core; without it the overlays still work and every native call is skipped.
        try {
            // When the library is missing, loadLibrary throws UnsatisfiedLinkError; catching it
            // lets the class still load.
            System.loadLibrary("naruto");
        } catch (UnsatisfiedLinkError e) {
            Log.w("naruto", "native library not available: " + e.getMessage());
        }
    }

    /**
     * Takes the same values, in the same order, as TouchControlsCallback.onPadState.
     */
    public static native void nativeSetTouch(int buttons, int leftX, int leftY, int rightX, int rightY, int leftTrigger, int rightTrigger);
    public static native void nativeSetShowStats(boolean show);
    /** Returns {done, total} of the shaders being prepared. */
    public static native int[] nativeShaderPrepare();
    public static native float[] nativeStatsValues();

    public SharedPreferences preferences;
    public float density;
    public float surfaceFrameRate;
    /**
     * Bound to the main looper, so every task posted here runs on the UI thread and may touch
     * views.
     */
    public final Handler statsHandler = new Handler(Looper.getMainLooper());
    public SurfaceView surfaceView;
    public TouchControlsView controls;
    public PerfStatsView statsView;
    public ShadowEmblemView shadowPanel;
    public LinearLayout preparePanel;
    public ProgressBar prepareBar;
    public TextView prepareCount;
    public boolean prepareSeen;
    /**
     * Uptime in milliseconds when startPrepare ran; it stays 0 until then.
     */
    public long prepareStarted;
    public LinearLayout editorPanel;
    public TextView editorStatus;
    public SeekBar sizeBar;
    public SeekBar opacityBar;
    public TextView hideButton;
    public InputManager inputManager;
    public final ControllerDeviceListener deviceListener = new ControllerDeviceListener(this);

    /**
     * Converts dp to whole pixels, e.g. 17 dp at density 2.75 gives 46.75, which rounds to 47.
     */
    public final int dp(float value) {
        return Math.round(value * density);
    }

    @Override
    public final void onCreate(Bundle state) {
        super.onCreate(state);
        preferences = getSharedPreferences("naruto", MODE_PRIVATE);
        density = getResources().getDisplayMetrics().density;
        // The stored index is clamped to 0..3 so it always falls within displayHzValues; index 3
        // gives 120, as GameScreenTest expects.
        surfaceFrameRate = LauncherActivity.displayHzValues[Math.max(0, Math.min(3, preferences.getInt("menu_screen_hz", 0)))];

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);
        surfaceView = new SurfaceView(this);
        surfaceView.getHolder().addCallback(new SurfaceFrameRateCallback(this));
        root.addView(surfaceView);
        // Must run after surfaceView exists, because it replaces that view's layout params.
        applyStretch(preferences.getInt("menu_screen_v3", 0) != 0);

        EditorBridge bridge = new EditorBridge(this);
        // The same bridge is handed to the emblem panel further down.
        controls = new TouchControlsView(this, bridge);
        root.addView(controls, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        statsView = new PerfStatsView(this, preferences);
        statsView.setVisibility(View.GONE);
        root.addView(statsView, new FrameLayout.LayoutParams(dp(230), dp(100)));

        // Shader preparation: shown by the poll only while the core reports progress.
        preparePanel = panel(Gravity.CENTER);
        preparePanel.addView(label("Preparing shaders\u2026", 14f));
        prepareBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        preparePanel.addView(prepareBar, new LinearLayout.LayoutParams(dp(260), WRAP_CONTENT));
        prepareCount = label("", 12f);
        preparePanel.addView(prepareCount);
        root.addView(preparePanel, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER));

        // Controls editor: selection, size, opacity, hide/show and done.
        editorPanel = panel(Gravity.CENTER_HORIZONTAL);
        editorStatus = label("", 13f);
        editorPanel.addView(editorStatus);
        sizeBar = new SeekBar(this);
        // Progress is (scale − 0.5) × 100, so 0..150 covers scales 0.5..2.0 and scale 1 sits at
        // 50.
        sizeBar.setMax(150);
        sizeBar.setOnSeekBarChangeListener(new OverlaySeekListener(this, 0));
        editorPanel.addView(seekRow("Size", sizeBar));
        opacityBar = new SeekBar(this);
        opacityBar.setMax(85);
        // Opacity 0.15..1.0 maps to 0..85. The default 0.7 gives 55, and rounding absorbs float
        // error in (0.7 − 0.15) × 100.
        opacityBar.setProgress(Math.round((controls.getOpacity() - 0.15f) * 100));
        opacityBar.setOnSeekBarChangeListener(new OverlaySeekListener(this, 1));
        editorPanel.addView(seekRow("Opacity", opacityBar));
        LinearLayout actions = new LinearLayout(this);
        hideButton = button("Hide");
        hideButton.setOnClickListener(new ClickDispatcher(this, 0));
        actions.addView(hideButton, new LinearLayout.LayoutParams(dp(90), dp(34)));
        TextView done = button("Done");
        done.setOnClickListener(new ClickDispatcher(this, 1));
        LinearLayout.LayoutParams doneParams = new LinearLayout.LayoutParams(dp(90), dp(34));
        doneParams.leftMargin = dp(8);
        actions.addView(done, doneParams);
        editorPanel.addView(actions);
        FrameLayout.LayoutParams editorParams = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        editorParams.topMargin = dp(8);
        root.addView(editorPanel, editorParams);

        // Added last, so FrameLayout draws it above every other overlay and offers it touches
        // first.
        shadowPanel = new ShadowEmblemView(this, new NarutoActionTask(this, 2), new NarutoActionTask(this, 3), bridge, preferences);
        root.addView(shadowPanel, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        setContentView(root);
        // Lets the content draw under the system bars, which are then hidden.
        getWindow().setDecorFitsSystemWindows(false);
        WindowInsetsController windowController = getWindow().getInsetsController();
        // getInsetsController can return null, so the bars are hidden only when it gives a
        // controller.
        if (windowController != null) {
            windowController.hide(WindowInsets.Type.systemBars());
            // Hidden bars reappear for a moment on an edge swipe and then hide again.
            windowController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }

        root.post(new NarutoActionTask(this, 0));
        statsHandler.post(new NarutoActionTask(this, 1));
        if (preferences.getBoolean("menu_stats", true)) {
            // The stats poll starts only when menu_stats is on; the key defaults to true.
            statsHandler.post(new ActivityPollTask(this, 1));
        }
        inputManager = getSystemService(InputManager.class);
        // Device callbacks arrive on statsHandler, so they run on the main thread.
        inputManager.registerInputDeviceListener(deviceListener, statsHandler);
        // Covers pads already connected at start; later connections and removals come through
        // deviceListener.
        applyControllerModeNow(this);
    }

    @Override
    public final void onDestroy() {
        // The null token removes every pending post on this handler, including the polls, so none
        // runs after destruction.
        statsHandler.removeCallbacksAndMessages(null);
        inputManager.unregisterInputDeviceListener(deviceListener);
        super.onDestroy();
    }

    public final TextView label(String text, float sizeSp) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextColor(0xFFF5E6C4);
        view.setTextSize(sizeSp);
        view.setGravity(Gravity.CENTER);
        return view;
    }

    public final TextView button(String text) {
        // Reuses the label styling and adds a rounded background; setClickable lets the view take
        // taps even before it has a listener.
        TextView view = label(text, 13f);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(0xEEA3271C);
        shape.setCornerRadius(dp(17));
        view.setBackground(shape);
        view.setClickable(true);
        return view;
    }

    /** A rounded dark panel, hidden until something shows it. */
    public final LinearLayout panel(int gravity) {
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(gravity);
        panel.setPadding(dp(14), dp(8), dp(14), dp(8));
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(0xCC0B0812);
        shape.setCornerRadius(dp(14));
        // On a screen where dp(1) rounds to 0, the border is kept at one pixel.
        shape.setStroke(Math.max(1, dp(1)), 0x66F5E6C4);
        panel.setBackground(shape);
        panel.setVisibility(View.GONE);
        return panel;
    }

    /** A caption, then the bar between its − and + buttons. */
    public final LinearLayout seekRow(String caption, SeekBar bar) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(label(caption, 12f), new LinearLayout.LayoutParams(dp(60), WRAP_CONTENT));
        TextView minus = button("\u2212");
        // Both − and + share one listener type; onSeekButtonClick decides the direction from the
        // button's text.
        minus.setOnClickListener(new ModeClickListener(this, bar, 2));
        row.addView(minus, new LinearLayout.LayoutParams(dp(34), dp(34)));
        row.addView(bar, new LinearLayout.LayoutParams(dp(200), WRAP_CONTENT));
        TextView plus = button("+");
        plus.setOnClickListener(new ModeClickListener(this, bar, 2));
        row.addView(plus, new LinearLayout.LayoutParams(dp(34), dp(34)));
        return row;
    }

    /** Stores the screen mode as the launcher does and sizes the surface: whole screen, or 16:9. */
    public final void applyStretch(boolean stretch) {
        // Both keys are written: the int that onCreate reads and the "stretch" boolean.
        preferences.edit().putInt("menu_screen_v3", stretch ? 1 : 0).putBoolean("stretch", stretch).apply();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = metrics.widthPixels, height = metrics.heightPixels;
        if (!stretch) {
            // The largest 16:9 box that fits, centred.
            width = Math.min(width, Math.round(height * 16f / 9f));
            height = Math.min(height, Math.round(width * 9f / 16f));
        }
        // Stretch fills the parent. Otherwise the computed box is centred, leaving the black root
        // visible around it.
        surfaceView.setLayoutParams(stretch ? new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
                : new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
    }

    public final void updateControllerMode() {
        // Posted rather than run directly, so the change shows only after the main looper
        // processes it.
        statsHandler.post(new NarutoActionTask(this, 3));
    }

    /** Shows the selected control in the editor; name is null when nothing is selected. */
    public final void updateEditorPanel(String name, float scale, boolean hidden, boolean isControl) {
        // A null name shows the hint instead of a selection.
        editorStatus.setText(name == null ? "Tap a control to select it; drag it to move it." : name);
        // The inverse of the size mapping, e.g. scale 1.05 gives progress 55.
        sizeBar.setProgress(Math.round((scale - 0.5f) * 100));
        hideButton.setText(hidden ? "Show" : "Hide");
        // Hide is greyed out and disabled when the selection is not a control, such as when
        // nothing is selected.
        hideButton.setEnabled(isControl);
        hideButton.setAlpha(isControl ? 1f : 0.4f);
    }

    public static void positionStatsView(NarutoActivity activity) {
        PerfStatsView stats = activity.statsView;
        // The saved position is in pixels; without one the panel sits 8 dp from the top-left.
        stats.setX(activity.preferences.getFloat("stats_x", activity.dp(8)));
        stats.setY(activity.preferences.getFloat("stats_y", activity.dp(8)));
        stats.keepInsideParent();
    }

    public static void startPrepare(NarutoActivity activity) {
        // Marks when preparation started, then hands the polling to the handler.
        activity.prepareStarted = SystemClock.uptimeMillis();
        activity.statsHandler.post(new ActivityPollTask(activity, 0));
    }

    public static void toggleEditing(NarutoActivity activity) {
        activity.controls.setEditing(!activity.controls.editing);
    }

    /** Hides the touch controls while a physical gamepad is connected, unless touch + controller is on. */
    public static void applyControllerModeNow(NarutoActivity activity) {
        boolean gamepad = false;
        // The loop does not stop early: any single non-virtual device whose sources include every
        // bit of SOURCE_GAMEPAD counts as a gamepad.
        for (int deviceId : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(deviceId);
            if (device != null && (device.getSources() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                    && !device.isVirtual()) {
                gamepad = true;
            }
        }
        // touch_with_controller defaults to false, so a connected pad hides the controls unless
        // the user opted in.
        boolean hide = gamepad && !activity.preferences.getBoolean("touch_with_controller", false);
        activity.controls.setVisibility(hide ? View.GONE : View.VISIBLE);
    }

    public static void forwardSelectionToggle(NarutoActivity activity, View v) {
        TouchControlsView controls = activity.controls;
        // Flips the hidden flag of the selection and does nothing when no control is selected.
        if (controls.selected != null) controls.setSelectedOff(!controls.selected.disabled);
    }

    public static void exitEditing(NarutoActivity activity, View v) {
        activity.controls.setEditing(false);
    }

    /** Steps the bar by 5 towards the button's sign and applies it as a drag would. */
    public static void onSeekButtonClick(NarutoActivity activity, SeekBar bar, View v) {
        // Only a "+" label adds 5. The minus button's label is U+2212, so it takes the −5 branch.
        // SeekBar clamps the result to 0..max.
        bar.setProgress(bar.getProgress() + ("+".contentEquals(((TextView) v).getText()) ? 5 : -5));
        // A programmatic setProgress reaches the listener with fromUser false, so the change is
        // passed again as if from the user. For example, size 50 becomes 55, which is scale 1.05.
        new OverlaySeekListener(activity, bar == activity.sizeBar ? 0 : 1).onProgressChanged(bar, bar.getProgress(), true);
    }
}
