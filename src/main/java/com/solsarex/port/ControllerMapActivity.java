/*
 * Lets the user remap sixteen logical actions, per controller slot, to physical pad button names,
 * saving them in shared preferences. Tapping a card calls startCapture, which pulses that card and
 * posts a nine-second timeout. The next pad key press, trigger crossing or hat change goes to
 * assignButton, which swaps any conflicting binding, saves every key for the slot and ends
 * capture. Outside capture, a pad press highlights the cards already bound to that button.
 * bindings, rowViews and labelViews are all keyed by the first column of BUTTONS, and onCreate
 * must fill them before refreshLabels or startCapture run.
 */
package com.solsarex.port;

import app.overlay.AnimatedBackgroundView;
import app.overlay.BackgroundActionRunnable;
import app.overlay.ClickDispatcher;
import app.overlay.ModeClickListener;
import app.overlay.ParticleView;
import app.overlay.PressScaleListener;
import app.overlay.ScaledContainer;
import app.overlay.SlotClickListener;
import app.overlay.UiActionRunnable;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Remaps controller buttons per controller slot. Tap an action card, press
 * the controller button to assign to it, and the binding is saved.
 */
public class ControllerMapActivity extends Activity {

    /** key, Xbox label, PlayStation label, default binding */
    public static final String[][] BUTTONS = {
            {"a", "A", "\u2715", "south"},
            {"b", "B", "\u25cb", "east"},
            {"x", "X", "\u25a1", "west"},
            {"y", "Y", "\u25b3", "north"},
            {"lb", "LB", "L1", "leftshoulder"},
            {"rb", "RB", "R1", "rightshoulder"},
            {"lt", "LT", "L2", "lefttrigger"},
            {"rt", "RT", "R2", "righttrigger"},
            {"up", "\u2191", "\u2191", "dpup"},
            {"down", "\u2193", "\u2193", "dpdown"},
            {"left", "\u2190", "\u2190", "dpleft"},
            {"right", "\u2192", "\u2192", "dpright"},
            {"start", "START", "START", "start"},
            {"back", "BACK", "SELECT", "back"},
            {"l3", "L3", "L3", "leftstick"},
            {"r3", "R3", "R3", "rightstick"},
    };
    /**
     * Maps a stored binding value to the text shown on a card. refreshLabels shows a value with no
     * entry exactly as stored, and "none" shows as a dash.
     */
    public static final HashMap LABELS = new HashMap();
    static {
        LABELS.put("south", "A / \u2715");
        LABELS.put("east", "B / \u25CB");
        LABELS.put("west", "X / \u25A1");
        LABELS.put("north", "Y / \u25B3");
        LABELS.put("leftshoulder", "LB / L1");
        LABELS.put("rightshoulder", "RB / R1");
        LABELS.put("lefttrigger", "LT / L2");
        LABELS.put("righttrigger", "RT / R2");
        LABELS.put("dpup", "\u2191");
        LABELS.put("dpdown", "\u2193");
        LABELS.put("dpleft", "\u2190");
        LABELS.put("dpright", "\u2192");
        LABELS.put("start", "START");
        LABELS.put("back", "BACK / SELECT");
        LABELS.put("leftstick", "L3");
        LABELS.put("rightstick", "R3");
        LABELS.put("none", "\u2014");
    }

    public SharedPreferences prefs;
    public ParticleView overlay;
    public float density;
    public FrameLayout rootFrame;
    /**
     * Written as "pad_" keys for slot 1 and "pad2_" keys for slot 2 by loadBindings and
     * assignButton.
     */
    public int controllerIndex = 1; // 1 or 2 — which slot we're editing
    public final TextView[] controllerTabs = new TextView[2];
    /**
     * Action key of the card waiting for a button press, or null when nothing is being captured;
     * startCapture sets it.
     */
    public String selectedAction;
    /**
     * Pulse on the card being captured; startCapture cancels it and clears it each time it runs.
     */
    public ObjectAnimator pulseAnimator;
    public TextView statusView;
    public TextView hintView;
    /**
     * Trigger and hat values from the last joystick move, kept with the three fields below so a
     * press fires once on its rising edge instead of on every move event.
     */
    public float previousLeftTrigger;
    public float previousRightTrigger;
    public float previousHatX;
    public float previousHatY;

