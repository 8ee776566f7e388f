/*
 * Saves a value picked on one of the launcher's segmented menu controls and gives feedback for it.
 * kind, fixed at construction, selects the preference key, the segment count used to place the
 * cursor, a style code and the status text. Every branch first writes the preference with apply(),
 * then moves the cursor, pulses the container and shows the text. value is used directly as an
 * index into the description arrays, so it must lie within the control's segment range; the
 * preference is already written before the lookup.
 */
package app.overlay;

import android.widget.LinearLayout;

import com.solsarex.port.LauncherActivity;

/** Saves a changed menu option, moves the cursor to the control and shows the option's description. */
public final class OptionChangeListener implements ValueCallback {
    public final LauncherActivity activity;
    public final SegmentedControl control;
    public final LinearLayout container;
    public final int kind;
    public OptionChangeListener(LauncherActivity a, SegmentedControl seg, LinearLayout container, int kind) { this.kind = kind; this.activity = a; this.control = seg; this.container = container; }

    @Override
    public final void onValue(int value) {
        // Kinds 0 to 5 each map to their own key, and any other kind falls through to the screen
        // option in default.
        switch (kind) {
            case 0: {
                activity.prefs.edit().putInt("menu_resolution_v5", value).apply();
                int style = LauncherActivity.resolutionCodes[value];
                // (value + 0.5) / 8 is the midpoint of segment value among eight equal segments;
                // for example, value 2 gives 2.5 / 8 = 0.3125.
                activity.moveCursorTo(control, (value + 0.5f) / 8, style);
                LauncherActivity.pulseView(container);
                activity.showStatus(LauncherActivity.resolutionDescriptions[value]);
                break;
            }
            case 1: {
                activity.prefs.edit().putInt("menu_sharpness", value).apply();
                activity.moveCursorTo(control, (value + 0.5f) / 4, 12);
                LauncherActivity.pulseView(container);
                // The inline array holds four texts, one for each sharpness level 0..3, matching
                // the divisor of 4 above.
                activity.showStatus(new String[]{
                        "Sharpness off: the image as rendered by the game.",
                        "Low sharpness: slightly enhances edges and text.",
                        "Medium sharpness: clearer edges and scenery, without halos.",
                        "High sharpness: maximum detail; may emphasize jagged edges."}[value]);
                break;
            }
            case 2: {
                activity.prefs.edit().putInt("menu_framegen", value).apply();
                float pos = (value + 0.5f) / 4;
                // Value 0 gets style 11 and every other value gets style 1; cases 3 and 4 follow
                // the same zero-versus-rest pattern with their own codes.
                int style = value == 0 ? 11 : 1;
                activity.moveCursorTo(control, pos, style);
                LauncherActivity.pulseView(container);
                activity.showStatus(LauncherActivity.frameGenDescriptions[value]);
                break;
            }
            case 3: {
                activity.prefs.edit().putInt("menu_framegen_mode", value).apply();
                // With two segments, value 0 lands at 0.25 and value 1 at 0.75.
                float pos = (value + 0.5f) / 2;
                int style = value == 0 ? 10 : 5;
                activity.moveCursorTo(control, pos, style);
                LauncherActivity.pulseView(container);
                activity.showStatus(LauncherActivity.flowScaleDescriptions[value]);
                break;
            }
            case 4: {
                activity.prefs.edit().putInt("menu_screen_hz", value).apply();
                float pos = (value + 0.5f) / 4;
                int style = value == 0 ? 12 : 2;
                activity.moveCursorTo(control, pos, style);
                LauncherActivity.pulseView(container);
                activity.showStatus(LauncherActivity.displayHzDescriptions[value]);
                break;
            }
            case 5: {
                activity.prefs.edit().putInt("menu_fps", value).apply();
                float pos = (value + 0.5f) / 3;
                activity.moveCursorTo(control, pos, 12);
                LauncherActivity.pulseView(container);
                // The FPS figure comes from lowFpsOptions at the same index that chose the segment
                // among three.
                activity.showStatus("Limit: " + LauncherActivity.lowFpsOptions[value]
                        + " FPS, fixed (20 and 24 reduce load and improve stability; 30 is the default for this game).");
                break;
            }
            default: {
                activity.prefs.edit().putInt("menu_screen_v3", value).apply();
                int style = value == 0 ? 7 : 8;
                // The cursor always goes to the middle of the control, whatever the value.
                activity.moveCursorTo(control, 0.5f, style);
                LauncherActivity.pulseView(container);
                activity.showStatus(LauncherActivity.screenDescriptions[value]);
                break;
            }
        }
    }
}
