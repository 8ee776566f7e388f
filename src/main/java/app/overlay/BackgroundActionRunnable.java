/*
 * Runs one deferred action picked by mode: it resets a view's scale, passes null to a map screen's
 * startCapture, clamps a saved or default emblem position into its overlay, keeps a stats view
 * inside its parent, or fetches a release list and posts an update prompt. The target is cast to
 * whatever type its mode needs, so a mismatched mode and target fails with ClassCastException when
 * run. The update path does blocking network I/O and hands its result to runOnUiThread. The view
 * modes must run on the UI thread.
 */
package app.overlay;

import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;

import com.solsarex.port.ControllerMapActivity;
import com.solsarex.port.LauncherActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Background or posted task; mode decides the target's type: 0 ControllerMapActivity, 1 View, 2
 * ShadowEmblemView, 3 PerfStatsView, others UpdateChecker.
 */
public final class BackgroundActionRunnable implements Runnable {
  /**
   * Selects the branch in run; any value other than 0 to 3 falls through to the update check.
   */
  public final int mode;
  public final Object target;

  public BackgroundActionRunnable(int mode, Object target) {
    this.mode = mode;
    this.target = target;
  }

  @Override
  public void run() {
    switch (mode) {
      case 0:
        cancelCapture();
        return;
      case 1:
        restoreScale();
        return;
      case 2:
        placeEmblem();
        return;
      case 3:
        ((PerfStatsView) target).keepInsideParent();
        return;
      default:
        checkForUpdate();
        return;
    }
  }

  /**
   * Animates the target back to full size over 160 ms, undoing a shrink such as the one
   * PressScaleListener applies on press.
   */
  private void restoreScale() {
    ((View) target)
        .animate()
        .scaleX(1f)
        .scaleY(1f)
        .setDuration(160)
        .start();
  }

  private void cancelCapture() {
    ((ControllerMapActivity) target).startCapture(null);
  }

  private void placeEmblem() {
    ShadowEmblemView overlay = (ShadowEmblemView) target;
    SharedPreferences prefs = overlay.preferences;
    // A stored -1 sentinel, or any negative coordinate, counts as no saved position, and both axes
    // then fall back to the default.
    float x = prefs.getFloat("shadow_emblem_x_v2", -1f);
    float y = prefs.getFloat("shadow_emblem_y_v2", -1f);
    View emblem = overlay.shadowImage;
    // Example: overlay 1000x500 and emblem 100x80 give x = 500 - 135 - 50 = 315 and y = 37.5 - 40
    // = -2.5, which the clamp below raises to 0.
    if (x < 0f || y < 0f) {
      // No saved position yet: default to near the top, left of centre.
      x = overlay.getWidth() * 0.5f - overlay.getHeight() * 0.27f - emblem.getWidth() * 0.5f;
      y = overlay.getHeight() * 0.075f - emblem.getHeight() * 0.5f;
    }
    // Clamps to [0, overlay size - emblem size]; if the emblem is larger than the overlay, the
    // upper bound is negative and the result is 0.
    emblem.setX(Math.max(0f, Math.min(x, overlay.getWidth() - emblem.getWidth())));
    emblem.setY(Math.max(0f, Math.min(y, overlay.getHeight() - emblem.getHeight())));
    overlay.requestTransparentRegion(emblem);
  }

  private void checkForUpdate() {
    UpdateChecker checker = (UpdateChecker) target;
    LauncherActivity activity = checker.activity;
    try {
      // The system property "update.releases" points the check at another release host.
      HttpURLConnection connection = UpdateChecker.openGithubConnection(System.getProperty("update.releases",
          "https://api.github.com/repos/lumen-dev/naruto-storm-3-full-burst-port-nativo/releases?per_page=10"));
      // Any status other than 200 ends the check silently, with no log.
      if (connection.getResponseCode() == 200) {
        String body;
        try (InputStream in = connection.getInputStream()) {
          ByteArrayOutputStream out = new ByteArrayOutputStream();
          byte[] buffer = new byte[16384];
          while (true) {
            int read = in.read(buffer);
            if (read == -1) {
              break;
            }
            out.write(buffer, 0, read);
          }
          body = new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
        // A body that is not a JSON array throws here and ends in the catch below.
        JSONArray releases = new JSONArray(body);
        String currentVersion;
        try {
          currentVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (Exception e) {
          currentVersion = "0";
        }
        // The first non-draft release that ships an arm64 APK decides the outcome.
        for (int i = 0; i < releases.length(); i++) {
          JSONObject release = releases.getJSONObject(i);
          if (!release.optBoolean("draft")) {
            JSONArray assets = release.optJSONArray("assets");
            long size = 0L;
            String apkUrl = null;
            // If several assets end in -arm64.apk, the last one wins; size stays 0 when the asset
            // has no size field.
            for (int j = 0; assets != null && j < assets.length(); j++) {
              JSONObject asset = assets.getJSONObject(j);
              if (asset.optString("name").endsWith("-arm64.apk")) {
                apkUrl = asset.optString("browser_download_url");
                size = asset.optLong("size");
              }
            }
            if (apkUrl != null) {
              // Strips one leading v or V, so "v2.1" is compared as "2.1".
              String tag = release.optString("tag_name").replaceFirst("^[vV]", "");
              if (UpdateChecker.isNewerVersion(tag, currentVersion)
                  && !tag.equals(checker.prefs.getString("update_skip_version", ""))) {
                String notes = UpdateChecker.stripMarkdown(release.optString("body"));
                activity.runOnUiThread(new UpdatePrompt(checker, tag, currentVersion, notes, apkUrl, size));
              }
              // Stops at the first release that has an arm64 APK, even when it is not newer or is
              // skipped, so later releases in the list are never examined.
              return;
            }
          }
        }
      }
    } catch (Throwable e) {
      // Every failure, including I/O, JSON and cast errors, is logged and dropped, so an update
      // check never crashes the caller.
      Log.i("naruto", "update check: " + e);
    }
  }
}
