/*
 * Asks the system to run a surface at a fixed-source frame rate, switching even when the change is
 * not seamless; this three-argument overload needs API 31.
 */
package app.overlay;

import android.view.Surface;

public abstract class FrameRateHelper {
  public static void applyFrameRate(Surface surface, float fps) {
    surface.setFrameRate(fps, Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE, Surface.CHANGE_FRAME_RATE_ALWAYS);
  }
}
