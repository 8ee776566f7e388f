/*
 * Its run only calls the static NarutoActivity.enableStretchShadow, with no state of its own.
 */
package app.overlay;

import com.solsarex.port.NarutoActivity;

public final class NarutoCleanupTask implements Runnable {
    public NarutoCleanupTask() { }

    @Override
    public final void run() {
            NarutoActivity.enableStretchShadow();
        }
}
