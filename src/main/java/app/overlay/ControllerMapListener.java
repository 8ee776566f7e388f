/*
 * Handles a tap on the controller-map entry: it moves the launcher's cursor onto the label, pulses
 * the row layout, then opens ControllerMapActivity. The activity and both views are fixed at
 * construction.
 */
package app.overlay;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solsarex.port.ControllerMapActivity;
import com.solsarex.port.LauncherActivity;

public final class ControllerMapListener implements View.OnClickListener {
	public final LauncherActivity activity;
	public final TextView label;
	public final LinearLayout layout;
	public ControllerMapListener(LauncherActivity activity, TextView label, LinearLayout layout) {
		this.activity = activity;
		this.label = label;
		this.layout = layout;
	}

	@Override
	public final void onClick(View v) {
		activity.moveCursorTo(label, 0.5f, 16);
		LauncherActivity.pulseView(layout);
		activity.startActivity(new Intent(activity, ControllerMapActivity.class));
	}
}
