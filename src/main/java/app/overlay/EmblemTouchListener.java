/*
 * Drives the floating emblem button through a press, move and release cycle. A press records the
 * finger's screen point and the button's start position, and movement past a small threshold turns
 * the gesture into a drag. On release the code either saves the dragged position, un-hides a
 * hidden emblem, or builds and shows the popup menu whose clicks go to OverlayMenuListener.
 * refreshState runs on both press and release, so touching the button resets its opacity and
 * restarts its delayed task.
 */
package app.overlay;

import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

public final class EmblemTouchListener implements View.OnTouchListener {

    public final ShadowEmblemView emblemView;
    public float downRawX, downRawY, startX, startY;
    public boolean dragged;

    public EmblemTouchListener(ShadowEmblemView emblemView) {
        this.emblemView = emblemView;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        ShadowEmblemView emblem = emblemView;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                startX = view.getX();
                startY = view.getY();
                dragged = false;
                emblem.refreshState();
                return true;
            case MotionEvent.ACTION_MOVE: {
                float dx = event.getRawX() - downRawX;
                float dy = event.getRawY() - downRawY;
                // The threshold is the sum of absolute raw-pixel offsets. With dx=5 and dy=4 the
                // sum is 9, which passes 8 dp at density 1.0. Once set, dragged stays true until
                // the next press, so moving back toward the start keeps dragging.
                if (Math.abs(dx) + Math.abs(dy) > emblem.dpToPx(8)) {
                    dragged = true;
                }
                if (dragged) {
                    // Clamps to the emblem container's size, not the screen's, so the whole button
                    // stays inside the container. requestTransparentRegion then lets the container
                    // recompute its transparent area around the moved child.
                    view.setX(Math.max(0, Math.min(startX + dx, emblem.getWidth() - view.getWidth())));
                    view.setY(Math.max(0, Math.min(startY + dy, emblem.getHeight() - view.getHeight())));
                    emblem.requestTransparentRegion(view);
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
                if (dragged) {
                    // Only a drag writes the position, so a plain tap never changes the saved
                    // spot.
                    emblem.preferences.edit()
                            .putFloat("shadow_emblem_x_v2", view.getX())
                            .putFloat("shadow_emblem_y_v2", view.getY())
                            .apply();
                } else if (emblem.preferences.getBoolean("shadow_emblem_hidden", false)) {
                    // A tap on a hidden emblem restores it instead of opening the menu. This is
                    // the only path here that clears the hidden flag.
                    emblem.preferences.edit().putBoolean("shadow_emblem_hidden", false).apply();
                    Toast.makeText(emblem.getContext(), "Shadow restored.", Toast.LENGTH_SHORT).show();
                } else {
                    // The item ids are the keys OverlayMenuListener branches on. Both screen items
                    // read the same int preference with opposite checks, so exactly one of them
                    // shows as checked.
                    PopupMenu menu = new PopupMenu(emblem.getContext(), emblem.shadowImage);
                    boolean stretchScreen = emblem.bridge.activity.preferences.getInt("menu_screen_v3", 0) != 0;
                    menu.getMenu().add(0, 3, 0, "Screen: 16:9")
                            .setCheckable(true).setChecked(!stretchScreen);
                    menu.getMenu().add(0, 4, 1, "Screen: stretch")
                            .setCheckable(true).setChecked(stretchScreen);
                    menu.getMenu().add(0, 6, 2, "Show FPS")
                            .setCheckable(true).setChecked(emblem.bridge.activity.preferences.getBoolean("menu_stats", true));
                    menu.getMenu().add(0, 1, 2, "Edit buttons");
                    menu.getMenu().add(0, 2, 3, "Touch + controller")
                            .setCheckable(true)
                            .setChecked(emblem.preferences.getBoolean("touch_with_controller", false));
                    menu.getMenu().add(0, 5, 4, "Hide Shadow");
                    menu.setOnMenuItemClickListener(new OverlayMenuListener(emblem));
                    menu.show();
                }
                // Runs after every release, drag or tap.
                emblem.refreshState();
                return true;
            default:
                return true;
        }
    }
}
