/*
 * Lets several views share one click listener, with the mode chosen at construction: modes 0 and 1
 * call static NarutoActivity handlers with the clicked view, and any other mode finishes a
 * ControllerMapActivity. The activity must match the mode or the cast throws.
 */
package app.overlay;

import android.app.Activity;
import android.view.View;

import com.solsarex.port.ControllerMapActivity;
import com.solsarex.port.NarutoActivity;

/** A single OnClickListener shared by several views, switching on a mode int. */
public final class ClickDispatcher implements View.OnClickListener {
    public final int mode;
    public final Activity activity;

    public ClickDispatcher(Activity activity, int mode) { this.mode = mode; this.activity = activity; }

    @Override public final void onClick(View v) {
        switch (mode) {
            case 0: NarutoActivity.forwardSelectionToggle((NarutoActivity) activity, v); break;
            case 1: NarutoActivity.exitEditing((NarutoActivity) activity, v); break;
            default: ((ControllerMapActivity) activity).finish(); break;
        }
    }
}
