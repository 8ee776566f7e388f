package app.overlay;

/** Callback whose touch forwarding does nothing. */
public final class NullTouchListener implements TouchControlsCallback {
    /**
     * Every touch event is ignored.
     */
    @Override public final void onPadState(int buttons, int leftX, int leftY, int rightX, int rightY, int leftTrigger, int rightTrigger) {}
}
