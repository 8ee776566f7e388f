package app.overlay;

/** One on-screen control: its default placement and size, and where it is laid out now. */
public final class ControlButton {
    public final int code, icon, shape, anchor;
    public final String label;
    public final float fracX, fracY, sizeFrac, angle;
    /**
     * Live layout values, written after construction; the final fields above keep the defaults.
     */
    public float centerX, centerY, radius, savedX, savedY;
    /**
     * Starts at 1, so a button keeps its default size until something changes scale.
     */
    public float scale = 1f;
    public boolean disabled;

    public ControlButton(int code, String label, int icon, int shape, float x, float y, float size, int anchor, float angle) {
        this.code = code; this.label = label; this.icon = icon; this.shape = shape;
        this.fracX = x; this.fracY = y; this.sizeFrac = size; this.anchor = anchor; this.angle = angle;
    }
}
