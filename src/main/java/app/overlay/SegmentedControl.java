/*
 * Draws a pill-shaped selector of equal-width cells, with a gradient indicator that slides between
 * them. A release picks the cell under the finger. It then animates the fractional position field
 * through AnimationUpdateListener with an overshoot, sets selected at once, and reports the new
 * index to the ValueCallback. position drives the drawing while selected holds the logical choice.
 * Label colours fade between light and dark by each cell's distance from position.
 */
package app.overlay;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.OvershootInterpolator;

import com.solsarex.port.LauncherActivity;

public final class SegmentedControl extends View {
    public final String[] labels, subLabels;
    public final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint subLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF rect = new RectF();
    public final float density;
    public int selected;
    /**
     * A fractional cell index. During the overshoot it can briefly pass below 0 or beyond the last
     * index.
     */
    public float position;
    public boolean compact;
    public ValueCallback listener;

    public SegmentedControl(LauncherActivity activity, String[] labels, String[] subLabels, int selected) {
        super(activity);
        this.labels = labels;
        this.subLabels = subLabels;
        this.selected = selected;
        this.position = selected;
        density = activity.getResources().getDisplayMetrics().density;
        trackPaint.setColor(0x33FFFFFF);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setFakeBoldText(true);
        subLabelPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Only the height depends on this flag, so a new layout pass is requested.
     */
    public void setCompact(boolean value) {
        this.compact = value;
        requestLayout();
    }

    public int getSelected() {
        return selected;
    }

    public void setListener(ValueCallback listener) {
        this.listener = listener;
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Heights in dp are 52 or 46 with sub-labels, and 40 or 36 without. The width takes the
        // spec size whatever its mode.
        float h = subLabels != null ? (compact ? 46 : 52) : (compact ? 36 : 40);
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), (int) (h * density));
    }

    @Override
    public final void onSizeChanged(int width, int height, int oldW, int oldH) {
        // Uses smaller base text when there are more than four cells. Sub-label widths are scaled
        // into main-text units so one factor fits both lines; for example, a 70 px sub-label at
        // 10.5 counts as about 97 px at 14.5.
        boolean dense = labels.length > 4;
        float mainSize = (dense ? 13.5f : 14.5f) * density;
        float subSize = (dense ? 9.5f : 10.5f) * density;
        float cellWidth = width / (float) labels.length - 12f * density;
        labelPaint.setTextSize(mainSize);
        subLabelPaint.setTextSize(subSize);
        float needed = 0f;
        for (String label : labels) needed = Math.max(needed, labelPaint.measureText(label));
        if (subLabels != null) {
            for (String sub : subLabels) needed = Math.max(needed, subLabelPaint.measureText(sub) * mainSize / subSize);
        }
        // If the widest text overflows a cell minus 12 dp, both paints shrink by the same factor,
        // floored at 0.6. For example, an 80 px cell and a 100 px label give a scale of 0.8. When
        // cellWidth is not positive, the base sizes stay.
        if (cellWidth > 0 && needed > cellWidth) {
            float scale = Math.max(0.6f, cellWidth / needed);
            labelPaint.setTextSize(mainSize * scale);
            subLabelPaint.setTextSize(subSize * scale);
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        float radius = height / 2f;
        rect.set(0, 0, width, height);
        canvas.drawRoundRect(rect, radius, radius, trackPaint);
        float cell = width / labels.length;
        float inset = 3f * density;
        // The indicator covers the cell at the fractional position, inset by 3 dp. The gradient is
        // rebuilt on every draw because its end points move with the rect.
        rect.set(position * cell + inset, inset, (position + 1) * cell - inset, height - inset);
        indicatorPaint.setShader(new LinearGradient(rect.left, 0, rect.right, 0,
                0xFFF5E6C4, 0xFFC0392B, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(rect, radius - inset, radius - inset, indicatorPaint);

        for (int i = 0; i < labels.length; i++) {
            float cx = (i + 0.5f) * cell;
            // Emphasis is 1 at the indicator's cell and drops to 0 one cell away. At position
            // 1.25, cell 1 gets 0.75 and cell 2 gets 0.25.
            float emphasis = Math.max(0f, 1f - Math.abs(position - i));
            labelPaint.setColor(interpolateColor(0xFFFFFFFF, 0xFF1A0A05, emphasis));
            subLabelPaint.setColor(interpolateColor(0xB0FFFFFF, 0xC01A0A05, emphasis));
            if (subLabels != null) {
                canvas.drawText(labels[i], cx, height * 0.46f, labelPaint);
                canvas.drawText(subLabels[i], cx, height * 0.80f, subLabelPaint);
            } else {
                float baseline = radius - (labelPaint.descent() + labelPaint.ascent()) / 2f;
                canvas.drawText(labels[i], cx, baseline, labelPaint);
            }
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            // Maps x to a cell: a width of 300 with 3 labels gives 100 px cells, so x=250 maps to
            // 2. The clamp covers releases outside the view. Releasing on the already selected
            // cell does nothing.
            int index = (int) (event.getX() / (getWidth() / (float) labels.length));
            index = Math.max(0, Math.min(labels.length - 1, index));
            if (index != selected) {
                // The animation starts from the current position rather than the old index, so a
                // tap during a running slide continues from wherever the indicator is.
                ValueAnimator animator = ValueAnimator.ofFloat(position, index);
                animator.setDuration(320);
                animator.setInterpolator(new OvershootInterpolator(1.4f));
                animator.addUpdateListener(new AnimationUpdateListener(this, 2));
                animator.start();
                selected = index;
                if (listener != null) {
                    listener.onValue(index);
                }
                performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
            }
        }
        // Every event is consumed. Accepting the down is what makes the matching up arrive.
        return true;
    }

    /**
     * The alpha blends linearly between the arguments' top bytes; for example, 0xB0 to 0xC0 at 0.5
     * gives 0xB8. onDraw passes an emphasis already limited to 0..1.
     */
    public static int interpolateColor(int from, int to, float amount) {
        int a = (int) (((from >>> 24) + (((to >>> 24) - (from >>> 24)) * amount)));
        // only the alpha follows the arguments; red, green and blue always blend from white towards 0x1A0A05
        int r = (int) (255 - 229 * amount);
        int g = (int) (255 - 245 * amount);
        int b = (int) (255 - 250 * amount);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }
}
