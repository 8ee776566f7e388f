/*
 * Turns the bundled 100% save on or off, depending on enable. It then logs the outcome and posts a
 * MessageDialogTask to the UI thread with the message, the failure flag, the toggle and the
 * requested state.
 */
package app.overlay;

import android.util.Log;

import com.solsarex.port.LauncherActivity;

public final class SaveToggleTask implements Runnable {
	public final LauncherActivity activity;
	public final boolean enable;
	public final ToggleSwitch toggle;
	public SaveToggleTask(LauncherActivity activity, boolean enable, ToggleSwitch toggle) {
		this.activity = activity;
		this.enable = enable;
		this.toggle = toggle;
	}

	@Override
	public final void run() {
		String message;
		boolean failed = false;
		try {
			if (enable) {
				SaveFiles.installDefaultSave(activity);
				message = "100% save enabled. Your previous save is backed up and will return when you disable it.";
			} else {
				SaveFiles.restoreOriginalSave(activity);
				message = "100% save disabled. Your previous save was restored.";
			}
		} catch (Exception e) {
			// failed tells the UI step that the requested change did not go through.
			message = "Could not " + (enable ? "enable" : "disable") + " the 100% save: " + e.getMessage();
			failed = true;
		}
		Log.i("naruto", "save100: " + message);
		activity.runOnUiThread(new MessageDialogTask(activity, failed, toggle, enable, message));
	}
}
