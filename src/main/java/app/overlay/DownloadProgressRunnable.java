package app.overlay;

import android.widget.TextView;

/** Shows the download progress in the bar (0..1000) and as "x of y MB" in the label. */
public final class DownloadProgressRunnable implements Runnable {
    public final android.widget.ProgressBar bar;
    public final long downloaded, total;
    public final TextView label;
    public DownloadProgressRunnable(android.widget.ProgressBar bar, long current, long totalExpected, TextView textView) {
        this.bar = bar; this.downloaded = current; this.total = totalExpected; this.label = textView;
    }
    @Override public final void run() {
        // The multiplication is done in long, so sizes above 2 GB do not overflow. For example, 5
        // MB of 20 MB gives 250. total must not be zero, or the division throws.
        bar.setProgress((int) (downloaded * 1000L / total));
        // Locale.ROOT keeps the decimal point as "." whatever the device language is.
        label.setText(String.format(java.util.Locale.ROOT, "%.1f of %.1f MB",
                downloaded / (1024.0 * 1024.0), total / (1024.0 * 1024.0)));
    }
}
