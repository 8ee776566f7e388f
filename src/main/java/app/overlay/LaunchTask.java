/*
 * Runs one of three launcher steps chosen by mode. Mode 0 installs bundled GPU driver zips, then
 * posts mode 1 to the UI thread to refresh the driver label. The last mode ends leftover game
 * processes and starts the game activity.
 */
package app.overlay;

import android.app.ActivityManager;
import android.content.Intent;

import com.solsarex.port.LauncherActivity;
import com.solsarex.port.NarutoActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public final class LaunchTask implements Runnable {
	public final int mode;
	public final LauncherActivity activity;
	public LaunchTask(LauncherActivity activity, int mode) {
		this.mode = mode;
		this.activity = activity;
	}

	@Override
	public final void run() {
		switch (mode) {
		case 0:
			// Bundled drivers are installed only on Qualcomm devices; errors are ignored and the
			// label refresh still runs.
			if (SaveFiles.isQualcommDevice()) {
				try {
					String[] files = activity.getAssets().list("drivers");
					if (files != null) {
						for (String file : files) {
							if (file.endsWith(".zip")) {
								// The marker file records that this bundled driver was already installed.
								File marker = new File(SaveFiles.getDriversDir(activity), ".bundled-" + file);
								// The marker is written only after installDriver returns, so a
								// failed install is tried again on the next run.
								if (!marker.exists()) { 
									try (InputStream in = activity.getAssets().open("drivers/" + file)) {
										SaveFiles.installDriver(activity, in);
										// mkdirs makes sure the drivers folder exists before the
										// marker is created inside it.
										SaveFiles.getDriversDir(activity).mkdirs();
										marker.createNewFile();
									} catch (Exception ignored) {}
								}
							}
						}
					}
				} catch (IOException ignored) {}
			}
			activity.runOnUiThread(new LaunchTask(activity, 1));
			return;
		case 1:
			activity.refreshDriverLabel();
			return;
		default:
			ActivityManager am = activity.getSystemService(ActivityManager.class);
			if (am != null && am.getRunningAppProcesses() != null) {
				for (ActivityManager.RunningAppProcessInfo proc : am.getRunningAppProcesses()) {
					// Processes whose names end in ":game" are killed first, so the new launch
					// does not run beside an old game instance.
					if (proc.processName.endsWith(":game"))
						android.os.Process.killProcess(proc.pid);
				}
			}
			Intent intent = new Intent(activity, NarutoActivity.class);
			// gameDirectory is null when the preference was never set, and it is passed on as is.
			String path = activity.prefs.getString("gameDirectory", null);
			intent.putExtra("gameDirectory", path);
			activity.startActivity(intent);
			activity.overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
			activity.playButton.setEnabled(true);
			return;
		}
	}
}
