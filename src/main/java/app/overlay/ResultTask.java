/*
 * Finishes file imports off the UI thread and reports them on it. Mode 0 installs a GPU driver
 * from a content Uri and hands the result to UiActionRunnable. Mode 1 imports a save and posts a
 * mode 2 ResultTask carrying the message, which refreshes the save info and shows the message in a
 * dialog.
 */
package app.overlay;

import android.app.AlertDialog;
import android.net.Uri;
import android.util.Log;

import com.solsarex.port.LauncherActivity;

import java.io.InputStream;

public final class ResultTask implements Runnable {
	public final int mode;
	public final LauncherActivity activity;
	public final Comparable payload;
	public ResultTask(LauncherActivity activity, Comparable payload, int mode) {
		this.mode = mode;
		this.activity = activity;
		this.payload = payload;
	}

	@Override
	public final void run() {
		switch (mode) {
		case 0:
			{
				Uri uri = (Uri) payload;
				GpuDriver driver = null;
				String message;
				// The stream closes before the message is built. On any failure, driver stays null
				// and the message carries the exception text.
				try {
					GpuDriver installed;
					try (InputStream in = activity.getContentResolver()
						.openInputStream(uri)) {
						installed = SaveFiles.installDriver(activity, in);
					}
					driver = installed;
					message = "Driver installed: " + driver.title()
						+ (driver.description.isEmpty() ? "" : "\n\n" + driver.description);
				} catch (Exception e) {
					message = "Could not install the driver: " + e.getMessage();
				}
				activity.runOnUiThread(new UiActionRunnable(activity, driver, message, 1));
			}
			return;
		case 1:
			{
				Uri uri = (Uri) payload;
				String message;
				try {
					KeyValuePair src = SaveFiles.importSave(activity, uri);
					message = "Save imported: " + src.key + "."
						+ (src.value.isEmpty() ? "" : "\n\n" + src.value);
				} catch (Exception e) {
					message = "Could not import the save: " + e.getMessage();
				}
				Log.i("naruto", "importSave: " + message);
				// The message string becomes the Comparable payload that mode 2 casts back to
				// String.
				activity.runOnUiThread(new ResultTask(activity, message, 2));
			}
			return;
		default:
			activity.refreshSaveInfo();
			// The dialog is skipped while the activity is finishing, so it is not shown on an
			// activity that is closing.
			if (!activity.isFinishing())
				new AlertDialog.Builder(activity).setMessage((String) payload)
					.setPositiveButton("OK", null).show();
			return;
		}
	}
}
