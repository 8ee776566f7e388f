/*
 * Reacts to a segment pick on a graphics option. Mode 0 stores the index as the anti-aliasing
 * setting and any other mode as the upscaling setting. Both then move the cursor, pulse the row
 * and show the matching description.
 */
package app.overlay;

import android.widget.LinearLayout;

import com.solsarex.port.LauncherActivity;

public final class GraphicsOptionListener implements ValueCallback {
	public final int mode;
	public final LauncherActivity activity;
	public final SegmentedControl target;
	public final int[] values;
	public final LinearLayout layout;
	public GraphicsOptionListener(LauncherActivity activity, SegmentedControl target, int[] values, LinearLayout layout, int mode) {
		this.mode = mode;
		this.activity = activity;
		this.target = target;
		this.values = values;
		this.layout = layout;
	}

	@Override
	public final void onValue(int index) {
		switch (mode) {
		case 0:
			activity.prefs.edit().putInt("menu_antialiasing", index).apply();
			// (index + 0.5) / 3 is the centre of the picked segment among three; for example,
			// index 1 gives 0.5.
			activity.moveCursorTo(target, (index + 1 - 0.5f) / 3, values[index]);
			LauncherActivity.pulseView(layout);
			activity.showStatus(LauncherActivity.antialiasingDescriptions[index]);
			break;
		default:
			activity.prefs.edit().putInt("menu_upscaling", index).apply();
			// Same centre over two segments: index 0 gives 0.25 and index 1 gives 0.75.
			activity.moveCursorTo(target, (index + 1 - 0.5f) / 2, values[index]);
			LauncherActivity.pulseView(layout);
			activity.showStatus(LauncherActivity.upscalingDescriptions[index]);
			break;
		}
	}
}
