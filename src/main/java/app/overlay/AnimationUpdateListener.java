/*
 * Feeds each frame of a ValueAnimator into a custom view. The animated float is written to the
 * target's progress or position field, and the view is invalidated so its next draw uses it. The
 * type code picks the cast; SegmentedControl passes 2.
 */
package app.overlay;

import android.animation.ValueAnimator;
import android.view.View;

public final class AnimationUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    
    public final int type;
    public final View target;

    public AnimationUpdateListener(View target, int type) {
        this.type = type;
        this.target = target;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animator) {
        switch (type) {
            // Codes 0 and 1 take identical paths. Any other code, including 2, casts the target to
            // SegmentedControl.
            case 0:
                ToggleSwitch t0 = (ToggleSwitch) target;
                t0.progress = (float) animator.getAnimatedValue();
                t0.invalidate();
                break;
            case 1:
                ToggleSwitch t1 = (ToggleSwitch) target;
                t1.progress = (float) animator.getAnimatedValue();
                t1.invalidate();
                break;
            default:
                SegmentedControl sc = (SegmentedControl) target;
                sc.position = (float) animator.getAnimatedValue();
                sc.invalidate();
                break;
        }
    }
}
