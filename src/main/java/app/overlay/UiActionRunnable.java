package app.overlay;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.GradientDrawable;
import android.widget.LinearLayout;

import com.solsarex.port.ControllerMapActivity;
import com.solsarex.port.LauncherActivity;

/**
 * Posted UI work; mode 0 expects a ControllerMapActivity, a String[] payload and a LinearLayout
 * extra, any other mode a LauncherActivity with an installed GpuDriver payload and a String message.
 */
public final class UiActionRunnable implements Runnable {
  public final int mode;
  public final Activity activity;
  public final Object payload;
  public final Object extra;

  public UiActionRunnable(Activity activity, Object payload, Object extra, int mode) {
    this.mode = mode;
    this.activity = activity;
    this.payload = payload;
    this.extra = extra;
  }

  @Override
  public void run() {
    switch (mode) {
      case 0: {
        ControllerMapActivity map = (ControllerMapActivity) activity;
        // Reset the row highlight unless this row is the one being captured.
        if (!((String[]) payload)[0].equals(map.selectedAction)) {
          GradientDrawable background = map.createCardBackground(false);
          ((LinearLayout) extra).setBackground(background);
        }
        return;
      }
      default: {
        LauncherActivity launcher = (LauncherActivity) activity;
        GpuDriver driver = (GpuDriver) payload;
        // A null payload means the install failed; only the message is shown.
        if (driver != null) {
          launcher.saveGpuDriver(driver.folderName);
        }
        new AlertDialog.Builder(launcher).setMessage((String) extra).setPositiveButton("OK", null).show();
        return;
      }
    }
  }
}
