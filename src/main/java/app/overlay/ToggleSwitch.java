/*
 * Draws an animated on/off switch with a rounded track and a circular thumb. The track colour and
 * thumb position are both driven by progress, which a ValueAnimator moves between 0 and 1. A tap
 * toggles the switch with haptic feedback and an overshoot animation and tells the listener. setOn
 * changes the state from code without telling the listener.
 */
package app.overlay;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.OvershootInterpolator;

import com.solsarex.port.LauncherActivity;

public final class ToggleSwitch extends View {
  public final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  public final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  public final RectF trackRect = new RectF();
  public final float density;
  public boolean checked;
  /**
   * Usually 0 (off) to 1 (on); the overshoot animation can briefly take it past either end.
   */
  public float progress;
  /**
   * Kept so that a new toggle can cancel the animation still running.
   */
  public ValueAnimator animator;
  public ToggleListener listener;

  public ToggleSwitch(LauncherActivity activity, boolean initiallyChecked) {
    super(activity);
    checked = initiallyChecked;
    progress = initiallyChecked ? 1f : 0f;
    density = activity.getResources().getDisplayMetrics().density;
    thumbPaint.setColor(0xffffffff);
    thumbPaint.setShadowLayer(3 * density, 0, density, 0x80000000);
    // The thumb's shadow layer is drawn reliably only with software rendering on older platform
    // releases.
    setLayerType(LAYER_TYPE_SOFTWARE, null);
  }

  public void setOn(boolean on) {
    // An unchanged state returns early, so no animation restarts.
    if (checked == on) return;
    checked = on;
    if (animator != null) animator.cancel();
    // Starting from the current progress makes a reversal in mid-animation continue smoothly
    // instead of jumping.
    ValueAnimator a = animator = ValueAnimator.ofFloat(progress, on ? 1f : 0f);
    a.setDuration(280);
    a.addUpdateListener(v -> {
      progress = (float) v.getAnimatedValue();
      invalidate();
    });
    a.start();
  }

  public void setListener(ToggleListener listener) {
    this.listener = listener;
  }

  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Always 52x30 dp, whatever size the parent offers.
    setMeasuredDimension((int) (52 * density), (int) (30 * density));
  }

  @Override
  public void onDraw(Canvas c) {
    float w = getWidth(), h = getHeight();
    float p = Math.max(0f, Math.min(1f, progress));
    // Track colour blends from grey towards the accent as the switch turns on.
    int r = (int) (0x44 + 0x7c * p);
    int g = (int) (0x44 - 0x0b * p);
    int b = (int) (0x48 - 0x1d * p);
    trackPaint.setColor(0xff000000 | (r << 16) | (g << 8) | b);
    float inset = 3 * density;
    trackRect.set(inset, inset, w - inset, h - inset);
    float rr = h / 2f;
    c.drawRoundRect(trackRect, rr, rr, trackPaint);
    float thumbInset = inset * 1.6f;
    float thumbR = rr - thumbInset;
    // Example at density 1 and 52x30: inset 3, radius 15, thumb inset 4.8, thumb radius 10.2, so
    // cx runs from 15 to 37.
    float minX = thumbInset + thumbR;
    // The thumb follows the unclamped progress so the overshoot stays visible.
    float cx = (w - 2f * minX) * progress + minX;
    c.drawCircle(cx, h / 2f, thumbR, thumbPaint);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Only the up event toggles, and returning true for every event keeps the whole gesture coming
    // to this view.
    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
      checked = !checked;
      performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
      if (animator != null) animator.cancel();
      ValueAnimator a = animator = ValueAnimator.ofFloat(progress, checked ? 1f : 0f);
      a.setDuration(280);
      a.setInterpolator(new OvershootInterpolator(2f));
      a.addUpdateListener(v -> {
        progress = (float) v.getAnimatedValue();
        invalidate();
      });
      a.start();
      // The listener hears the new state at once, before the animation finishes.
      if (listener != null) listener.onToggled(checked);
    }
    return true;
  }
}
