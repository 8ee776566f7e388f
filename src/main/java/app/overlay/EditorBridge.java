package app.overlay;

import android.view.View;

import com.solsarex.port.NarutoActivity;

/** Forwards editor status and visibility to the activity and overlay touches to the native engine. */
public final class EditorBridge implements MediaCallback {
    public final NarutoActivity activity;

    public EditorBridge(NarutoActivity activity) { this.activity = activity; }

    @Override public void onStatus(String status, float scale, boolean enabled2, boolean on2) {
        activity.updateEditorPanel(status, scale, enabled2, on2);
    }

    @Override public void onToggled(boolean shown) {
        NarutoActivity a = activity;
        a.editorPanel.setVisibility(shown ? View.VISIBLE : View.GONE);
        // shadowPanel may be null, so it is refreshed only when present.
        if (a.shadowPanel != null) a.shadowPanel.refreshState();
    }

    @Override public void onMetrics(int action, int pid, int x, int y, int x2, int y2, int x3) {
        // Touches are dropped without error when the native library cannot be linked.
        try { NarutoActivity.nativeSetTouch(action, pid, x, y, x2, y2, x3); }
        catch (UnsatisfiedLinkError e) { /* native library not available */ }
    }
}
