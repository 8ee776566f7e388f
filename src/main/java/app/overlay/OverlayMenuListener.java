/*
 * Carries out the choice made in the emblem's popup menu, keyed by the item ids that
 * EmblemTouchListener assigns. The branches cover screen mode, the FPS overlay, hiding the emblem,
 * the editor action, and touch-with-controller mode. Each branch writes its preference or calls
 * into the activity and shows a toast where needed. Every branch ends by refreshing the emblem.
 */
package app.overlay;

import android.content.SharedPreferences;
import android.view.MenuItem;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.solsarex.port.NarutoActivity;

public final class OverlayMenuListener implements PopupMenu.OnMenuItemClickListener {

    public final ShadowEmblemView emblemView;

    public OverlayMenuListener(ShadowEmblemView emblemView) {
        this.emblemView = emblemView;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        ShadowEmblemView emblem = emblemView;
        SharedPreferences prefs = emblem.preferences;
        if (item.getItemId() == 3 || item.getItemId() == 4) {
            boolean stretch = item.getItemId() == 4;
            emblem.bridge.activity.applyStretch(stretch);
            Toast.makeText(emblem.getContext(),
                    stretch ? "Stretched screen: the picture fills the whole screen."
                            : "16:9 screen: the full picture at its correct aspect ratio, with black bars.",
                    Toast.LENGTH_SHORT).show();
        } else if (item.getItemId() == 6) {
            boolean shown = emblem.bridge.activity.preferences.getBoolean("menu_stats", true);
            boolean show = !shown;
            NarutoActivity activity = emblem.bridge.activity;
            activity.preferences.edit().putBoolean("menu_stats", show).apply();
            // The native setter throws UnsatisfiedLinkError when its library is not linked. The
            // preference has already been saved by then, so the choice persists anyway.
            try {
                NarutoActivity.nativeSetShowStats(show);
            } catch (UnsatisfiedLinkError ignored) {
            }
            // Only switching the overlay off acts on the view here: setValues(null) sets the stats
            // view to GONE.
            if (shown) {
                activity.statsView.setValues(null);
            }
        } else if (item.getItemId() == 5) {
            prefs.edit().putBoolean("shadow_emblem_hidden", true).apply();
            Toast.makeText(emblem.getContext(), "Shadow hidden. Tap the same corner to restore it.",
                    Toast.LENGTH_LONG).show();
        } else if (item.getItemId() == 1) {
            emblem.editAction.run();
        } else {
            // Any id not matched above lands here, which in the built menu is id 2. The toast text
            // follows the new value, and touchAction runs only after the preference write has been
            // queued.
            boolean touchWithController = prefs.getBoolean("touch_with_controller", false);
            prefs.edit().putBoolean("touch_with_controller", !touchWithController).apply();
            Toast.makeText(emblem.getContext(), !touchWithController
                            ? "Touch + controller: onscreen buttons stay visible when a controller is connected."
                            : "Controller only: onscreen buttons hide when a controller is connected.",
                    Toast.LENGTH_SHORT).show();
            emblem.touchAction.run();
        }
        // Every branch reaches this call, so any menu choice resets the emblem's opacity and
        // restarts its 10-second delayed task.
        emblem.refreshState();
        return true;
    }
}
