/*
 * Draws a decorative frame over the trailer and redraws itself every frame. onSizeChanged builds
 * the size-dependent pieces from the panel's density: the shaders, the corner-bracket path, the
 * badge size and an icon path. onDraw then combines them with a per-frame clock to paint the
 * gradient background, double border, brackets and the pulsing badge. Because onDraw ends with
 * postInvalidateOnAnimation, the view keeps animating as long as it is drawn.
 */
package app.overlay;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import com.solsarex.port.LauncherActivity;

/** Moldura animada do trailer: fundo em gradiente com vinheta, contorno duplo com
 * cantos arredondados, cantoneiras e um selo "TRAILER" com ponto pulsante no canto
 * superior esquerdo. Não consome toques. */
public final class TrailerView extends View {
    /**
     * The badge's width and height are set in onSizeChanged and stay zero until the first layout.
     */
    public float trailerWidth;
    public float buttonHeight;
    public float arrowSize;
    /**
     * elapsed is in seconds and drives the dot's pulse; a lastFrameTime of 0 means no frame has
     * been drawn yet.
     */
    public float elapsed;
    public long lastFrameTime;
    public final TrailerVideoView panel;

    /**
     * The Paint objects are created once and recolored or resized in onDraw, so no Paint is
     * allocated per frame.
     */
    public final Paint background = new Paint();
    public final Paint shade = new Paint();
    public final Paint outerBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint buttonFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint buttonStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path cornerPath, arrowPath;
    public final RectF buttonRect;

