/*
 * Posts a deferred call to TouchControlsView.playSequence that resumes the stored array two
 * entries past the saved offset.
 */
package app.overlay;

public final class IndexedRunnable implements Runnable {
    public final TouchControlsView target;
    public final int[] values;
    public final int offset;

    public IndexedRunnable(TouchControlsView target, int[] values, int offset) {
        this.target = target;
        this.values = values;
        this.offset = offset;
    }

    @Override
    public final void run() {
        target.playSequence(values, offset + 2);
    }
}
