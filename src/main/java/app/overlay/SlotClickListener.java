/*
 * Switches the controller map to this slot on tap. It passes null to startCapture, stores the
 * slot, refreshes the tabs, bindings and labels, and fires overlay effect 16 near the view;
 * tapping the current slot does nothing.
 */
package app.overlay;

import android.view.View;

import com.solsarex.port.ControllerMapActivity;

public final class SlotClickListener implements View.OnClickListener {
  public final ControllerMapActivity map;
  public final int slot;

  public SlotClickListener(ControllerMapActivity map, int slot) {
    this.map = map;
    this.slot = slot;
  }

  @Override
  public void onClick(View v) {
    if (map.controllerIndex != slot) {
      map.startCapture(null);
      map.controllerIndex = slot;
      map.updateControllerTabs();
      map.loadBindings();
      map.refreshLabels();
      map.overlay.triggerEffect(16, v.getWidth() / 2f + v.getX() + map.dp(40f), v.getY() + map.dp(80f));
    }
  }
}
