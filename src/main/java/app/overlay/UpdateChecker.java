/*
 * Holds update state and helpers: version comparison, a preconfigured GitHub API connection,
 * trimming of release notes to plain text, and installing a downloaded package. onDownloaded
 * installs at once when the app may request installs. Otherwise it keeps the file in pendingApk
 * and asks the user to open settings.
 */
package app.overlay;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.solsarex.port.LauncherActivity;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public final class UpdateChecker {
	public final LauncherActivity activity;
	public final SharedPreferences prefs;
	public boolean checkStarted;
	/** A downloaded update waiting until installs from this app are allowed. */
	public File pendingApk;
	public UpdateChecker(LauncherActivity activity) {
		this.activity = activity;
		prefs = activity.getSharedPreferences("naruto", Context.MODE_PRIVATE);
	}

	/**
	 * Compares the part before the first hyphen, dot by dot, counting missing or unparseable parts
	 * as 0. Remote 1.10.0-beta against local 1.9 gives 10 > 9 at the second part, so the result is
	 * true. 1.2 against 1.2.0 is equal, so the result is false.
	 */
	public static boolean isNewerVersion(String remote, String local) {
		String[] remoteParts = remote.split("-")[0].split("\\.");
		String[] localParts = local.split("-")[0].split("\\.");
		int length = Math.max(remoteParts.length, localParts.length);
		for (int i = 0; i < length; i++) {
			int remotePart = 0;
			if (i < remoteParts.length) {
				// Non-digits are dropped first, so v2 reads as 2. A part with no digits makes
				// parseInt throw, and that part counts as 0.
				try { remotePart = Integer.parseInt(remoteParts[i].replaceAll("[^0-9]", "")); } catch (NumberFormatException ignored) {}
			}
			int localPart = 0;
			if (i < localParts.length) {
				try { localPart = Integer.parseInt(localParts[i].replaceAll("[^0-9]", "")); } catch (NumberFormatException ignored) {}
			}
			if (remotePart != localPart)
				return remotePart > localPart;
		}
		return false;
	}

	public static HttpURLConnection openGithubConnection(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(8000);
		conn.setReadTimeout(15000);
		conn.setRequestProperty("User-Agent", "naruto-port-updater");
		conn.setRequestProperty("Accept", "application/vnd.github+json");
		conn.setInstanceFollowRedirects(true);
		return conn;
	}

	public static String stripMarkdown(String md) {
		String out = md.replace("\r", "");
		// Alert lines such as "> [!NOTE]" are removed before the generic quote marker is stripped;
		// otherwise their bracket text would survive as a line.
		out = out.replaceAll("(?m)^>\\s*\\[!\\w+\\]\\s*$", "");
		out = out.replaceAll("(?m)^#+\\s*", "");
		out = out.replaceAll("(?m)^>\\s?", "");
		out = out.replaceAll("\\*\\*|`|\\|", "");
		// Links keep only their text, so [guide](url) becomes guide.
		out = out.replaceAll("\\[([^\\]]*)\\]\\([^)]*\\)", "$1");
		out = out.replaceAll("\n{3,}", "\n\n").trim();
		// Notes longer than 900 characters are cut to 900 and end with an ellipsis.
		if (out.length() > 900)
			out = out.substring(0, 900) + "…";
		return out;
	}

	/** Installs the download, or keeps it and asks for the permission to install it. */
	public final void onDownloaded(File apk) {
		if (activity.getPackageManager().canRequestPackageInstalls()) {
			install(apk);
			return;
		}
		pendingApk = apk;
		new AlertDialog.Builder(activity).setTitle("Allow the update")
				.setMessage("To install the update, allow installs from this app, then come back.")
				.setPositiveButton("Open settings", new SettingsDialogListener(this, 0))
				.setNegativeButton("Cancel", new SettingsDialogListener(this, 1)).show();
	}

	/** Hands the package installer the file through the app's ".logs" provider. */
	public final void install(File apk) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse("content://" + activity.getPackageName() + ".logs/" + apk.getName()),
				"application/vnd.android.package-archive");
		// The read grant lets the package installer open the content Uri.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		activity.startActivity(intent);
	}
}
