/*
 * Closes the dialog, then, unless the shared cancelled flag is set, either shows the download
 * error or passes the file to UpdateChecker.onDownloaded.
 */
package app.overlay;

import android.app.AlertDialog;

import java.io.File;

public final class UpdateResultTask implements Runnable {
	public final UpdateChecker owner;
	public final AlertDialog dialog;
	public final boolean[] cancelled;
	public final String error;
	public final File file;
	public UpdateResultTask(UpdateChecker owner, AlertDialog dialog, boolean[] cancelled, String error, File file) {
		this.owner = owner;
		this.dialog = dialog;
		this.cancelled = cancelled;
		this.error = error;
		this.file = file;
	}

	@Override
	public final void run() {
		dialog.dismiss();
		// A cancelled download ends silently, whether it failed or finished.
		if (!cancelled[0]) {
			if (error != null) {
				new AlertDialog.Builder(owner.activity).setMessage("Could not download the update: " + error).setPositiveButton("OK", null).show();
				return;
			}
			owner.onDownloaded(file);
		}
	}
}
