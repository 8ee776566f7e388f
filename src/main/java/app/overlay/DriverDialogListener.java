/*
 * Serves three dialogs with one click handler, casting owner and items to fit the mode. In mode 0,
 * the driver chooser, a click either saves a driver choice, starts a zip picker, or opens a second
 * dialog built with mode 1 over the same list. That removal dialog deletes the chosen driver's
 * folder and clears the saved choice if it named that folder. The last mode stores the offered
 * version string under update_skip_version.
 */
package app.overlay;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.solsarex.port.LauncherActivity;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * owner and items depend on mode: 0 lists choices, 1 removes a driver, any other mode records a
 * skipped update version on an UpdateChecker.
 */
public final class DriverDialogListener implements DialogInterface.OnClickListener {
	public final int mode;
	public final Object owner;
	public final Serializable items;
	public DriverDialogListener(Object owner, Serializable items, int mode) {
		this.mode = mode;
		this.owner = owner;
		this.items = items;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		switch (mode) {
		case 0:
			LauncherActivity activity = (LauncherActivity) owner;
			// Row 0 clears the choice and rows 1 to n map to installed[which - 1]. With two
			// drivers, rows 1 and 2 pick one, row 3 opens the picker and row 4 the removal list.
			if (which == 0) {
				activity.saveGpuDriver("");
			} else {
				ArrayList<GpuDriver> installed = (ArrayList) items;
				if (which <= installed.size()) {
					activity.saveGpuDriver(installed.get(which - 1).folderName);
				} else if (which == installed.size() + 1) {
					Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					intent.setType("*/*");
					intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/zip", "application/x-zip-compressed", "application/octet-stream"});
					// Request code 2 identifies this zip pick when the result returns to the
					// activity.
					activity.startActivityForResult(intent, 2);
				} else {
					int n = installed.size();
					String[] titles = new String[n];
					for (int i = 0; i < n; i++)
						titles[i] = installed.get(i).title();
					new AlertDialog.Builder(activity).setTitle("Remove driver").setItems(titles, new DriverDialogListener(activity, installed, 1)).show();
				}
			}
			return;
		case 1:
			LauncherActivity launcher = (LauncherActivity) owner;
			ArrayList<GpuDriver> driverList = (ArrayList) items;
			// The removal dialog lists only driver titles, so which indexes the list directly,
			// without the offset used in mode 0.
			GpuDriver driver = driverList.get(which);
			String fileName = driver.folderName;
			if (fileName != null && !fileName.isEmpty())
				SaveFiles.deleteTree(new File(SaveFiles.getDriversDir(launcher), fileName));
			// Clearing the saved name when it matches keeps the preference from naming a deleted
			// folder.
			if (fileName.equals(launcher.prefs.getString("gpu_driver", ""))) {
				launcher.saveGpuDriver("");
			}
			launcher.refreshDriverLabel();
			return;
		default:
			((UpdateChecker) owner).prefs.edit().putString("update_skip_version", (String) items).apply();
		}
	}
}
