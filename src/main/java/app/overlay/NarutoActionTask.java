/*
 * Runs one static NarutoActivity action chosen by an int, so one Runnable class can cover several
 * posted tasks. Action values other than 0 to 2 all apply the controller mode.
 */
package app.overlay;

import com.solsarex.port.NarutoActivity;

/** Runs one of several activity actions, selected by an int. */
public final class NarutoActionTask implements Runnable {
    public final int action;
    public final NarutoActivity activity;

    public NarutoActionTask(NarutoActivity activity, int action) { this.action = action; this.activity = activity; }

    @Override public final void run() {
            switch (action) {
                case 0: NarutoActivity.positionStatsView(activity); break;
                case 1: NarutoActivity.startPrepare(activity); break;
                case 2: NarutoActivity.toggleEditing(activity); break;
                default: NarutoActivity.applyControllerModeNow(activity); break;
            }
        }
}
