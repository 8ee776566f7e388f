package app.overlay;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.solsarex.port.LauncherActivity;

import java.io.IOException;

public final class MenuActionListener implements View.OnClickListener {
    /**
     * Any action number outside 0 to 4 falls through to asking for file access.
     */
    public final int action;   // 0=licenses, 1=share log, 2=YouTube, 3=group, 4=play, other=file access
    public final LauncherActivity activity;
    public MenuActionListener(LauncherActivity a, int what) { this.action = what; this.activity = a; }

@Override public final void onClick(View v) {
    LauncherActivity c = activity;
    switch (action) {
        case 0: {                                  // Licenses
            // If the asset is missing or cannot be read, the dialog still opens, just with empty
            // text.
            String f = "";
            try (java.io.InputStream s = c.getAssets().open("licenses.txt")) {
                java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
                byte[] p = new byte[16 * 1024]; int k;
                while ((k = s.read(p)) != -1) b.write(p, 0, k);
                f = new String(b.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
            } catch (IOException ignored) {}
            TextView tv = new TextView(c);
            tv.setText(f);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);
            tv.setTextColor(0xDDFFFFFF);
            tv.setTypeface(android.graphics.Typeface.MONOSPACE);
            tv.setPadding(c.dpToPx(16), c.dpToPx(8), c.dpToPx(16), c.dpToPx(8));
            ScrollView sv = new ScrollView(c);
            sv.addView(tv);
            new AlertDialog.Builder(c, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                    .setTitle("Open-source licenses")
                    .setView(sv)
                    .setPositiveButton("Close", null)
                    .show();
        } break;
        case 1: {                                  // Share log
            c.shareLog(false);
        } break;
        case 2: {                                  // YouTube channel
            try {
                Uri uri = Uri.parse("https://www.youtube.com/@example_channel");
                c.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (RuntimeException e) {
                Toast.makeText(c, "Could not open YouTube", Toast.LENGTH_SHORT).show();
            }
        } break;
        case 3: {                                  // Group
            try {
                Uri uri = Uri.parse("https://t.me/example_group");
                c.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (Exception e) {
                Log.w("naruto", "group: " + e);
            }
        } break;
        case 4: {                                  // Play
            // Play needs both all-files access and a saved game directory that passes the check.
            // If either is missing, access is requested again.
            if (Environment.isExternalStorageManager()
                    && LauncherActivity.isGameDirectory(
                            c.prefs.getString("gameDirectory", null))) {
                // An unsupported device gets its dialog and the game is not launched.
                if (c.isDeviceUnsupported()) { c.showUnsupportedDialog(); break; }
                c.writeSettingsFile();
                // The button is disabled at once, so a second tap cannot start another launch
                // while the spin is running.
                c.playButton.setEnabled(false);
                c.moveCursorTo(c.playButton, 0.5f, 5);
                // Spin the loading mark up; the end listener receives the launch task.
                // The spin speed runs from 14°/s (the view's default spinSpeed) up to four full
                // turns a second in 700 ms and speeds up as it goes. The launch task only runs
                // from the end listener.
                ValueAnimator spin = ValueAnimator.ofFloat(14f, 1440f);
                spin.setDuration(700);
                spin.setInterpolator(new AccelerateInterpolator());
                spin.addUpdateListener(new RotationUpdater(c.logoView, 1));
                spin.addListener(new EndListener(c.logoView, new LaunchTask(c, 2)));
                spin.start();
            } else {
                c.requestFileAccess();
            }
        } break;
        default: {                                 // No storage access: ask for it again
            c.requestFileAccess();
        } break;
    }
  }
}
