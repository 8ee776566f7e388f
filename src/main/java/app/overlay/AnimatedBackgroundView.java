/*
 * Draws a continuously animated scene by hand. onSizeChanged has to run before drawing matters,
 * because it builds the sky gradient, both wave paths, the leaf shape and the first particle
 * positions for the new size. Each onDraw then advances a shared clock and every particle by the
 * real frame time, paints back to front (sky, sun, glow, back wave, mist, front wave, particles)
 * and requests the next frame. Particles live in parallel arrays indexed 0..43, and resetParticle
 * recycles any that leave the screen.
 */
package app.overlay;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.View;

import java.util.Random;

/**
 * Animated backdrop: gradient sky, sun, two wave layers, a drifting mist band,
 * falling leaves and rising sparks.
 */
public final class AnimatedBackgroundView extends View {

    /**
     * Seconds of animation so far, counted from the clamped frame deltas; the sun pulse, the mist
     * drift and the spark flicker are all driven from it.
     */
    public float elapsedTime;
    /**
     * Zero means no frame has been drawn yet, so the first frame advances by 0 s.
     */
    public long lastFrameNanos;

    public final Paint backgroundPaint = new Paint();
    public final Paint sunGlowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint backWavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint frontWavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint mistPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint particlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path backWavePath = new Path();
    public final Path frontWavePath = new Path();
    public final Path leafPath = new Path();

    // Particle state (parallel arrays): x, y, size, sway, vertical speed, spin, angle and leaf flag.
    public final Random random = new Random(7);
    public final float[] particleX = new float[44];
    public final float[] particleY = new float[44];
    public final float[] particleSize = new float[44];
    public final float[] particleSway = new float[44];
    public final float[] particleSpeedY = new float[44];
    public final float[] particleSpin = new float[44];
    public final float[] particleAngle = new float[44];
    public final boolean[] particleIsLeaf = new boolean[44];

    // Center of the large pulsing glow as fractions of width/height.
    public float glowXFraction = 0.25f, glowYFraction = 0.5f;

    /**
     * Nothing is laid out here; drawing state is filled in by onSizeChanged.
     */
    public AnimatedBackgroundView(Activity activity) {
        super(activity);
    }

    /**
     * Builds a jagged, filled wave path (top ridge from the passed baseline down to screen bottom) used for both backdrop layers.
     */
    public static void buildWavePath(Path path, int width, int height,
            float baseHeight, float ridgeMin, float ridgeMax,
            float hillWidthMin, float hillWidthMax, long seed) {
        // A fixed seed gives the same hill outline every time for a given size and set of
        // parameters.
        Random rng = new Random(seed);
        path.reset();
        path.moveTo(0, height);
        // Starting 30% of a maximum hill width left of zero, and looping past width +
        // hillWidthMax, keeps the edges covered by hills.
        float x = -hillWidthMax * 0.3f;
        while (x < width + hillWidthMax) {
            float w = hillWidthMin + rng.nextFloat() * (hillWidthMax - hillWidthMin);
            // Ridge y lies between ridgeMin and ridgeMax above the baseline; for the back layer at
            // height 1000 that is baseline 860 minus 300..550, so y 310..560.
            float ridge = baseHeight - (ridgeMin + rng.nextFloat() * (ridgeMax - ridgeMin));
            float steepness = w * (0.25f + rng.nextFloat() * 0.2f);
            path.lineTo(x, baseHeight);
            path.lineTo(x + w * 0.12f, ridge + steepness);
            path.quadTo(x - steepness * 0.4f, ridge + steepness * 0.5f, x + w * 0.05f, ridge);
            path.quadTo(x + w * 0.50f, ridge - steepness * 0.9f, x + w * 0.95f, ridge);
            path.quadTo(x + w + steepness * 0.4f, ridge + steepness * 0.5f, x + w * 0.88f, ridge + steepness);
            path.lineTo(x + w, baseHeight);
            // The step is 0.8 to 1.7 times the hill width, so neighbouring hills sometimes overlap
            // and sometimes leave a stretch of baseline between them.
            x += w * (0.8f + rng.nextFloat() * 0.9f);
        }
        // The path closes along the bottom edge, so the fill covers everything below the ridges.
        path.lineTo(width, height);
        path.close();
    }

