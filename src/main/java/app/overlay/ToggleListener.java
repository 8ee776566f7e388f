/*
 * Callback interface through which a control reports its new checked state.
 */
package app.overlay;

public interface ToggleListener {
    void onToggled(boolean checked);
}