    /**
     * Action key to physical button name for the slot being edited, filled by loadBindings and
     * changed by assignButton.
     */
    public final HashMap bindings = new HashMap();
    /**
     * Action key to its card and to the binding label inside that card; both maps are filled in
     * onCreate.
     */
    public final HashMap rowViews = new HashMap();
    public final HashMap labelViews = new HashMap();

    /**
     * Rounds to whole pixels, e.g. 18 dp at density 2.75 is 49.5, which rounds to 50 px.
     */
    public final int dp(float value) {
        return Math.round(value * density);
    }

    public final void loadBindings() {
        for (String[] b : BUTTONS) {
            // Slot 1 reads "pad_a" and slot 2 reads "pad2_a". assignButton writes with the same
            // scheme, so the two must change together. A missing key falls back to the fourth
            // column, so on first run each action maps to its matching button.
            String prefKey = (controllerIndex == 2 ? "pad2_" : "pad_") + b[0];
            bindings.put(b[0], prefs.getString(prefKey, b[3])); // default: 1:1
        }
    }

    /**
     * Assign the physical controller button just pressed to the selected
     * action. Swaps on conflict and saves immediately.
     */
    public final void assignButton(String physical) {
        if (selectedAction == null) {
            // Not capturing. Flash whichever action is bound to this button.
            for (String[] b : BUTTONS) {
                // Stored bindings can repeat, so more than one card may match. Each matching card
                // is highlighted and is given to a UiActionRunnable posted 220 ms later.
                if (physical.equals(bindings.get(b[0]))) {
                    final LinearLayout card = (LinearLayout) rowViews.get(b[0]);
                    card.setBackground(createCardBackground(true));
                    card.postDelayed(new UiActionRunnable(this, b, card, 0), 220);
                }
            }
            return;
        }
        // Swap example: "a" is bound to south, "b" to east, and east is pressed while capturing
        // "a". previous is "south", so "b" takes "south" and "a" takes "east". No two actions end
        // up sharing a button this way.
        String previous = (String) bindings.get(selectedAction);
        for (String[] b : BUTTONS) {
            if (b[0].equals(selectedAction)) {
                continue;
            }
            if (physical.equals(bindings.get(b[0]))) {
                bindings.put(b[0], previous);
            }
        }
        // Set after the loop. The selected action is skipped inside the loop, so its old value is
        // still available as previous during the swap.
        bindings.put(selectedAction, physical);

        // All sixteen keys are rewritten, not just the selected one, because the swap may have
        // changed another action. apply saves without blocking the UI thread.
        SharedPreferences.Editor edit = prefs.edit();
        for (String[] b : BUTTONS) {
            String prefKey = (controllerIndex == 2 ? "pad2_" : "pad_") + b[0];
            edit.putString(prefKey, (String) bindings.get(b[0]));
        }
        edit.apply();

        // Positional feedback on the card just mapped
        LinearLayout card = (LinearLayout) rowViews.get(selectedAction);
        // Both locations are in screen coordinates, so subtracting the root's origin gives the
        // card centre inside rootFrame, which the overlay fills. Example: root at (0, 24), card at
        // (200, 124), 100 wide and 66 high, gives (250, 133).
        int[] rootLocation = new int[2];
        rootFrame.getLocationOnScreen(rootLocation);
        int[] cardLocation = new int[2];
        card.getLocationOnScreen(cardLocation);
        overlay.triggerEffect(12,
            cardLocation[0] - rootLocation[0] + card.getWidth() / 2f,
            cardLocation[1] - rootLocation[1] + card.getHeight() / 2f);

        // Ends capture: cancels the timeout and pulse, restores the card and resets the hint.
        // refreshLabels then shows the new binding, including any card that took the swapped
        // value.
        startCapture(null);
        refreshLabels();
    }