    /**
     * Spawns/recycles particle {@code i}: a size/speed/spin/drift sample either just off-screen (leaves above, sparks below) or anywhere on-screen.
     */
    public final void resetParticle(int i, boolean anywhereOnScreen) {
        // Clamping to 1 avoids zero spawn ranges when called before layout.
        int width = Math.max(getWidth(), 1), height = Math.max(getHeight(), 1);
        float density = getResources().getDisplayMetrics().density;
        // About 40% of particles become leaves and the rest sparks.
        particleIsLeaf[i] = random.nextFloat() < 0.4f;
        particleX[i] = random.nextFloat() * width;
        if (particleIsLeaf[i]) {
            // A leaf spawns within 20% of the height above the top and falls at 16..38 dp/s.
            particleY[i] = anywhereOnScreen ? random.nextFloat() * height : -random.nextFloat() * height * 0.2f;
            particleSpeedY[i] = (16f + random.nextFloat() * 22f) * density;
            particleSize[i] = (5f + random.nextFloat() * 5f) * density;
        } else {
            // A spark spawns within 20% of the height below the bottom and rises, since its speed
            // is negative (10..36 dp/s upward).
            particleY[i] = anywhereOnScreen ? random.nextFloat() * height : height + random.nextFloat() * height * 0.2f;
            particleSpeedY[i] = -(10f + random.nextFloat() * 26f) * density;
            particleSize[i] = (1.2f + random.nextFloat() * 2.4f) * density;
        }
        // Sway is a constant sideways drift of up to ±8 dp/s; spin is the rotation rate multiplier
        // for leaves, up to ±70.
        particleSway[i] = (random.nextFloat() - 0.5f) * 16f * density;
        particleSpin[i] = (random.nextFloat() - 0.5f) * 140f;
        particleAngle[i] = random.nextFloat() * 6.28f;
    }

    @Override public final void onDraw(Canvas canvas) {
        long now = System.nanoTime();
        // The frame delta is capped at 0.05 s, so after a 200 ms stall particles move as if only
        // 50 ms had passed rather than jumping.
        float dt = lastFrameNanos == 0 ? 0f : Math.min((now - lastFrameNanos) / 1e9f, 0.05f);
        lastFrameNanos = now;
        elapsedTime += dt;
        int width = getWidth(), height = getHeight();

        canvas.drawRect(0, 0, width, height, backgroundPaint);

        // Sun with its soft aura, then a large pulsing glow.
        float sunCenterX = width * 0.78f, sunCenterY = height * 0.62f;
        // The sun radius is 20% of the shorter side; its aura circle is 2.6 times larger and fades
        // to transparent at its rim.
        float sunRadius = Math.min(width, height) * 0.20f;
        sunGlowPaint.setShader(new RadialGradient(sunCenterX, sunCenterY, sunRadius * 2.6f,
                new int[]{0x88FFC46B, 0x33FF9A3C, 0x00000000}, new float[]{0f, 0.4f, 1f},
                Shader.TileMode.CLAMP));
        canvas.drawCircle(sunCenterX, sunCenterY, sunRadius * 2.6f, sunGlowPaint);
        sunGlowPaint.setShader(new RadialGradient(sunCenterX, sunCenterY - sunRadius * 0.3f, sunRadius,
                0xFFFFE6A8, 0xFFF0913A, Shader.TileMode.CLAMP));
        canvas.drawCircle(sunCenterX, sunCenterY, sunRadius, sunGlowPaint);
        // Pulse swings 0..1 about every 5.2 s (2π/1.2).
        float pulse = 0.5f + 0.5f * (float) Math.sin(elapsedTime * 1.2);
        float glowRadius = Math.max(width, height) * (0.40f + 0.05f * pulse);
        glowPaint.setShader(new RadialGradient(width * glowXFraction, height * glowYFraction,
                glowRadius, new int[]{(int) (60 + 45 * pulse) << 24 | 0xF5B04A, 0}, null,
                Shader.TileMode.CLAMP));
        canvas.drawCircle(width * glowXFraction, height * glowYFraction, glowRadius, glowPaint);

        // Back wave layer, a slowly drifting mist band, then the front wave layer.
        canvas.drawPath(backWavePath, backWavePaint);
        // Mist sways ±3% of the width with a period near 25 s.
        float mistShift = (float) Math.sin(elapsedTime * 0.25) * width * 0.03f;
        mistPaint.setShader(new LinearGradient(0, height * 0.70f, 0, height * 0.92f,
                new int[]{0x00D8E6D4, 0x55D8E6D4, 0x00D8E6D4}, null, Shader.TileMode.CLAMP));
        canvas.save();
        canvas.translate(mistShift, 0);
        // The band extends 10% past each side so the horizontal shift never exposes its end.
        canvas.drawRect(-width * 0.1f, height * 0.70f, width * 1.1f, height * 0.92f, mistPaint);
        canvas.restore();
        canvas.drawPath(frontWavePath, frontWavePaint);

        // Particles: advance each one, respawn it once out of range, then draw leaves via the shared path and sparks as circles.
        for (int i = 0; i < 44; i++) {
            particleAngle[i] += dt;
            // On top of the constant sway, the sine wobble adds up to ±12 px/s; that wobble is not
            // scaled by density.
            particleX[i] += (particleSway[i] + (float) Math.sin(particleAngle[i] * 1.5) * 12f) * dt;
            particleY[i] += particleSpeedY[i] * dt;
            // Leaves recycle once 4 sizes below the bottom and sparks once 4 sizes above the top;
            // either kind also recycles 60 px past a side.
            boolean outOfRange = particleIsLeaf[i] ? particleY[i] > height + particleSize[i] * 4
                    : particleY[i] < -particleSize[i] * 4;
            if (outOfRange || particleX[i] < -60 || particleX[i] > width + 60) resetParticle(i, false);

            // Opacity follows sin(π·y/height), clamped to 0..1: 0 at the top and bottom edges and
            // 210 at mid-height, e.g. y = height/6 gives 105.
            int alpha = (int) (210 * Math.sin(Math.PI * Math.max(0f, Math.min(1f, particleY[i] / Math.max(height, 1)))));
            if (particleIsLeaf[i]) {
                // Leaves alternate between two greens by index parity.
                particlePaint.setColor(alpha << 24 | ((i & 1) == 0 ? 0x4C9A4A : 0x7BB661));
                canvas.save();
                canvas.translate(particleX[i], particleY[i]);
                // The rotation in degrees is the angle times the spin, so the spin sets both speed
                // and direction.
                canvas.rotate(particleAngle[i] * particleSpin[i]);
                // leafPath is built at 2% of the shorter side, so this scale resizes it to the
                // particle; size 10 px with a 1000 px short side gives 10/20 = 0.5.
                float scale = particleSize[i] / (Math.min(width, height) * 0.02f);
                canvas.scale(scale, scale);
                canvas.drawPath(leafPath, particlePaint);
                canvas.restore();
            } else {
                // Spark opacity flickers between 60% and 100% of the position-based alpha.
                particlePaint.setColor((int) (alpha * (0.6f + 0.4f * (float) Math.sin(particleAngle[i] * 4))) << 24
                        | 0xFFD36B);
                canvas.drawCircle(particleX[i], particleY[i], particleSize[i], particlePaint);
            }
        }
        // Scheduling the next invalidate keeps the animation running one frame per display refresh
        // while the view is drawn.
        postInvalidateOnAnimation();
    }

