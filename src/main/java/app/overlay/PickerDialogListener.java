/*
 * One click handler for three dialog buttons, picked by mode: 0 starts a document picker for any
 * file type with request code 3, 1 clears the saved GPU driver, and any other mode sets a flag.
 */
package app.overlay;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.solsarex.port.LauncherActivity;

public final class PickerDialogListener implements DialogInterface.OnClickListener {
	public final int mode;
	public final Object target;
	public PickerDialogListener(int mode, Object target) {
		this.mode = mode;
		this.target = target;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		switch (mode) {
		case 0:
			Activity activity = (LauncherActivity) target;
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("*/*");
			activity.startActivityForResult(intent, 3);
			return;
		case 1:
			((LauncherActivity) target).saveGpuDriver("");
			return;
		default:
			((boolean[]) target)[0] = true;
			return;
		}
	}
}
