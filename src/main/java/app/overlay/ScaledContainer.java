/*
 * Fits one child into the container's width. If the child's natural height is more than the space
 * available, it is scaled down uniformly, never below half size, from its top-left corner and
 * centred vertically. onMeasure computes the scale field and onLayout applies it, so layout relies
 * on the preceding measure pass.
 */
package app.overlay;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class ScaledContainer extends ViewGroup {
  public float scale = 1f;

  public ScaledContainer(Activity ctx) {
    super(ctx);
    // The child is laid out wider than the container and shrunk visually, so its layout bounds
    // overflow and would be cut off if children were clipped.
    setClipChildren(false);
  }

  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    View child = getChildAt(0);
    int availW = MeasureSpec.getSize(widthMeasureSpec);
    int availH = MeasureSpec.getSize(heightMeasureSpec);
    if (child == null || child.getVisibility() == View.GONE) {
      setMeasuredDimension(availW, availH);
      return;
    }
    int widthSpec = MeasureSpec.makeMeasureSpec(availW, MeasureSpec.EXACTLY);
    int freeHeight = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    child.measure(widthSpec, freeHeight);
    int contentH = child.getMeasuredHeight();
    scale = 1f;
    // Example: available 360x600 and content height 900 give scale 0.667 and scaledW 540, so the
    // child is re-measured 540 wide and, once scaled, fills 360.
    if (availH > 0 && contentH > availH) {
      // The 0.5 floor means content taller than twice the available height still overflows.
      scale = Math.max(0.5f, availH / (float) contentH);
      int scaledW = Math.round(availW / scale);
      child.measure(MeasureSpec.makeMeasureSpec(scaledW, MeasureSpec.EXACTLY), freeHeight);
    }
    // With no usable height limit, the container takes the child's scaled height.
    setMeasuredDimension(availW, availH <= 0 ? Math.round(child.getMeasuredHeight() * scale) : availH);
  }

  @Override
  public void onLayout(boolean changed, int l, int t, int r, int b) {
    View child = getChildAt(0);
    if (child == null) return;
    int childW = child.getMeasuredWidth();
    int childH = child.getMeasuredHeight();
    child.layout(0, 0, childW, childH);
    child.setPivotX(0);
    child.setPivotY(0);
    child.setScaleX(scale);
    child.setScaleY(scale);
    float scaledH = childH * scale;
    float containerH = b - t;
    // Centres a shorter child vertically; the max keeps an overflowing child aligned to the top.
    child.setTranslationY(Math.max(0f, (containerH - scaledH) / 2f));
  }
}
