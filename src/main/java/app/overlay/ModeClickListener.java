/*
 * Handles clicks by mode. Mode 0 selects or clears the controller action being captured. Mode 1
 * closes a dialog, shows a toast and shares the log. Any other mode forwards the click to a static
 * seek-button handler. activity and target are cast to the types their mode expects.
 */
package app.overlay;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Toast;

import com.solsarex.port.ControllerMapActivity;
import com.solsarex.port.LauncherActivity;
import com.solsarex.port.NarutoActivity;

public final class ModeClickListener implements View.OnClickListener {
  public final int mode;
  public final Activity activity;
  public final Object target;

  public ModeClickListener(Activity activity, Object target, int mode) {
    this.mode = mode;
    this.activity = activity;
    this.target = target;
  }

  @Override
  public void onClick(View v) {
    switch (mode) {
      case 0: {
        ControllerMapActivity map = (ControllerMapActivity) activity;
        String action = (String) target;
        // Tapping the row that is already capturing cancels the capture.
        map.startCapture(action.equals(map.selectedAction) ? null : action);
        return;
      }
      case 1: {
        LauncherActivity launcher = (LauncherActivity) activity;
        ((AlertDialog) target).dismiss();
        Toast.makeText(launcher, "In Telegram, choose Vireo's group (vireoxx Ports).", Toast.LENGTH_LONG).show();
        launcher.shareLog(true);
        return;
      }
      default:
        // The target SeekBar and the clicked view are both passed on, so the handler can tell
        // which seek button was pressed.
        NarutoActivity.onSeekButtonClick((NarutoActivity) activity, (SeekBar) target, v);
        return;
    }
  }
}
