package app.overlay;

import android.widget.SeekBar;

import com.solsarex.port.NarutoActivity;

/** Two slider listeners (mode 0 = selected-control scale, 1 = overlay opacity); tracking start/stop are no-ops.
 Only changes made by the user are applied. */
public final class OverlaySeekListener implements SeekBar.OnSeekBarChangeListener {
    public final int mode;
    public final NarutoActivity activity;

    public OverlaySeekListener(NarutoActivity activity, int mode) { this.mode = mode; this.activity = activity; }

    @Override public final void onProgressChanged(SeekBar sb, int value, boolean fromUser) {
        // Ignores changes made through setProgress so that syncing the slider does not feed back.
        if (!fromUser) return;
        switch (mode) {
            // For example, a progress of 50 gives a scale of 1.0.
            case 0: activity.controls.setSelectedScale(0.5f + (value / 100f)); break;
            // For example, a progress of 0 gives an opacity of 0.15.
            default: activity.controls.setOpacity(0.15f + (value / 100f)); break;
        }
    }
    @Override public final void onStartTrackingTouch(SeekBar sb) {
    }
    @Override public final void onStopTrackingTouch(SeekBar sb) {
    }
}
