package app.overlay;

import android.app.AlertDialog;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Downloads an update into updates/update.apk of the external files folder, the only place the
 * ".logs" provider serves it from, reporting progress and then the result on the UI thread.
 */
public final class DownloadRunnable implements Runnable {
	public final UpdateChecker checker;
	public final String url;
	public final long fileSize;
	/**
	 * A one-element array so the flag is shared by reference with whoever sets it. The loop reads
	 * it before every read from the stream.
	 */
	public final boolean[] cancelled;
	public final ProgressBar bar;
	public final TextView label;
	public final AlertDialog dialog;
	public DownloadRunnable(UpdateChecker checker, String url, long fileSize, boolean[] cancelled, ProgressBar bar, TextView label, AlertDialog dialog) {
		this.checker = checker;
		this.url = url;
		this.fileSize = fileSize;
		this.cancelled = cancelled;
		this.bar = bar;
		this.label = label;
		this.dialog = dialog;
	}

	@Override
	public final void run() {
		File file = new File(new File(checker.activity.getExternalFilesDir(null), "updates"), "update.apk");
		String error = null;
		try {
			HttpURLConnection connection = UpdateChecker.openGithubConnection(url);
			if (connection.getResponseCode() != 200)
				throw new IOException("HTTP " + connection.getResponseCode());
			// The size from the release list is used; the response's length when it gave none.
			long total = fileSize > 0 ? fileSize : connection.getContentLengthLong();
			file.getParentFile().mkdirs();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[65536];
				long done = 0;
				int n;
				// Cancel is seen before each read, so a stop takes effect within one 64 KB chunk.
				while (!cancelled[0] && (n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					done += n;
					// With no known total (zero here, or -1 from getContentLengthLong), no
					// progress is posted at all.
					if (total > 0)
						checker.activity.runOnUiThread(new DownloadProgressRunnable(bar, done, total, label));
				}
			}
		} catch (IOException e) {
			// String.valueOf turns a missing message into "null", so any failure always leaves
			// error non-null.
			error = String.valueOf(e.getMessage());
		}
		// Posted after success, failure and cancel alike, so the result task runs exactly once per
		// download.
		checker.activity.runOnUiThread(new UpdateResultTask(checker, dialog, cancelled, error, file));
	}
}
