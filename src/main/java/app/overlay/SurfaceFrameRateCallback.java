package app.overlay;

import android.os.Build;
import android.view.SurfaceHolder;

import com.solsarex.port.NarutoActivity;

public final class SurfaceFrameRateCallback implements SurfaceHolder.Callback {
    public final NarutoActivity activity;

    public SurfaceFrameRateCallback(NarutoActivity activity) { this.activity = activity; }

    @Override public final void surfaceCreated(SurfaceHolder holder) {}
    @Override public final void surfaceDestroyed(SurfaceHolder holder) {}
    /**
     * Only surfaceChanged acts, so the activity's surfaceFrameRate is applied again on every
     * format or size change. From Android S onward this goes through FrameRateHelper; older
     * versions call Surface.setFrameRate with a fixed-source compatibility flag.
     */
    @Override public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        FrameRateHelper.applyFrameRate(holder.getSurface(), activity.surfaceFrameRate);
                    } else {
                        holder.getSurface().setFrameRate(activity.surfaceFrameRate,
                                android.view.Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE);
                    }
                } catch (RuntimeException e) { /* unsupported on this device */ }
            }
}
