/*
 * Handles the tools buttons. Mode 0 lists GPU drivers in a picker, and any other mode shows an
 * explanation dialog for importing a save. Both paths first move the cursor to the pressed button.
 * The driver picker's item positions are fixed by how the labels are built. DriverDialogListener
 * is given the same installed list, and the labels follow its order.
 */
package app.overlay;

import android.app.AlertDialog;
import android.view.View;

import com.solsarex.port.LauncherActivity;

import java.io.File;

/** Opens the GPU driver menu (mode 0) or the save import dialog (any other mode). */
public final class ToolsClickListener implements View.OnClickListener {
    public final int mode;
    public final LauncherActivity activity;
    public final android.widget.TextView button;
    public ToolsClickListener(LauncherActivity a, android.widget.TextView button, int code) { this.mode = code; this.activity = a; this.button = button; }
@Override public final void onClick(View v) {
    LauncherActivity c = activity;
                    switch (mode) {
                        case 0: {
                            c.moveCursorTo(button, 0.5f, 16);
                            java.util.ArrayList<GpuDriver> installed = new java.util.ArrayList<>();
                            // listFiles returns null when the folder is missing or cannot be read,
                            // hence the null check.
                            File[] dirs = SaveFiles.getDriversDir(c).listFiles();
                            if (dirs != null) {
                                // Sorting by path keeps the driver order the same each time the
                                // menu opens.
                                java.util.Arrays.sort(dirs);
                                for (File d : dirs) {
                                    GpuDriver info = SaveFiles.readDriverMeta(d);
                                    // Folders whose metadata reads as null are skipped and get no
                                    // label.
                                    if (info != null) installed.add(info);
                                }
                            }
                            // Labels are laid out as System at 0, drivers at 1..n, Import at n +
                            // 1, and Remove at n + 2 only if n > 0. For example, two drivers give
                            // five items and none gives two.
                            java.util.ArrayList<String> labels = new java.util.ArrayList<>();
                            labels.add("System (phone default)");
                            for (GpuDriver d : installed) labels.add(d.displayName());
                            labels.add("+ Import driver (AdrenoTools .zip)");
                            if (!installed.isEmpty()) labels.add("Remove a driver");
                            new AlertDialog.Builder(c)
                                    .setTitle("GPU driver")
                                    .setItems(labels.toArray(new String[0]), new DriverDialogListener(c, installed, 0))
                                    .show();
                            break;
                        }
                        default: {
                            c.moveCursorTo(button, 0.5f, 16);
                            // The Cancel button has no listener, so it only closes the dialog;
                            // Choose file passes control to PickerDialogListener in mode 0.
                            new AlertDialog.Builder(c)
                                    .setTitle("Import save")
                                    .setMessage("Choose a Storm 3 Full Burst save:\n\n• a package copied from Xbox 360 (STORM3FB.S, including Horizon/Velocity exports);\n• STORM3FB.S from Xenia (content/.../4E4D085C/00000001/);\n• or a .zip containing either.\n\nYour current save is first copied to the save-backups folder.")
                                    .setPositiveButton("Choose file", new PickerDialogListener(0, c))
                                    .setNegativeButton("Cancel", null)
                                    .show();
                            break;
                        }
                    }
    }
}
