/*
 * Runs on the UI thread once a newer release is found and shows a dialog offering to download it,
 * skip that version or leave it for later.
 */
package app.overlay;

import android.app.AlertDialog;

/** Posted to the UI thread when a newer release is found: offers to download it. */
public final class UpdatePrompt implements Runnable {
	public final UpdateChecker checker;
	public final String tag, currentVersion, notes, apkUrl;
	public final long size;
	public UpdatePrompt(UpdateChecker checker, String tag, String currentVersion, String notes, String apkUrl, long size) {
		this.checker = checker;
		this.tag = tag;
		this.currentVersion = currentVersion;
		this.notes = notes;
		this.apkUrl = apkUrl;
		this.size = size;
	}

	@Override
	public final void run() {
		// The release check can complete after the user has left the screen; in that case no
		// dialog is built.
		if (checker.activity.isFinishing()) return;
		// Notes are appended after a blank line only when non-empty; "Later" has a null listener,
		// so it only closes the dialog.
		new AlertDialog.Builder(checker.activity).setTitle("Update available: v" + tag)
				.setMessage("Installed: v" + currentVersion + (notes.isEmpty() ? "" : "\n\n" + notes))
				.setPositiveButton("Download", new DownloadDialogListener(checker, tag, apkUrl, size))
				.setNeutralButton("Skip this version", new DriverDialogListener(checker, tag, 2))
				.setNegativeButton("Later", null).show();
	}
}
