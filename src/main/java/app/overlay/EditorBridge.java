/*
 * Implements TouchControlsCallback for the touch overlay, passing status to the activity's editor
 * panel and raw pad state to native input.
 */
package app.overlay;

import android.view.View;

import com.solsarex.port.NarutoActivity;

/** Forwards editor status and visibility to the activity and overlay touches to the native engine. */
public final class EditorBridge implements TouchControlsCallback {
    public final NarutoActivity activity;

    public EditorBridge(NarutoActivity activity) { this.activity = activity; }

    @Override public void onStatus(String name, float scale, boolean hidden, boolean isControl) {
        activity.updateEditorPanel(name, scale, hidden, isControl);
    }

    @Override public void onToggled(boolean shown) {
        // When the editor is hidden its panel is removed from layout, not just made invisible.
        activity.editorPanel.setVisibility(shown ? View.VISIBLE : View.GONE);
        // shadowPanel may be absent, so its state is refreshed only when it exists.
        if (activity.shadowPanel != null) activity.shadowPanel.refreshState();
    }

    @Override public void onPadState(int buttons, int leftX, int leftY, int rightX, int rightY, int leftTrigger, int rightTrigger) {
        // If the native library is missing the pad state is dropped silently.
        try { NarutoActivity.nativeSetTouch(buttons, leftX, leftY, rightX, rightY, leftTrigger, rightTrigger); }
        catch (UnsatisfiedLinkError e) { /* native library not available */ }
    }
}