    public TrailerView(TrailerVideoView panel, LauncherActivity context) {
        super(context);
        this.panel = panel;
        Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        cornerPath = new Path();
        arrowPath = new Path();
        buttonRect = new RectF();

        outerBorder.setStyle(Paint.Style.STROKE);
        pathPaint.setStyle(Paint.Style.STROKE);
        // Stroke widths are multiplied by panel.density so they stay the same physical size across
        // screens.
        pathPaint.setStrokeWidth(2.4f * panel.density);
        buttonFill.setStyle(Paint.Style.FILL);
        buttonFill.setColor(0xB8080610);     // translúcido
        buttonStroke.setStyle(Paint.Style.STROKE);
        // The badge outline is kept at least one pixel wide on low-density screens.
        buttonStroke.setStrokeWidth(Math.max(1f, panel.density));
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setColor(0xFFFF3B3B);
        textPaint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        textPaint.setLetterSpacing(0.18f);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override public final void onDraw(Canvas canvas) {
        long now = System.nanoTime();
        // The first frame adds 0, and the frame gap is capped at 0.05 s so the pulse does not jump
        // after a stall: a 200 ms gap adds only 0.05 s.
        float dt = lastFrameTime == 0 ? 0 : Math.min((now - lastFrameTime) / 1e9f, 0.05f);
        lastFrameTime = now;
        elapsed += dt;
        float w = getWidth(), h = getHeight();
        // The vignette is drawn over the gradient, so it darkens the edges of the background.
        canvas.drawRect(0, 0, w, h, background);
        canvas.drawRect(0, 0, w, h, shade);

        // contorno duplo com cantos arredondados
        float bt = 5f * panel.density, inset = 2.5f * panel.density, r = 12f * panel.density;
        // The dark 5dp stroke is centered on a rect inset by 2.5dp, so its outer edge meets the
        // view bounds; the thinner red stroke is drawn inset by 1dp on top of it.
        outerBorder.setStrokeWidth(bt);
        outerBorder.setColor(0xFF1A1210);
        // buttonRect serves as a scratch rect for both borders before it holds the badge bounds.
        buttonRect.set(inset, inset, w - inset, h - inset);
        canvas.drawRoundRect(buttonRect, r, r, outerBorder);
        outerBorder.setStrokeWidth(2f * panel.density);
        outerBorder.setColor(0xFFC0392B);
        float m = panel.density;
        buttonRect.set(m, m, w - m, h - m);
        canvas.drawRoundRect(buttonRect, r, r, outerBorder);
        pathPaint.setColor(TrailerVideoView.withAlpha(0xFFC0392B, 0.9f));
        // cornerPath is built in onSizeChanged and only stroked here.
        canvas.drawPath(cornerPath, pathPaint);

        // botão pill no canto: faixa translúcida + contorno + ponto pulsando + texto
        float bw = trailerWidth, bh = buttonHeight;
        float left = 14 * panel.density, top = 14 * panel.density;
        buttonRect.set(left, top, left + bw, top + bh);
        // A corner radius of half the height gives the badge fully rounded ends.
        canvas.drawRoundRect(buttonRect, bh / 2, bh / 2, buttonFill);
        buttonStroke.setColor(TrailerVideoView.withAlpha(0xFFFFD27A, 0.55f));
        canvas.drawRoundRect(buttonRect, bh / 2, bh / 2, buttonStroke);

        // bolinha pulsando + o texto TRAILER
        float alpha = 0.6f + 0.4f * (float) Math.sin(elapsed * 2.2f);
        // alpha moves between 0.2 and 1.0 with a period of 2π/2.2, about 2.86 s.
        dotPaint.setColor(TrailerVideoView.withAlpha(0xFFFF3B3B, alpha));
        canvas.drawCircle(left + 11 * panel.density, top + bh / 2, 3.2f * panel.density, dotPaint);

        textPaint.setColor(0xFFFFD27A);
        // Subtracting the average of ascent (negative) and descent centers the text vertically on
        // the badge's middle line.
        canvas.drawText("TRAILER", left + 19 * panel.density,
                top + bh / 2 - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);

        // Requests the next frame, which keeps the animation running without a separate animator.
        postInvalidateOnAnimation();
    }

    @Override public final void onSizeChanged(int w, int h, int oldW, int oldH) {
        // The gradient runs over the full height; all stops share one color with varying alpha,
        // from mostly clear near the middle to opaque at the bottom.
        background.setShader(new LinearGradient(0, 0, 0, h,
                new int[]{0x8C08060E, 0x1A08060E, 0x3308060E, 0xE608060E, 0xFF0B0A12},
                new float[]{0.0f, 0.25f, 0.50f, 0.78f, 1.0f},
                Shader.TileMode.CLAMP));
        // vinheta escura nas bordas
        shade.setShader(new RadialGradient(w / 2f, h * 0.4f, Math.max(w, h) * 0.75f,
                new int[]{0x00000000, 0x00000000, 0xB008060E},
                new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP));

        // cantoneiras nos quatro cantos, recuadas da borda
        float pInset = 8f * panel.density, pLen = 14 * panel.density;
        // Each corner is an L of two pLen-long strokes set pInset in from the edges; moveTo starts
        // a new subpath so the four corners stay separate.
        cornerPath.reset();
        cornerPath.moveTo(pInset, pInset + pLen);
        cornerPath.lineTo(pInset, pInset);
        cornerPath.lineTo(pInset + pLen, pInset);
        cornerPath.moveTo(w - pInset - pLen, pInset);
        cornerPath.lineTo(w - pInset, pInset);
        cornerPath.lineTo(w - pInset, pInset + pLen);
        cornerPath.moveTo(pInset, h - pInset - pLen);
        cornerPath.lineTo(pInset, h - pInset);
        cornerPath.lineTo(pInset + pLen, h - pInset);
        cornerPath.moveTo(w - pInset - pLen, h - pInset);
        cornerPath.lineTo(w - pInset, h - pInset);
        cornerPath.lineTo(w - pInset, h - pInset - pLen);

        // The text size is set before measureText so the measured width matches the drawn text.
        textPaint.setTextSize(9.5f * panel.density);
        buttonHeight = 20f * panel.density;
        float textW = textPaint.measureText("TRAILER");
        // The 30dp breaks down as 19dp before the text (the dot is centered at 11dp) and 11dp
        // after it.
        trailerWidth = 30f * panel.density + textW;    // texto + margens

        arrowSize = 12f * panel.density;
        // contorno do ícone, centrado na origem
        arrowPath.reset();
        // The icon spans x from -0.45·size to 0.18·size and y from -0.5·size to 0.5·size; with
        // size 12dp, the body runs from -5.4dp to -1.8dp and the tip sits at 2.16dp.
        float size = arrowSize, neg = -size;
        float backX = 0.45f * neg, bodyTop = neg * 0.22f, neckX = 0.15f * neg;
        float tipX = 0.18f * size, bodyBottom = size * 0.22f;
        arrowPath.moveTo(backX, bodyTop);
        arrowPath.lineTo(neckX, bodyTop);
        arrowPath.lineTo(tipX, neg * 0.5f);
        arrowPath.lineTo(tipX, 0.5f * size);
        arrowPath.lineTo(neckX, bodyBottom);
        arrowPath.lineTo(backX, bodyBottom);
        arrowPath.close();
    }

    @Override public final boolean onTouchEvent(MotionEvent e) { return false; }
}
