/*
 * Hosts the floating emblem button inside a frame that claims only presses landing on that button.
 * The constructor builds the round button, attaches EmblemTouchListener and queues a code-2
 * BackgroundActionRunnable. refreshState sets the button's opacity from the hidden preference and
 * re-arms a 10-second delayed task on the main-thread handler. The touch and menu listeners reach
 * back into the public fields: preferences, bridge, editAction and touchAction.
 */
package app.overlay;

import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.solsarex.port.NarutoActivity;
import com.solsarex.storm3.R;

public final class ShadowEmblemView extends FrameLayout {

    public final NarutoActionTask editAction;
    public final NarutoActionTask touchAction;
    public final EditorBridge bridge;
    public final SharedPreferences preferences;
    public final ImageView shadowImage;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single instance is kept so that removeCallbacks in refreshState matches and drops the
     * pending post before a new one is queued.
     */
    public final ActivityPollTask hideRunnable = new ActivityPollTask(this, 2);

    public ShadowEmblemView(NarutoActivity activity, NarutoActionTask editAction, NarutoActionTask touchAction, EditorBridge bridge, SharedPreferences preferences) {
        super(activity);
        this.editAction = editAction;
        this.touchAction = touchAction;
        this.bridge = bridge;
        this.preferences = preferences;
        shadowImage = new ImageView(activity);
        shadowImage.setImageResource(R.drawable.shadow_ll);
        shadowImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL); 
        background.setColor(0xCC0B0812);
        background.setStroke(dpToPx(1.5f), 0xFFA43CFF);
        shadowImage.setBackground(background);
        shadowImage.setPadding(dpToPx(2), dpToPx(2), dpToPx(2), dpToPx(2));
        // The button is 30 dp. dpToPx rounds, so at density 2.625 the 1.5 dp stroke becomes 4 px.
        addView(shadowImage, new FrameLayout.LayoutParams(dpToPx(30), dpToPx(30)));
        shadowImage.setOnTouchListener(new EmblemTouchListener(this));
        post(new BackgroundActionRunnable(2, this));
        refreshState();
    }

    public final int dpToPx(float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
    }

    public final void refreshState() {
        // Stops any running property animation first, so it cannot overwrite the alpha set next.
        // "Hidden" means fully transparent yet still tappable; "visible" means 0.55 opacity.
        shadowImage.animate().cancel();
        shadowImage.setAlpha(preferences.getBoolean("shadow_emblem_hidden", false) ? 0f : 0.55f);
        handler.removeCallbacks(hideRunnable);
        handler.postDelayed(hideRunnable, 10000);
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        View child = shadowImage;
        boolean inChild = x >= child.getX() && x <= child.getX() + child.getWidth()
                && y >= child.getY() && y <= child.getY() + child.getHeight();
        // A press outside the button returns false, so this view does not claim the gesture and
        // the press is left to other views. Every non-down event goes to super.
        if (inChild || event.getActionMasked() != MotionEvent.ACTION_DOWN) {
            return super.dispatchTouchEvent(event);
        }
        return false;
    }
}
