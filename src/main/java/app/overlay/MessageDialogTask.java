/*
 * Meant to run on the UI thread after background work finishes. It can restore a ToggleSwitch to
 * the opposite of the state that was attempted, then refreshes the launcher's save info, then
 * reports the message in a dialog.
 */
package app.overlay;

import android.app.AlertDialog;

import com.solsarex.port.LauncherActivity;

/**
 * Optionally flips a toggle back, refreshes the launcher, then shows a
 * message dialog.
 */
public final class MessageDialogTask implements Runnable {
    public final LauncherActivity activity;
    public final boolean shouldToggle;
    public final ToggleSwitch toggle;
    public final boolean enabled;
    public final String message;

    public MessageDialogTask(LauncherActivity activity, boolean shouldToggle,
               ToggleSwitch toggle, boolean enabled, String message) {
        this.activity = activity;
        this.shouldToggle = shouldToggle;
        this.toggle = toggle;
        this.enabled = enabled;
        this.message = message;
    }

    @Override public final void run() {
            // The toggle is set to !enabled, so the switch is reverted to the other position from
            // the one that was requested.
            if (shouldToggle) toggle.setOn(!enabled);
            activity.refreshSaveInfo();
            // No dialog is built for an activity that is finishing.
            if (!activity.isFinishing()) {
                new AlertDialog.Builder(activity).setMessage(message)
                        .setPositiveButton("OK", null).show();
            }
        }
}
