package app.overlay;

import android.view.View;

import com.solsarex.port.ControllerMapActivity;

/**
 * Tab click for one controller slot; clicking the selected slot again does nothing.
 */
public final class SlotClickListener implements View.OnClickListener {
  public final ControllerMapActivity map;
  public final int slot;

  public SlotClickListener(ControllerMapActivity map, int slot) {
    this.map = map;
    this.slot = slot;
  }

  @Override
  public void onClick(View v) {
    ControllerMapActivity map = this.map;
    if (map.selectedSlot != slot) {
      // Any in-progress capture belongs to the old slot, so cancel it before switching.
      map.startCapture(null);
      map.selectedSlot = slot;
      map.updateSlotTabs();
      map.rebuildRows();
      map.updateHint();
      float x = v.getX();
      // Spark position is offset by fixed dp amounts from the tab's own coordinates.
      map.sparks.burst(16, v.getWidth() / 2f + x + map.dp(40f), v.getY() + map.dp(80f));
    }
  }
}
