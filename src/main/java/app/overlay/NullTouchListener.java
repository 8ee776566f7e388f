package app.overlay;

/** Callback whose touch forwarding does nothing. */
public final class NullTouchListener implements MediaCallback {
    /**
     * Every touch event is ignored.
     */
    @Override public final void onMetrics(int action, int id, int pid, int x, int y, int p, int m) {}
}