    // --- input capture ----------------------------------------------------
    // Controller buttons and the d-pad arrive as key events; triggers and the
    // d-pad may also arrive as analog axes.

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // Accepts an event whose source has any of the gamepad or joystick bits set.
        boolean fromPad = (event.getSource() & (InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK)) != 0;
        String physical = padKeyName(event.getKeyCode());
        if (fromPad && physical != null) {
            // Only the first down of a press assigns. Auto-repeated downs and key ups are still
            // consumed below, so holding a button assigns once and these keys never reach default
            // handling.
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                assignButton(physical);
                // Updates the status line on each press, so a pad connected after the screen
                // opened is named once it is used.
                refreshDeviceStatus();
            }
            return true; // consume controller keys
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Translates key codes into the names used in BUTTONS and LABELS. It returns null for any
     * other key, and dispatchKeyEvent passes that key to default handling.
     */
    private static String padKeyName(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BUTTON_A: return "south";
            case KeyEvent.KEYCODE_BUTTON_B: return "east";
            case KeyEvent.KEYCODE_BUTTON_X: return "west";
            case KeyEvent.KEYCODE_BUTTON_Y: return "north";
            case KeyEvent.KEYCODE_BUTTON_L1: return "leftshoulder";
            case KeyEvent.KEYCODE_BUTTON_R1: return "rightshoulder";
            case KeyEvent.KEYCODE_BUTTON_L2: return "lefttrigger";
            case KeyEvent.KEYCODE_BUTTON_R2: return "righttrigger";
            case KeyEvent.KEYCODE_BUTTON_START: return "start";
            case KeyEvent.KEYCODE_BUTTON_SELECT: return "back";
            case KeyEvent.KEYCODE_BUTTON_THUMBL: return "leftstick";
            case KeyEvent.KEYCODE_BUTTON_THUMBR: return "rightstick";
            case KeyEvent.KEYCODE_DPAD_UP: return "dpup";
            case KeyEvent.KEYCODE_DPAD_DOWN: return "dpdown";
            case KeyEvent.KEYCODE_DPAD_LEFT: return "dpleft";
            case KeyEvent.KEYCODE_DPAD_RIGHT: return "dpright";
            default: return null;
        }
    }

    /**
     * Comparing the masked source with SOURCE_JOYSTICK itself requires every joystick bit. Events
     * from other sources, and any action other than a move, get default handling.
     */
    @Override
    public final boolean dispatchGenericMotionEvent(MotionEvent event) {
        // Not every pad sends triggers/d-pad as keys. Poll analog axes too.
        if (((event.getSource() & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK)
                || event.getActionMasked() != MotionEvent.ACTION_MOVE) {
            return super.dispatchGenericMotionEvent(event);
        }
        // Triggers: the stronger of the trigger and brake/gas axes
        float lt = 0;
        // Taking the larger of the two axes covers pads that report triggers as brake or gas. An
        // axis the device lacks reads 0, so it cannot lower the result.
        for (int axis : new int[]{MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_BRAKE}) {
            lt = Math.max(lt, event.getAxisValue(axis));
        }
        float rt = 0;
        for (int axis : new int[]{MotionEvent.AXIS_RTRIGGER, MotionEvent.AXIS_GAS}) {
            rt = Math.max(rt, event.getAxisValue(axis));
        }
        // Rising-edge test: a previous value of 0.4 and a current value of 0.8 assigns. A
        // following 0.9 does not assign, because the previous value of 0.8 is already above 0.6.
        // The trigger must fall back to 0.6 or less before it can fire again.
        final float pressThreshold = 0.6f;
        if (lt > pressThreshold && previousLeftTrigger <= pressThreshold) {
            assignButton("lefttrigger");
        }
        if (rt > pressThreshold && previousRightTrigger <= pressThreshold) {
            assignButton("righttrigger");
        }
        previousLeftTrigger = lt;
        previousRightTrigger = rt;
        // D-pad via hat axes
        float hatX = event.getAxisValue(MotionEvent.AXIS_HAT_X);
        float hatY = event.getAxisValue(MotionEvent.AXIS_HAT_Y);
        // Fires when the hat moves to a nonzero value, e.g. 0 to -1 gives "dpleft". Holding -1
        // does not repeat, and returning to 0 does nothing. A diagonal changes both axes, giving
        // two calls: the first assigns and ends capture, and the second finds no capture and
        // highlights cards.
        if (hatX != previousHatX && hatX != 0) {
            assignButton(hatX < 0 ? "dpleft" : "dpright");
        }
        if (hatY != previousHatY && hatY != 0) {
            assignButton(hatY < 0 ? "dpup" : "dpdown");
        }
        previousHatX = hatX;
        previousHatY = hatY;
        // Joystick moves are consumed here, even when nothing crossed a threshold.
        return true;
    }

    /** Refresh the action cards so the displayed binding matches the slot. */
    public final void refreshLabels() {
        // Restores each card's label from bindings. startCapture relies on this to replace the
        // "PRESS THE BUTTON" prompt.
        for (String[] b : BUTTONS) {
            String bound = (String) bindings.get(b[0]);
            TextView label = (TextView) labelViews.get(b[0]);
            String physical = (String) LABELS.get(bound);
            // Compares against the default column so that remapped actions get the gold colour and
            // defaults get the cream colour.
            boolean isDefault = bound.equals(b[3]);
            label.setText("\u25c0 " + (physical == null ? bound : physical));
            label.setTextColor(isDefault ? 0xFFF5E6C4 : 0xFFFFD25A);
        }
    }

    // --- controller slot tabs ------------------------------------------------

    public final TextView createButton(String text, int background, int textColor) {
        // Bold 12 sp pill with an 18 dp corner radius.
        TextView button = createLabel(text, 12, textColor, true);
        button.setGravity(Gravity.CENTER);
        button.setLetterSpacing(0.06f);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(background);
        shape.setCornerRadius(dp(18));
        button.setBackground(shape);
        button.setClickable(true);
        button.setOnTouchListener(new PressScaleListener(0));
        return button;
    }

    /** Highlights the tab of the controller slot being edited. */
    public final void updateControllerTabs() {
        // Tab i shows slot i + 1. Tabs that are still null are skipped.
        for (int i = 0; i < controllerTabs.length; i++) {
            TextView tab = controllerTabs[i];
            if (tab == null) {
                continue;
            }
            boolean active = controllerIndex == i + 1;
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(active ? 0xEEA3271C : 0x33FFFFFF);
            shape.setCornerRadius(dp(18));
            if (active) {
                // Keeps the outline at least one pixel wide when dp(2) rounds down to 0 on very
                // low densities.
                shape.setStroke(Math.max(1, dp(2)), 0xFFFFD25A);
            }
            tab.setBackground(shape);
        }
    }

    // --- device indication ----------------------------------------------------

    /** Shows the names of the connected physical gamepads in the status line. */
    public final void refreshDeviceStatus() {
        StringBuilder found = new StringBuilder();
        for (int deviceId : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(deviceId);
            if (device == null) {
                continue;
            }
            int src = device.getSources();
            // Requires every gamepad source bit and skips virtual devices. Matching names are
            // joined with ", ", and the no-controller message shows when none match.
            boolean pad = (src & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD;
            if (pad && !device.isVirtual()) {
                if (found.length() > 0) {
                    found.append(", ");
                }
                found.append(device.getName());
            }
        }
        statusView.setText(found.length() == 0
            ? "No controller connected. Connect one by cable or Bluetooth."
            : "Controller: " + found);
    }

    /**
     * Passing null ends capture; passing an action key starts capturing for that card.
     */
    public final void startCapture(String action) {
        // The pending timeout is removed first, so a timeout from an earlier capture cannot end
        // this one.
        rootFrame.removeCallbacks(captureTimeout);
        if (pulseAnimator != null) {
            pulseAnimator.cancel();
            pulseAnimator = null;
        }
        // Cancelling the pulse leaves the scale wherever it stopped, so the old card is set back
        // to 1. refreshLabels then replaces its prompt text with its binding.
        if (selectedAction != null) {
            LinearLayout previous = (LinearLayout) rowViews.get(selectedAction);
            previous.setBackground(createCardBackground(false));
            previous.setScaleX(1);
            previous.setScaleY(1);
            refreshLabels();
        }
        selectedAction = action;
        if (action == null) {
            hintView.setText("Tap an action, then press the controller button to assign to it.");
            return;
        }
        LinearLayout row = (LinearLayout) rowViews.get(action);
        row.setBackground(createCardBackground(true));
        ((TextView) labelViews.get(action)).setText("PRESS THE BUTTON\u2026");
        ((TextView) labelViews.get(action)).setTextColor(0xFFFFD25A);
        // Scales the card from 1 to 1.06 and back, 420 ms each way, repeating until the next
        // startCapture cancels it.
        pulseAnimator = ObjectAnimator.ofPropertyValuesHolder(row,
            PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.06f),
            PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.06f));
        pulseAnimator.setDuration(420);
        pulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
        pulseAnimator.setRepeatMode(ValueAnimator.REVERSE);
        pulseAnimator.start();
        // Hint text for the action: "a" gives "A / ✕", and "up" gives just "↑" because its two
        // labels are equal.
        String label = action;
        for (String[] b : BUTTONS) {
            if (b[0].equals(action)) {
                label = b[1].equals(b[2]) ? b[1] : b[1] + " / " + b[2];
                break;
            }
        }
        hintView.setText("Now press the controller button for \"" + label + "\".");
        // Nine seconds after capture starts, captureTimeout runs unless another startCapture or
        // onDestroy removes it first.
        rootFrame.postDelayed(captureTimeout, 9000);
    }

    /**
     * Posted on rootFrame by startCapture; removed at the start of each startCapture and in
     * onDestroy.
     */
    public final BackgroundActionRunnable captureTimeout = new BackgroundActionRunnable(0, this);

    public final TextView createLabel(String text, float sizeSp, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextColor(color);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        // Bold labels use the black weight of the sans-serif family; others use the default
        // typeface.
        view.setTypeface(bold ? Typeface.create("sans-serif-black", Typeface.BOLD) : Typeface.DEFAULT);
        return view;
    }

    /**
     * A selected card gets a red gradient and a 2 dp gold outline; an unselected one gets a dark
     * green gradient and a thin, translucent outline.
     */
    public final GradientDrawable createCardBackground(boolean selected) {
        GradientDrawable shape = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
            selected ? new int[] {0xEEA3271C, 0xCC4A0E0A}
                     : new int[] {0xAA06180F, 0x7712301C});
        shape.setCornerRadius(dp(14));
        shape.setStroke(Math.max(1, dp(selected ? 2 : 1)),
            selected ? 0xFFFFD25A : 0x66F5E6C4);
        return shape;
    }

    @Override
    public final void onCreate(Bundle state) {
        super.onCreate(state);
        // prefs and density are set before anything else, because loadBindings reads prefs and
        // every dp call reads density.
        prefs = getSharedPreferences("naruto", MODE_PRIVATE);
        density = getResources().getDisplayMetrics().density;
        loadBindings();

        rootFrame = new FrameLayout(this);
        AnimatedBackgroundView background = new AnimatedBackgroundView(this);
        rootFrame.addView(background, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);

        // Header row: title + status, then a back button
        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout titleRow = new LinearLayout(this);
        titleRow.setOrientation(LinearLayout.VERTICAL);
        TextView title = createLabel("CONTROLS", 22f, 0xFFFFFFFF, true);
        title.setLetterSpacing(0.12f);
        title.setShadowLayer(dp(8), 0, dp(2), 0xCC0B2A1A);
        titleRow.addView(title);
        statusView = createLabel("", 11f, 0xFFF5E6C4, false);
        titleRow.addView(statusView);
        // Zero width with weight 1 gives the title column all the width left beside the fixed 110
        // dp back button.
        header.addView(titleRow, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));

        TextView back = createButton("BACK", 0xFFF5E6C4, 0xFFFFFFFF);
        back.setOnClickListener(new ClickDispatcher(this, 2));
        LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(dp(110), dp(36));
        header.addView(back, backParams);
        header.setPadding(0, 0, 0, dp(6));
        content.addView(header);

        // Controller 1 / controller 2 selector
        LinearLayout tabLayout = new LinearLayout(this);
        tabLayout.setOrientation(LinearLayout.HORIZONTAL);
        tabLayout.setPadding(0, 0, 0, dp(6));
        String[] tabLabels = {"CONTROLLER 1", "CONTROLLER 2"};
        // slot is 1-based to match controllerIndex.
        for (int i = 0; i < 2; i++) {
            final int slot = i + 1;
            TextView tab = createButton(tabLabels[i], 0x33FFFFFF, 0xFFFFF0C8);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
            tab.setOnClickListener(new SlotClickListener(this, slot));
            controllerTabs[i] = tab;
            LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(0, dp(32), 1f);
            tabParams.rightMargin = i == 1 ? 0 : dp(6);
            tabLayout.addView(tab, tabParams);
        }
        // Runs once the tabs exist, to highlight slot 1 at start.
        updateControllerTabs();
        content.addView(tabLayout);

        // Action cards, 4 per row
        LinearLayout grid = new LinearLayout(this);
        grid.setOrientation(LinearLayout.VERTICAL);
        // Four cards per row, so BUTTONS.length must be a multiple of 4. Sixteen entries give four
        // full rows.
        for (int rowStart = 0; rowStart < BUTTONS.length; rowStart += 4) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            for (int offset = 0; offset < 4; offset++) {
                String[] b = BUTTONS[rowStart + offset];
                String key = b[0];

                LinearLayout card = new LinearLayout(this);
                card.setOrientation(LinearLayout.VERTICAL);
                card.setGravity(Gravity.CENTER);
                card.setPadding(dp(6), dp(4), dp(6), dp(4));
                card.setBackground(createCardBackground(false));

                // Shows both labels when they differ, e.g. "A  ·  ✕", and one when they are equal,
                // e.g. "L3".
                String buttonLabel = b[1].equals(b[2]) ? b[1] : b[1] + "  \u00b7  " + b[2];
                TextView actionName = createLabel(buttonLabel, 15f, 0xFFFFFFFF, true);
                actionName.setGravity(Gravity.CENTER);
                card.addView(actionName);

                TextView binding = createLabel("", 11f, 0xFFF5E6C4, false);
                binding.setGravity(Gravity.CENTER);
                binding.setMaxLines(1);
                card.addView(binding);

                card.setOnClickListener(new ModeClickListener(this, key, 0));
                rowViews.put(key, card);
                labelViews.put(key, binding);

                LinearLayout.LayoutParams cardParams =
                    new LinearLayout.LayoutParams(0, dp(66), 1f);
                // Equal weights split the row width into four; the gap goes after every card but
                // the last.
                cardParams.rightMargin = offset == 3 ? 0 : dp(6);
                row.addView(card, cardParams);
            }
            LinearLayout.LayoutParams rowParams =
                new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            rowParams.bottomMargin = dp(6);
            grid.addView(row, rowParams);
        }
        content.addView(grid);

        hintView = createLabel("Tap an action, then press the controller button to assign to it.",
            11f, 0xCCF5E6C4, false);
        hintView.setGravity(Gravity.CENTER);
        hintView.setPadding(0, dp(6), 0, 0);
        content.addView(hintView);

        ScaledContainer container = new ScaledContainer(this);
        container.addView(content, new ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        FrameLayout.LayoutParams panelLayout = new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
        panelLayout.setMargins(dp(40), dp(12), dp(28), dp(12));
        rootFrame.addView(container, panelLayout);

        // Added last, so it draws above the panel. assignButton places its effect in rootFrame
        // coordinates, which match this full-size overlay.
        overlay = new ParticleView(this);
        rootFrame.addView(overlay, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        setContentView(rootFrame);
        // Content is laid out under the system bars, and the bars are hidden when an insets
        // controller is available.
        getWindow().setDecorFitsSystemWindows(false);
        WindowInsetsController windowController = getWindow().getInsetsController();
        if (windowController != null) {
            windowController.hide(WindowInsets.Type.systemBars());
        }
        // Labels and status are filled only after all cards are built, because refreshLabels looks
        // up every entry in labelViews.
        refreshLabels();
        refreshDeviceStatus();
    }

    @Override
    public final void onDestroy() {
        // Removes a pending capture timeout so it does not run after the activity is gone.
        rootFrame.removeCallbacks(captureTimeout);
        super.onDestroy();
    }

}
