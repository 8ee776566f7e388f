package app.overlay;

import android.animation.ValueAnimator;

/** Atualiza o giro do LoadingView: no modo 0 avança o ângulo a cada quadro; nos
 * outros copia a velocidade animada. */
public final class RotationUpdater implements ValueAnimator.AnimatorUpdateListener {
    public final int mode; public final LoadingView spinner;
    public RotationUpdater(LoadingView spinner, int mode) { this.spinner = spinner; this.mode = mode; }
    @Override public final void onAnimationUpdate(ValueAnimator a) {
        switch (mode) {
            // loop de frames
            case 0: {
                // The first update only records the time; the angle starts moving from the second
                // frame.
                long now = System.nanoTime();
                long last = spinner.lastFrameTime;
                if (last != 0L) {
                    // Nanoseconds to seconds; spinSpeed is in degrees per second, and
                    // the result wraps to below 360.
                    float dt = (now - last) / 1e9f;
                    spinner.angle = (spinner.spinSpeed * dt + spinner.angle) % 360f;
                    spinner.phase += dt;
                }
                spinner.lastFrameTime = now;
                spinner.invalidate();
                break;
            }
            // a velocidade do giro segue a animação
            default: spinner.spinSpeed = (Float) a.getAnimatedValue(); break;
        }
    }
}
