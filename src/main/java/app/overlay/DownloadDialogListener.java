/*
 * Handles a click by opening a progress dialog for downloading version v and starting a thread
 * named "update download" to perform the download. The progress bar, label, dialog and a shared
 * cancel flag all go to DownloadRunnable. The Cancel button's PickerDialogListener gets the same
 * flag.
 */
package app.overlay;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public final class DownloadDialogListener implements DialogInterface.OnClickListener {
    public final UpdateChecker owner;
    public DownloadDialogListener(UpdateChecker owner, String version, String url, long fileSize) {
        this.owner = owner;
        this.version = version;
        this.url = url;
        this.fileSize = fileSize;
    }
    public final String version, url;
    public final long fileSize;
    @Override public final void onClick(DialogInterface d, int w) {
        Context c = owner.activity;
        float dp = c.getResources().getDisplayMetrics().density;
        LinearLayout l = new LinearLayout(c); l.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(20 * dp);
        l.setPadding(pad, pad / 2, pad, 0);
        ProgressBar p = new ProgressBar(c, null, android.R.attr.progressBarStyleHorizontal);
        // The 0..1000 scale matches DownloadProgressRunnable, which sets downloaded * 1000 /
        // total; for example, 5 MB of 20 MB gives 250.
        p.setMax(1000);
        TextView t = new TextView(c); t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13); t.setText("Downloading…");
        l.addView(p); l.addView(t);
        // A one-element array lets the Cancel handler and the download thread share and flip the
        // same flag.
        boolean[] cancelled = {false};
        // setCancelable(false) means back presses and outside taps don't close the dialog, so the
        // Cancel button is the only way to dismiss it.
        AlertDialog prog = new AlertDialog.Builder(c).setTitle("Downloading v" + version).setView(l)
                .setCancelable(false).setNegativeButton("Cancel", new PickerDialogListener(2, cancelled)).show();
        new Thread(new DownloadRunnable(owner, url, fileSize,
                cancelled, p, t, prog), "update download").start();
    }
}
