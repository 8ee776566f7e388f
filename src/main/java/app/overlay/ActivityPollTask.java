/*
 * Runnable whose mode picks one of three jobs, each started by whoever posts it. Mode 0 polls
 * native shader-preparation progress into the activity's prepare panel. Mode 1 pushes native stats
 * into the stats view. Both reuse the activity's statsHandler to post themselves again, so each
 * loop continues until it returns early. Any other mode fades a ShadowEmblemView's image once,
 * driven by a stored preference. The target is cast to NarutoActivity or ShadowEmblemView to suit
 * the mode, so a mismatched pair throws ClassCastException.
 */
package app.overlay;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;

import com.solsarex.port.NarutoActivity;

/** Mode 0 polls shader-preparation progress and mode 1 refreshes the stats readout, both rescheduling themselves; any other mode fades the shadow emblem. */
public final class ActivityPollTask implements Runnable {
    public final int mode;
    public final KeyEvent.Callback target;

    public ActivityPollTask(KeyEvent.Callback target, int mode) { this.mode = mode; this.target = target; }

    @Override public final void run() {
                switch (mode) {
                    case 0: {   // shader-preparation progress poll
                        // The array is read as {done, total}; null or a non-positive total means
                        // nothing is being reported right now.
                        int[] p;
                        try { p = NarutoActivity.nativeShaderPrepare(); }
                        catch (UnsatisfiedLinkError e) { return; }   // native library not available
                        NarutoActivity n = (NarutoActivity) target;
                        if (p != null && p[1] > 0) {
                            n.prepareSeen = true;
                            n.preparePanel.setVisibility(View.VISIBLE);
                            n.prepareBar.setMax(p[1]);
                            n.prepareBar.setProgress(p[0]);
                            // The 100L makes the multiply 64-bit so large counts cannot overflow;
                            // for {30, 120} the text is "30 de 120  (25%)".
                            n.prepareCount.setText(p[0] + " de " + p[1] + "  (" + (p[0] * 100L / p[1]) + "%)");
                        } else if (n.prepareSeen || SystemClock.uptimeMillis() - n.prepareStarted > 20000) {
                            n.preparePanel.setVisibility(View.GONE);   // finished, or nothing reported in time
                            return;
                        }
                        // Reposting the same instance keeps the loop going every 250 ms until one
                        // of the returns above is reached.
                        n.statsHandler.postDelayed(this, 250);
                        break;
                    }
                    case 1: {   // refresh the numeric readout
                        float[] v;
                        try { v = NarutoActivity.nativeStatsValues(); }
                        catch (UnsatisfiedLinkError e) { return; }   // native library not available
                        NarutoActivity n = (NarutoActivity) target;
                        n.statsView.setValues(v);
                        // The readout refreshes once a second until the native call becomes
                        // unavailable.
                        n.statsHandler.postDelayed(this, 1000);
                        break;
                    }
                    default:
                        ShadowEmblemView v = (ShadowEmblemView) target;
                        // This is a single 400 ms fade with no reposting: alpha goes to 0 when the
                        // preference says hidden, and to 0.2 otherwise.
                        v.shadowImage.animate().alpha(v.preferences.getBoolean("shadow_emblem_hidden", false) ? 0f : 0.2f)
                                .setDuration(400).start();
                        break;
                }
                }
}
