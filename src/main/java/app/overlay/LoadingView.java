package app.overlay;

import android.animation.ValueAnimator;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.solsarex.port.LauncherActivity;

/**
 * Loading screen: a pulsing amber glow, two blinking eyes above a ring, a rotating crown of
 * spikes inside the ring and the kanji 油 in the middle.
 *
 * Pure vector graphics (no assets).
 */
public final class LoadingView extends View {

    public float angle;           // spike rotation, degrees
    public float phase;           // drives the glow pulse and the blink
    public long lastFrameTime;

    // The glyph is drawn as text; a stroked outline under the fill gives the bold
    // "carved" look. Paints are reused between frames.
    public final Paint glowP   = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint fillP  = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint strokeP = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint starP   = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint glyphPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint outlineP = new Paint(Paint.ANTI_ALIAS_FLAG);

    public final RectF oval = new RectF();

    public float spinSpeed = 14f;
    public final ValueAnimator spin;

    public LoadingView(LauncherActivity c) {
        super(c);
        // Hardware layers ignore mask filters, so without this the glow would lose its blur.
        setLayerType(LAYER_TYPE_SOFTWARE, null);   // BlurMaskFilter glow needs software rendering.

        strokeP.setStyle(Paint.Style.STROKE);
        starP.setStyle(Paint.Style.FILL);
        Typeface bold = Typeface.create("serif", Typeface.BOLD);
        glyphPaint.setTypeface(bold);
        glyphPaint.setTextAlign(Paint.Align.CENTER);
        glyphPaint.setColor(0xFFB3261E);
        outlineP.setTypeface(bold);
        outlineP.setTextAlign(Paint.Align.CENTER);
        outlineP.setStyle(Paint.Style.STROKE);
        outlineP.setStrokeJoin(Paint.Join.ROUND);
        outlineP.setColor(0xFF4A0E0A);

        // The animator fires updates at frame rate while the view is attached; detaching stops it.
        // The values it reports are handled by the update listener.
        spin = ValueAnimator.ofFloat(0f, 1f);
        spin.setDuration(1000);
        spin.setRepeatCount(ValueAnimator.INFINITE);
        spin.setInterpolator(new LinearInterpolator());
        spin.addUpdateListener(new RotationUpdater(this, 0));
        spin.start();
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!spin.isStarted()) spin.start();
    }

    @Override
    public final void onDetachedFromWindow() {
        spin.cancel();
        super.onDetachedFromWindow();
    }

    /** One stylized eye: a filled circle with a dark rim, an oval iris and a narrow pupil.
     *  {@code open} in [0..1] closes/opens the ovals (1 = fully open). */
    public final void drawEye(Canvas canvas, float cx, float cy, float r, float open) {
        fillP.setColor(0xFF3E8E41);
        canvas.drawCircle(cx, cy, r, fillP);
        strokeP.setColor(0xFF12361A);
        strokeP.setStrokeWidth(r * 0.14f);
        canvas.drawCircle(cx, cy, r, strokeP);
        fillP.setColor(0xFFF2D25C);
        oval.set(cx - 0.62f*r, cy - 0.55f*r*open, cx + 0.62f*r, cy + 0.55f*r*open);
        canvas.drawOval(oval, fillP);
        fillP.setColor(0xFF140A04);
        oval.set(cx - 0.42f*r, cy - 0.12f*r*open, cx + 0.42f*r, cy + 0.12f*r*open);
        canvas.drawOval(oval, fillP);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // The center is pushed down by 5% of the shorter side to leave room for the eyes above the
        // ring.
        float cx = getWidth() / 2f, cy = getHeight() / 2f + Math.min(getWidth(), getHeight()) * 0.05f;
        float r = Math.min(getWidth(), getHeight()) / 2f * 0.62f;
        // This stops drawing before the view has been laid out. A zero radius would also give
        // BlurMaskFilter a zero radius, which it does not accept.
        if (r <= 0) return;

        // Subtle pulsing amber glow behind the whole mark.
        float pulse = 0.5f + 0.5f * (float) Math.sin(phase * 2.0);
        // Alpha moves between 90 and 160 as pulse goes from 0 to 1.
        glowP.setColor(Color.argb((int) (90 + 70 * pulse), 0xFF, 0xB0, 0x4A));
        // A new filter is built every frame because its radius depends on the current size.
        glowP.setMaskFilter(new BlurMaskFilter(r * 0.25f, BlurMaskFilter.Blur.NORMAL));
        canvas.drawCircle(cx, cy, r * (1.08f + 0.05f * pulse), glowP);

        // Twin eyes above the ring, closed briefly near the end of each cycle.
        float eyeOpen = (phase % 4.2f) > 4.05f ? 0.08f : 1.0f;
        float eyeOffX = r * 0.52f;
        float eyeCy   = cy - r * 0.92f;
        float eyeR    = r * 0.30f;
        drawEye(canvas, cx - eyeOffX, eyeCy, eyeR, eyeOpen);
        drawEye(canvas, cx + eyeOffX, eyeCy, eyeR, eyeOpen);

        // Disc with an outer and an inner ring.
        fillP.setColor(0xFFF5E6C4);
        canvas.drawCircle(cx, cy, r, fillP);
        strokeP.setColor(0xFFA3271C);
        strokeP.setStrokeWidth(r * 0.08f);
        canvas.drawCircle(cx, cy, r * 0.96f, strokeP);
        strokeP.setStrokeWidth(r * 0.025f);
        canvas.drawCircle(cx, cy, r * 0.84f, strokeP);
        // Faint inner ring.
        canvas.drawCircle(cx, cy, r * 0.58f, strokeP);

        // Rotating crown of spikes in three lengths.
        canvas.save();
        canvas.translate(cx, cy);
        canvas.rotate(angle);
        starP.setColor(0xFF2A1A12);
        int points = 24;
        for (int i = 0; i < points; i++) {
            // Spikes cycle long, medium and short, so 24 points give 8 of each length.
            float frac = (i % 3 == 0) ? 0.18f : (i % 3 == 1) ? 0.11f : 0.07f;
            canvas.save();
            canvas.rotate(i * (360f / points));
            // Every spike starts at 0.79r and points inward, which keeps it between the 0.84r ring
            // and the glyph.
            oval.set(-0.018f*r, -0.79f*r, 0.018f*r, -0.79f*r + frac * r);
            canvas.drawRoundRect(oval, 0.02f*r, 0.02f*r, starP);
            canvas.restore();
        }
        canvas.restore();

        // Kanji 油: the outline is stroked first, then the fill is drawn on top.
        float glyph = r * 0.95f;
        glyphPaint.setTextSize(glyph);
        outlineP.setTextSize(glyph);
        outlineP.setStrokeWidth(r * 0.06f);
        // With centered alignment, text is placed by its baseline. Moving the baseline down by
        // 0.36 of the text size roughly centers the glyph vertically on cy.
        float baseline = cy + glyph * 0.36f;
        canvas.drawText("\u6cb9", cx, baseline, outlineP);
        canvas.drawText("\u6cb9", cx, baseline, glyphPaint);
    }
}