    /**
     * Everything that depends on the size is rebuilt here, so a resize reshapes the scene and
     * respawns all particles.
     */
    @Override public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        backgroundPaint.setShader(new LinearGradient(0, 0, 0, height,
                new int[]{0xFF06201E, 0xFF0F3A33, 0xFF7A4A1C, 0xFFD9822B},
                new float[]{0f, 0.45f, 0.82f, 1f}, Shader.TileMode.CLAMP));
        backWavePaint.setColor(0xFF163A2E);
        frontWavePaint.setColor(0xFF07160F);
        buildWavePath(backWavePath, width, height, height * 0.86f, height * 0.30f, height * 0.55f,
                width * 0.05f, width * 0.10f, 11);
        // The front layer's baseline is 2% below the screen, so it shows only as ridges rising
        // from the bottom edge.
        buildWavePath(frontWavePath, width, height, height * 1.02f, height * 0.22f, height * 0.48f,
                width * 0.07f, width * 0.14f, 23);
        // Respawning anywhere on screen means the first frame already shows a full field, rather
        // than waiting for particles to enter.
        for (int i = 0; i < 44; i++) resetParticle(i, true);
        float leafSize = Math.min(width, height) * 0.02f;
        leafPath.reset();
        // This is a lens-shaped leaf centred on the origin, spanning ±leafSize vertically, so the
        // draw loop can translate, rotate and scale it.
        leafPath.moveTo(0, -leafSize);
        leafPath.quadTo(leafSize * 0.8f, 0, 0, leafSize);
        leafPath.quadTo(-leafSize * 0.8f, 0, 0, -leafSize);
        leafPath.close();
    }
}
