package app.overlay;

/** The finger driving one stick: its pointer, anchor, current spot and axis output. */
public final class TouchState {
    /**
     * -1 means no finger owns this stick.
     */
    public int pointerId = -1;
    public float dx, dy, anchorX, anchorY, curX, curY, fade;
}
