/*
 * Gives touched views a press effect: they shrink to 94% over 90 ms on down and spring back to
 * full size over 160 ms on up or cancel.
 */
package app.overlay;

import android.view.MotionEvent;
import android.view.View;

public final class PressScaleListener implements View.OnTouchListener {
  public final int mode;

  public PressScaleListener(int mode) {
    this.mode = mode;
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    switch (mode) {
      case 0:
        animatePress(v, event);
        // Returning false leaves the event unconsumed, so the view's own click handling still runs
        // after the animation starts.
        return false;
      default:
        animatePress(v, event);
        return false;
    }
  }

  private static void animatePress(View view, MotionEvent ev) {
    if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
      view.animate().scaleX(0.94f).scaleY(0.94f).setDuration(90).start();
    } else if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
      view.animate().scaleX(1f).scaleY(1f).setDuration(160).start();
    }
  }
}
