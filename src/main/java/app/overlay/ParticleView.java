/*
 * Spawns short-lived particles for numbered visual effects and animates them on a see-through
 * overlay. triggerEffect fills the shared particles list through the add helpers and starts a
 * frame loop if none is running. Each onDraw call then advances and paints every particle by
 * elapsed time, drops expired ones, and asks for another frame until the list is empty and the
 * flash has faded. The fields set at spawn time (type, velocity, gravity, growth, spin, delay,
 * life) decide all later motion and look, so the spawn code and the per-type draw code must agree
 * on each type number.
 */
package app.overlay;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Random;

/**
 * Transparent, non-interactive overlay that spawns and draws particle effects.
 *
 * <p>{@code triggerEffect()} picks the particle types, spread, lifetime and colors for an
 * effect; {@code onDraw()} advances every live particle (delay, velocity, gravity, size
 * growth, rotation, orbit motion), draws it by type and removes it once its lifetime
 * has run out. A full-screen flash fades out at {@code decayRate} per second.</p>
 */
public final class ParticleView extends View {

    /**
     * Spawn helpers append to this list and onDraw updates and removes entries. onDraw walks it
     * from the end, so later-added particles are painted first and earlier ones end up on top.
     */
    public final ArrayList<Particle> particles = new ArrayList<>();
    public final Random random = new Random();
    /**
     * One Paint is reused for every shape, and each draw case changes its style, color, alpha or
     * stroke settings.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * A single reusable Path that each shape rebuilds with reset(), so no path is allocated per
     * frame.
     */
    public final Path path = new Path();
    /**
     * Pixels per dp, read once. Every dp constant in the spawn code is multiplied by it, e.g. 60 *
     * density is 180 px at a density of 3.
     */
    public final float density;
    /**
     * True while a chain of postInvalidateOnAnimation frames is running. triggerEffect starts a
     * chain only when this is false, and onDraw clears it once nothing is left, so repeated
     * triggers never run two loops.
     */
    public boolean animating;
    /**
     * Uptime in milliseconds of the last frame; onDraw turns the gap into seconds for delta.
     */
    public long lastFrameTime;
    /**
     * Opacity of the full-screen flash. It is drawn only while above 0.01, and values above 1 are
     * clamped when drawn.
     */
    public float flashAlpha;
    public int flashColor = 0xffffffff;
    /**
     * Flash opacity lost per second, so 0.55 at 2.6 lasts about 0.21 s.
     */
    public float decayRate = 2.4f;

    /**
     * setWillNotDraw(false) is needed for onDraw to run on a plain View, and the hardware layer
     * renders the view into a hardware texture. Turning off clickable and focusable, together with
     * onTouchEvent returning false, keeps the overlay from taking input.
     */
    public ParticleView(Activity activity) {
        super(activity);
        this.density = activity.getResources().getDisplayMetrics().density;
        setClickable(false);
        setFocusable(false);
        setWillNotDraw(false);
        setLayerType(LAYER_TYPE_HARDWARE, null);
    }

    /**
     * Creates a particle with a lifetime in seconds and appends it to the shared list. The color
     * -1 is opaque white in ARGB; the other motion fields are left for the caller to set.
     */
    public final Particle addParticle(int type, float x, float y, float life) {
        Particle particle = new Particle();
        particle.type = type; particle.x = x; particle.y = y; particle.life = life; particle.color = -1;
        particles.add(particle);
        return particle;
    }

    // Edge wipes from both sides, or rows of streaks sweeping out from the center
    public final void addEdgeWipes(int width, int height, boolean multiple) {
        // Single mode adds one type 8 wipe per edge. onDraw uses only the sign of vx to pick the
        // left or right side, and uses size (12% of the width) as the widest reach of the dark
        // band.
        if (!multiple) {
            for (int side = 0; side < 2; side++) {
                Particle edge = addParticle(8, side == 0 ? 0 : width, height / 2f, 0.9f);
                edge.size = width * 0.12f;
                edge.vx = side == 0 ? 1 : -1;
                edge.color = 0xff000000;
            }
            return;
        }
        // Multiple mode adds 7 rows times 2 directions, 14 type 5 streaks starting at the
        // horizontal center. Rows span 25% to 73% of the height, each longer by 8 dp and 0.03 s
        // later than the one above. A vx of ±0.9 width per second carries a streak about 63% of
        // the width over its 0.7 s life.
        for (int i = 0; i < 7; i++)
            for (int direction = -1; direction <= 1; direction += 2) {
                Particle sweep = addParticle(5, width / 2f, height * (0.25f + i * 0.08f), 0.7f);
                sweep.vx = direction * width * 0.9f;
                sweep.size = (60 + i * 8) * density;
                sweep.color = 0xffcfe3ff;
                sweep.delay = i * 0.03f;
            }
    }

    // Jagged path by recursive midpoint displacement; returns flat x,y pairs
    public final float[] buildJitteredPath(float x0, float y0, float x1, float y1, float amplitude, int depth) {
        // Each level inserts a midpoint between every neighbouring pair, so n points become 2n -
        // 1. With depth 5 the list grows 2, 3, 5, 9, 17, 33, giving a 66-value array.
        ArrayList<float[]> points = new ArrayList<>();
        points.add(new float[]{x0, y0}); points.add(new float[]{x1, y1});
        for (int level = 0; level < depth; level++) {
            ArrayList<float[]> refined = new ArrayList<>();
            for (int i = 0; i + 1 < points.size(); i++) {
                float[] a = points.get(i); float[] b = points.get(i + 1);
                float dx = b[0] - a[0], dy = b[1] - a[1];
                // The 0.001 keeps the divisions below finite when both ends coincide.
                float length = (float) Math.sqrt(dx * dx + dy * dy) + 0.001f;
                // For depth 5 the offset is within ±amplitude at level 0 and within ±amplitude/16
                // at level 4, so large bends come first and finer kinks later.
                float offset = randomRange(-1, 1) * amplitude / (1 << level); // displacement halves each level
                // (-dy/length, dx/length) is the unit normal of the segment, so the midpoint moves
                // sideways off the straight line, never along it.
                float midX = (a[0] + b[0]) / 2 + (-dy / length) * offset;
                float midY = (a[1] + b[1]) / 2 + (dx / length) * offset;
                // Each pair adds only its first point and the new midpoint. The shared end point
                // comes from the next pair, and the final end point from the line after the loop.
                refined.add(a); refined.add(new float[]{midX, midY});
            }
            refined.add(points.get(points.size() - 1));
            points = refined;
        }
        // Flattens to x,y pairs in order, the layout the type 4 drawing reads from
        // Particle.points.
        float[] flat = new float[points.size() * 2];
        for (int i = 0; i < points.size(); i++) {
            flat[i * 2] = points.get(i)[0]; flat[i * 2 + 1] = points.get(i)[1];
        }
        return flat;
    }

    // Lightning strikes (with optional forks), sparks and a ring, plus a screen flash
    public final void spawnBurst(float x, float y, int count, float intensity, boolean elite) {
        // Clamped to at least 1 so reach stays positive before the view has been laid out.
        int width = Math.max(getWidth(), 1), height = Math.max(getHeight(), 1);
        // A burst overwrites any running flash rather than adding to it. Elite bursts start
        // brighter and fade more slowly: 0.55 at 2.6 per second lasts about 0.21 s, versus about
        // 0.06 s for 0.20 at 3.5.
        flashAlpha = elite ? 0.55f : 0.20f;
        flashColor = 0xffbfe3ff;
        decayRate = elite ? 2.6f : 3.5f;
        for (int i = 0; i < count; i++) {
            float angle = (float) (random.nextFloat() * Math.PI * 2);
            // Elite strikes reach 35% to 75% of the longer screen side; others a fixed 60 to 140
            // dp. The vertical part is scaled by 0.7, flattening the spread into an ellipse.
            float reach = elite ? randomRange(0.35f, 0.75f) * Math.max(width, height) : randomRange(60, 140) * density;
            float endX = x + (float) Math.cos(angle) * reach;
            float endY = y + (float) Math.sin(angle) * reach * 0.7f;
            // Lifetime scales with intensity, e.g. 0.55 gives 0.385 to 0.55 s. Delays 0.03 s apart
            // make the strikes appear one after another.
            Particle strike = addParticle(4, x, y, randomRange(0.7f, 1.0f) * intensity);
            strike.points = buildJitteredPath(x, y, endX, endY, elite ? 30f * density : 14f * density, 5);
            strike.size = elite ? 5f * density : 3f * density;
            strike.delay = i * 0.03f;
            strike.color = 0xff8fd3ff;
            if (elite && random.nextInt(3) == 0) { // fork of the strike
                float[] full = strike.points;
                // full.length / 4 is 16 for the 66-value path of depth 5. That is an even index,
                // so it reads the x,y of point 8 of 33, a quarter of the way along the strike.
                // Only elite strikes fork, with one chance in three.
                int midIndex = full.length / 4;
                float forkX = full[midIndex], forkY = full[midIndex + 1];
                // The fork leaves within ±0.9 rad of the strike direction and reaches 35%
                // horizontally and 30% vertically of the strike's reach. It appears 0.03 s after
                // its parent.
                float forkAngle = angle + randomRange(-0.9f, 0.9f);
                Particle fork = addParticle(4, forkX, forkY, intensity * 0.7f);
                fork.points = buildJitteredPath(forkX, forkY, forkX + (float) Math.cos(forkAngle) * reach * 0.35f, forkY
                    + (float) Math.sin(forkAngle) * reach * 0.3f, 14f * density, 4);
                fork.size = 3f * density;
                fork.delay = strike.delay + 0.03f;
                fork.color = 0xff8fd3ff;
            }
        }
        // Elite bursts get 30 sparks and others 8. Each is a type 0 dot thrown in a random
        // direction at 120 to 420 dp per second with no gravity.
        for (int i = 0, sparks = elite ? 30 : 8; i < sparks; i++) {
            Particle spark = addParticle(0, x, y, randomRange(0.25f, 0.6f));
            double angle = random.nextFloat() * Math.PI * 2;
            float speed = randomRange(120, 420) * density;
            spark.vx = (float) Math.cos(angle) * speed;
            spark.vy = (float) Math.sin(angle) * speed;
            spark.size = randomRange(1.5f, 3.5f) * density;
            spark.color = random.nextBoolean() ? 0xffffffff : 0xff8fd3ff;
        }
        addRing(x, y, 0xffcfe3ff, 8 * density, elite ? 90 * density : 40 * density, 0.40f, 0f);
    }

    public final void triggerEffect(int effect, float x, float y) {
        // Only the edge-wipe cases use width and height; the floor of 1 keeps them positive before
        // layout.
        int width = Math.max(getWidth(), 1), height = Math.max(getHeight(), 1);
        // The value returned by IndexHelper.decrement(effect) chooses the case, and any value
        // without a case falls to the default two rings.
        switch (IndexHelper.decrement(effect)) {
            case 0 -> spawnBurst(x, y, 6, 0.55f, true);          // large lightning burst
            case 1 -> spawnBurst(x, y, 2, 0.35f, false);         // small lightning burst
            case 2 -> {                                           // falling petals
                int[] hues = {0xff4caf50, 0xff7bc74d, 0xff2e8b3a, 0xffa5d86a};
                for (int i = 0; i < 26; i++) {
                    Particle petal = addParticle(1, x, y, randomRange(1.1f, 1.7f));
                    // The base angle steps 0.45 rad per petal plus up to 0.3 rad of jitter, so the
                    // 26 petals wind through about 11.7 rad and spread in every direction. The 60
                    // dp upward kick on vy and the downward gravity make them rise, then fall.
                    double angle = random.nextFloat() * 0.3 + i * 0.45;
                    float speed = randomRange(80, 300) * density;
                    petal.vx = (float) Math.cos(angle) * speed;
                    petal.vy = (float) Math.sin(angle) * speed - 60 * density;
                    petal.gravity = 120 * density;
                    petal.size = randomRange(6, 11) * density;
                    petal.rotation = randomRange(0, 360);
                    // Spin is in degrees per second because onDraw passes rotation to
                    // Canvas.rotate.
                    petal.spin = randomRange(-420, 420);
                    petal.color = hues[random.nextInt(4)];
                    petal.delay = random.nextFloat() * 0.12f;
                }
            }
            case 3 -> {                                           // spinning stars crossing the screen with streaks
                for (int i = 0; i < 3; i++) {
                    Particle dart = addParticle(2, -30 * density, y + (i - 1) * 26 * density, 0.9f);
                    // Darts start 30 dp left of the screen and cover 80 dp plus the width in 0.85
                    // s, ending 50 dp past the right edge, just before their 0.9 s life ends. The
                    // middle dart is larger and flies level; the other two drift 18 dp per second
                    // up or down.
                    dart.vx = (80 * density + width) / 0.85f;
                    dart.vy = (i - 1) * 18 * density;
                    dart.size = i == 1 ? 15 * density : 11 * density;
                    dart.spin = 1100;
                    dart.delay = i * 0.07f;
                    dart.color = 0xffdce6f2;
                    // The streak shares the dart's velocity and delay, so its tail trails behind
                    // the dart, and its 0.5 s life ends first.
                    Particle streak = addParticle(5, -30 * density, dart.y, 0.5f);
                    streak.vx = dart.vx;
                    streak.vy = dart.vy;
                    streak.size = 36 * density;
                    streak.delay = dart.delay;
                    streak.color = 0xff8fd3ff;
                }
                addTwinkles(0xffdce6f2, x, y, 8);
            }
            case 4 -> {                                           // expanding rings with orbiting sparks
                // Sets a blue flash, then adds three rings 0.10 s apart whose end sizes shrink
                // from 150 to 110 to 70 dp.
                flashAlpha = 0.18f;
                flashColor = 0xff5ab4ff;
                decayRate = 2.2f;
                addRing(x, y, 0xffbfe3ff, 12 * density, 150 * density, 0.70f, 0f);
                addRing(x, y, 0xff5ab4ff, 8 * density, 110 * density, 0.70f, 0.10f);
                addRing(x, y, 0xffffffff, 4 * density, 70 * density, 0.55f, 0.20f);
                // For type 11, p.x and p.y stay at the center. onDraw places the dot at orbitAngle
                // radians around it, turning 7 to 12 rad per second while the radius grows 90 to
                // 230 dp per second, which traces an outward spiral. 6.2831855 is 2π, so start
                // angles cover the full circle.
                for (int i = 0; i < 46; i++) {
                    Particle orbiter = addParticle(11, x, y, randomRange(0.7f, 1.2f));
                    orbiter.orbitAngle = randomRange(0f, 6.2831855f);
                    orbiter.orbitSpeed = randomRange(7, 12);
                    orbiter.orbitRadius = randomRange(2, 10) * density;
                    orbiter.orbitGrowth = randomRange(90, 230) * density;
                    orbiter.size = randomRange(1.5f, 3.5f) * density;
                    orbiter.color = random.nextInt(3) == 0 ? 0xffffffff : 0xff8fd3ff;
                    orbiter.delay = random.nextFloat() * 0.15f;
                }
                // A type 0 dot shrinks 30 dp per second from 26 dp, ending near 11 dp at the end
                // of its 0.5 s life.
                Particle crosshair = addParticle(0, x, y, 0.5f);
                crosshair.size = 26 * density;
                crosshair.growth = -30 * density;
                crosshair.color = 0xffffffff;
            }
            case 5 -> {                                           // rotating blades and crosses with rings
                flashAlpha = 0.22f;
                flashColor = 0xffff2a3a;
                decayRate = 2.8f;
                addRing(x, y, 0xffe21b2c, 14 * density, 120 * density, 0.80f, 0f);
                addRing(x, y, 0xffff6a5a, 8 * density, 80 * density, 0.70f, 0.10f);
                // Three type 6 blades start 120° apart and spin 520° per second. onDraw pushes
                // each out along its rotation, so they circle the point.
                for (int i = 0; i < 3; i++) {
                    Particle shuriken = addParticle(6, x, y, 0.95f);
                    shuriken.rotation = i * 120f;
                    shuriken.spin = 520;
                    shuriken.size = 34 * density;
                    shuriken.color = 0xffe21b2c;
                }
                for (int i = 0; i < 4; i++) {
                    Particle sparkle = addParticle(10, x, y, 0.7f);
                    sparkle.rotation = i * 90f;
                    sparkle.size = 70 * density;
                    sparkle.color = 0xffffffff;
                    sparkle.delay = 0.05f;
                }
            }
            case 6 -> addEdgeWipes(width, height, false);        // dark wipes from both edges
            case 7 -> addEdgeWipes(width, height, true);         // streaks sweeping from the center
            case 8 -> {                                           // nested rings and rising sparks
                // Four rings 0.10 s apart, each growing from 6 dp over 0.75 s to 90, 114, 138 and
                // 162 dp.
                for (int i = 0; i < 4; i++) {
                    addRing(x, y, 0xff5ab4ff, 6 * density, (90 + i * 24) * density, 0.75f, i * 0.10f);
                }
                for (int i = 0; i < 14; i++) {
                    Particle stealth = addParticle(0, x, y, randomRange(0.45f, 0.8f));
                    // -π/2 points up on screen because y grows downward, so sparks leave within
                    // ±1.1 rad of straight up. Gravity of 520 dp/s² pulls them back; a 260 dp/s
                    // upward launch stops after 0.5 s.
                    double angle = -Math.PI / 2 + randomRange(-1.1f, 1.1f);
                    float speed = randomRange(90, 260) * density;
                    stealth.vx = (float) Math.cos(angle) * speed;
                    stealth.vy = (float) Math.sin(angle) * speed;
                    stealth.gravity = 520 * density;
                    stealth.size = randomRange(2, 4) * density;
                    stealth.color = 0xff8fd3ff;
                }
            }
            case 9 -> {                                           // fanned curved slashes
                for (int i = 0; i < 6; i++) {
                    // Six type 9 slashes 60° apart with ±10° jitter and a 0.04 s stagger. Each
                    // turns 220° per second while growing 110 dp per second, lengthening its arc.
                    Particle laser = addParticle(9, x, y, randomRange(0.5f, 0.75f));
                    laser.size = randomRange(40, 90) * density;
                    laser.rotation = i * 60f + randomRange(-10, 10);
                    laser.spin = 220;
                    laser.growth = 110 * density;
                    laser.color = 0xffe8f4ff;
                    laser.delay = i * 0.04f;
                }
            }
            case 10 -> addSparks(x, y, 10, 0xffb8c0cc, 0.7f);    // shrinking puffs
            case 11 -> addTwinkles(0xffffd25a, x, y, 18);        // twinkles over the area
            case 12 -> {                                          // upright twinkles around the point
                for (int i = 0; i < 5; i++) {
                    // Crosses land within ±70 dp horizontally and ±30 dp vertically of the point.
                    // Rotation 0 keeps the arms upright, unlike the 45° X of addTwinkles.
                    Particle wisp = addParticle(10, x + randomRange(-70 * density, 70 * density), y + randomRange(-30 * density, 30 * density), randomRange(0.4f, 0.7f));
                    wisp.size = randomRange(10, 18) * density;
                    wisp.rotation = 0f;
                    wisp.color = 0xffffffff;
                    wisp.delay = i * 0.05f;
                }
            }
            case 13 -> {                                          // rising text labels
                String[] letters = {"30", "60", "FPS", "24"};
                for (int i = 0; i < 4; i++) {
                    // Labels are spaced 34 dp apart and centered on x, at offsets -1.5, -0.5, 0.5
                    // and 1.5 times 34 dp. Negative vy lifts them 60 to 110 dp per second.
                    Particle letter = addParticle(7, x + (i - 1.5f) * 34 * density, y, 0.9f);
                    letter.text = letters[i];
                    letter.vy = -randomRange(60, 110) * density;
                    letter.size = randomRange(13, 19) * density;
                    letter.color = 0xff8fd3ff;
                    letter.delay = i * 0.07f;
                }
            }
            case 14 -> {                                          // puffs and twinkles
                addSparks(x, y, 22, 0xffe4e8f0, 1.1f);
                addTwinkles(0xffffd25a, x, y, 14);
            }
            case 16 -> {                                          // rising flames and embers
                flashAlpha = 0.28f;
                flashColor = 0xffff8a00;
                decayRate = 2.8f;
                int[] plumage = {0xffffd54a, 0xffff8a00, 0xffe8361b, 0xffffb347};
                for (int i = 0; i < 40; i++) {
                    // Negative gravity speeds the upward launch of 110 to 330 dp per second, and
                    // growth of -8 dp per second shrinks each flame as it rises.
                    Particle feather = addParticle(0, x + randomRange(-24 * density, 24 * density), y, randomRange(0.6f, 1.1f));
                    feather.vx = randomRange(-70 * density, 70 * density);
                    feather.vy = -randomRange(110, 330) * density;
                    feather.gravity = -60 * density;
                    feather.size = randomRange(7, 15) * density;
                    feather.growth = -8 * density;
                    feather.color = plumage[random.nextInt(4)];
                    feather.delay = random.nextFloat() * 0.18f;
                }
                for (int i = 0; i < 16; i++) {
                    // Embers leave within ±1.3 rad of straight up, then 160 dp/s² gravity curves
                    // them back down.
                    Particle trail = addParticle(0, x, y, randomRange(0.7f, 1.3f));
                    double angle = -Math.PI / 2 + randomRange(-1.3f, 1.3f);
                    float speed = randomRange(80, 300) * density;
                    trail.vx = (float) Math.cos(angle) * speed;
                    trail.vy = (float) Math.sin(angle) * speed;
                    trail.gravity = 160 * density;
                    trail.size = randomRange(1.5f, 3) * density;
                    trail.color = 0xffffe9a8;
                }
                addRing(x, y, 0xffff8a00, 10 * density, 120 * density, 0.60f, 0f);
            }
            case 17 -> {                                          // explosion with slashes, diagonal streaks and fragments
                flashAlpha = 0.45f;
                flashColor = 0xffff7a00;
                decayRate = 2.2f;
                addRing(x, y, 0xffff7a00, 14 * density, 180 * density, 0.80f, 0f);
                addRing(x, y, 0xffe8361b, 8 * density, 130 * density, 0.70f, 0.10f);
                // Nine slashes 40° apart cover the full circle, alternating two colors by even and
                // odd index.
                for (int i = 0; i < 9; i++) {
                    Particle shard = addParticle(9, x, y, randomRange(0.7f, 1.0f));
                    shard.size = randomRange(70, 130) * density;
                    shard.rotation = i * 40f + randomRange(-8, 8);
                    shard.spin = randomRange(80, 160);
                    shard.growth = 140 * density;
                    shard.color = i % 2 == 0 ? 0xffffb347 : 0xffff7a00;
                    shard.delay = i * 0.03f;
                }
                for (int i = 0; i < 3; i++) {
                    // Three streaks start 60 dp left of and 70 dp above the point, 30 dp apart.
                    // They move 520 dp per second right and down, a 45° diagonal, starting 0.10 s
                    // in and 0.04 s apart.
                    Particle tongue = addParticle(5, x - 60 * density + i * 30 * density, y - 70 * density, 0.6f);
                    tongue.vx = 520 * density;
                    tongue.vy = 520 * density;
                    tongue.size = 90 * density;
                    tongue.color = 0xffffe9a8;
                    tongue.delay = 0.10f + i * 0.04f;
                }
                // Fragments fly in any direction at 140 to 460 dp per second with no gravity.
                for (int i = 0; i < 26; i++) {
                    Particle fragment = addParticle(0, x, y, randomRange(0.4f, 0.9f));
                    double angle = random.nextFloat() * Math.PI * 2;
                    float speed = randomRange(140, 460) * density;
                    fragment.vx = (float) Math.cos(angle) * speed;
                    fragment.vy = (float) Math.sin(angle) * speed;
                    fragment.size = randomRange(2, 4.5f) * density;
                    fragment.color = random.nextBoolean() ? 0xffffd54a : 0xffff7a00;
                }
            }
            default -> {                                          // two plain rings
                addRing(x, y, 0xff5ab4ff, 10 * density, 110 * density, 0.60f, 0f);
                addRing(x, y, 0xffcfe3ff, 6 * density, 70 * density, 0.50f, 0.08f);
            }
        }
        // lastFrameTime is set before the first frame so its delta measures only the time since
        // this call, not since the last loop ended.
        if (!animating) {
            animating = true;
            lastFrameTime = SystemClock.uptimeMillis();
            postInvalidateOnAnimation();
        }
    }

    /**
     * Growth is pixels per second, chosen so the ring reaches endSize as age reaches duration. For
     * example, 8 to 40 over 0.40 s gives (40 - 8) / 0.40 = 80 per second. The delay only postpones
     * the start, since onDraw does not age or grow a delayed particle.
     */
    public final void addRing(float x, float y, int color, float startSize, float endSize, float duration, float delay) {
        Particle ring = addParticle(3, x, y, duration);
        ring.color = color;
        ring.size = startSize;
        ring.growth = (endSize - startSize) / duration;
        ring.delay = delay;
    }

    public final float randomRange(float low, float high) {
        // Uniform from low up to but not including high, because nextFloat returns values in [0,
        // 1).
        return low + (high - low) * random.nextFloat();
    }

    /**
     * Speed, size and growth all scale with intensity. Vertical speed is squashed to 80% and
     * shifted 20 dp per second upward, and positive growth swells each dot as its alpha fades.
     */
    public final void addSparks(float x, float y, int count, int color, float intensity) {
        for (int i = 0; i < count; i++) {
            Particle spark = addParticle(0, x, y, randomRange(0.5f, 0.95f));
            double angle = random.nextFloat() * Math.PI * 2;
            float speed = randomRange(20, 150) * density * intensity;
            spark.vx = (float) Math.cos(angle) * speed;
            spark.vy = (float) Math.sin(angle) * speed * 0.8f - 20 * density;
            spark.size = randomRange(8, 16) * density * intensity;
            spark.growth = 30 * density * intensity;
            spark.color = color;
        }
    }

    public final void addTwinkles(int color, float x, float y, int count) {
        for (int i = 0; i < count; i++) {
            // Twinkles land within ±80 dp by ±40 dp of the point. Rotation 45 turns the type 10
            // plus into an X, and random delays up to 0.3 s stagger their appearance.
            Particle twinkle = addParticle(10, x + randomRange(-80 * density, 80 * density), y + randomRange(-40 * density, 40 * density), randomRange(0.5f, 0.9f));
            twinkle.size = randomRange(7, 14) * density;
            twinkle.rotation = 45;
            twinkle.color = color;
            twinkle.delay = random.nextFloat() * 0.3f;
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        long now = SystemClock.uptimeMillis();
        // Delta is in seconds and capped at 0.05 s, so after a 300 ms pause particles advance only
        // 50 ms instead of jumping.
        float delta = Math.min(0.05f, (now - this.lastFrameTime) / 1000f);
        this.lastFrameTime = now;
        // The flash is drawn before the particles so they paint over it. Each frame lowers its
        // alpha by decayRate times delta, and it may dip below zero before this check stops it.
        if (this.flashAlpha > 0.01f) {
            paint.setStyle(Paint.Style.FILL);
            paint.setShader(null);
            paint.setColor(this.flashColor);
            paint.setAlpha((int) (Math.min(1, this.flashAlpha) * 255));
            canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
            this.flashAlpha -= this.decayRate * delta;
        }
        ArrayList<Particle> items = this.particles;
        float dens = this.density;
        Paint ink = this.paint;
        // track is the same Path object as the path field.
        Path track = this.path;
        // Walking backward lets remove(i) drop an expired particle without shifting an unvisited
        // one into the current index.
        for (int i = items.size() - 1; i >= 0; i--) {
            Particle p = items.get(i);
            // A delayed particle is not aged, moved or drawn. Once its delay reaches zero or
            // below, normal updates begin on the next frame.
            if (p.delay > 0) { p.delay -= delta; continue; }
            p.age += delta;
            // A particle is removed on the frame its age reaches life, before it is moved or
            // drawn, so left is above zero for every particle drawn.
            if (p.age >= p.life) { items.remove(i); continue; }
            // gravity acts on the vertical velocity only
            p.vy += p.gravity * delta;
            p.x += p.vx * delta;
            p.y += p.vy * delta;
            p.rotation += p.spin * delta;
            // Clamped so negative growth never yields a negative radius or length.
            p.size = Math.max(0, p.size + p.growth * delta);
            // Only type 11 uses the orbit fields. orbitAngle is in radians, while rotation is in
            // degrees.
            if (p.type == 11) { p.orbitAngle += p.orbitSpeed * delta; p.orbitRadius += p.orbitGrowth * delta; }
            float lifeRatio = p.age / p.life;
            float left = 1 - lifeRatio;
            // This reset is needed because earlier cases leave stroke style, stroke width or a
            // dark color on the shared paint. setAlpha after setColor replaces the alpha of
            // p.color.
            ink.setShader(null);
            ink.setStyle(Paint.Style.FILL);
            ink.setColor(p.color);
            switch (p.type) {
                case 0 -> {
                    ink.setAlpha((int) (255 * left * 0.9f));
                    canvas.drawCircle(p.x, p.y, Math.max(p.size, 0.5f), ink);
                }
                case 1 -> {
                    canvas.save();
                    canvas.translate(p.x, p.y);
                    canvas.rotate(p.rotation);
                    // Petals stay opaque while left is at least 1/1.6 = 0.625, the first 37.5% of
                    // life, then fade linearly.
                    ink.setAlpha((int) (255 * Math.min(1, left * 1.6f)));
                    float w = p.size;
                    track.reset();
                    // Two quadratic curves from (0, -w) to (0, w) bulge out to +0.9w and -0.9w,
                    // forming a leaf outline. A translucent dark line is then stroked down its
                    // middle.
                    track.moveTo(0, -w); track.quadTo(w * 0.9f, -w * 0.2f, 0, w);
                    track.quadTo(-w * 0.9f, -w * 0.2f, 0, -w);
                    canvas.drawPath(track, ink);
                    ink.setColor(0x66000000);
                    ink.setStyle(Paint.Style.STROKE);
                    ink.setStrokeWidth(Math.max(1, p.size * 0.12f));
                    canvas.drawLine(0, -w * 0.9f, 0, w * 0.9f, ink);
                    canvas.restore();
                }
                case 2 -> {
                    canvas.save();
                    canvas.translate(p.x, p.y);
                    canvas.rotate(p.rotation);
                    ink.setAlpha((int) (255 * Math.min(1, left * 2)));
                    track.reset();
                    // Outer tips at 0°, 90°, 180° and 270° at full size alternate with inner
                    // corners 45° between them at 32% of size, forming a four-pointed star. A dark
                    // disc then covers the center.
                    for (int j = 0; j < 4; j++) {
                        double angle = j * Math.PI / 2, inner = angle + Math.PI / 4;
                        float outerX = (float) Math.cos(angle) * p.size, outerY = (float) Math.sin(angle) * p.size;
                        float innerX = (float) Math.cos(inner) * p.size * 0.32f, innerY = (float) Math.sin(inner) * p.size * 0.32f;
                        if (j == 0) track.moveTo(outerX, outerY); else track.lineTo(outerX, outerY);
                        track.lineTo(innerX, innerY);
                    }
                    track.close();
                    canvas.drawPath(track, ink);
                    ink.setColor(0xff1a2a44);
                    canvas.drawCircle(0, 0, p.size * 0.16f, ink);
                    canvas.restore();
                }
                case 3 -> {
                    ink.setStyle(Paint.Style.STROKE);
                    // The ring stroke thins from 3.5 dp at birth to 0.5 dp at the end of life.
                    ink.setStrokeWidth(0.5f * dens + 3 * dens * left);
                    ink.setAlpha((int) (255 * left * 0.9f));
                    canvas.drawCircle(p.x, p.y, p.size, ink);
                }
                case 4 -> {
                    // This break leaves only the switch, so a strike without points is still aged
                    // and later removed.
                    if (p.points == null) break;
                    track.reset();
                    track.moveTo(p.points[0], p.points[1]);
                    for (int j = 2; j + 1 < p.points.length; j += 2) track.lineTo(p.points[j], p.points[j + 1]);
                    ink.setStyle(Paint.Style.STROKE);
                    ink.setStrokeJoin(Paint.Join.ROUND);
                    ink.setStrokeCap(Paint.Cap.ROUND);
                    // The flicker switches between full and 55% strength every 1/40 s, as the
                    // count of 25 ms steps changes parity.
                    float flicker = ((int) (p.age * 40)) % 2 == 0 ? 1 : 0.55f;
                    // Three passes over the same polyline: a wide faint glow at 3× size with alpha
                    // up to 110, the colored core at size with alpha up to 200, then a thin white
                    // center at 40% of size (at least 1 px).
                    ink.setStrokeWidth(p.size * 3);
                    ink.setColor(p.color);
                    ink.setAlpha((int) (110 * left * flicker));
                    canvas.drawPath(path, ink);
                    ink.setStrokeWidth(p.size);
                    ink.setAlpha((int) (200 * left * flicker));
                    canvas.drawPath(path, ink);
                    ink.setStrokeWidth(Math.max(1, p.size * 0.4f));
                    ink.setColor(0xffffffff);
                    ink.setAlpha((int) (255 * left * flicker));
                    canvas.drawPath(path, ink);
                }
                case 5 -> {
                    // The tail points opposite the velocity and is size pixels long. The 0.001
                    // avoids dividing by zero when a streak has no velocity.
                    float length = (float) Math.sqrt(p.vx * p.vx + p.vy * p.vy) + 0.001f;
                    ink.setStyle(Paint.Style.STROKE);
                    ink.setStrokeCap(Paint.Cap.ROUND);
                    ink.setStrokeWidth(2 * dens);
                    ink.setAlpha((int) (200 * left));
                    canvas.drawLine(p.x, p.y, p.x - p.vx / length * p.size, p.y - p.vy / length * p.size, ink);
                }
                case 6 -> {
                    // The blade's distance from the center grows from 60% to 100% of size over its
                    // life. Translating after rotate moves it along the rotated x-axis, so spin
                    // carries it around p.x, p.y.
                    float radius = p.size * (0.6f + 0.4f * lifeRatio);
                    canvas.save();
                    canvas.translate(p.x, p.y);
                    canvas.rotate(p.rotation);
                    canvas.translate(radius, 0);
                    ink.setAlpha((int) (255 * Math.min(1, left * 2.2f)));
                    canvas.drawCircle(0, 0, p.size * 0.22f, ink);
                    track.reset();
                    track.moveTo(0, -p.size * 0.22f);
                    track.quadTo(-p.size * 0.35f, -p.size * 0.3f, -p.size * 0.42f, p.size * 0.10f);
                    track.quadTo(-p.size * 0.20f, -p.size * 0.05f, 0, p.size * 0.10f);
                    track.close();
                    canvas.drawPath(track, ink);
                    canvas.restore();
                }
                case 7 -> {
                    ink.setAlpha((int) (255 * left));
                    // Text size is twice p.size. Shadow and fake bold are cleared after drawing
                    // because the shared paint goes on to later particles.
                    ink.setTextSize(p.size * 2);
                    ink.setTextAlign(Paint.Align.CENTER);
                    ink.setFakeBoldText(true);
                    ink.setShadowLayer(4 * dens, 0, 0, 0xff1e5bd8);
                    canvas.drawText(p.text, p.x, p.y, ink);
                    ink.setShadowLayer(0, 0, 0, 0);
                    ink.setFakeBoldText(false);
                }
                case 8 -> {
                    // covered rises from 0 to 1 over the first half of life, then back to 0. At
                    // lifeRatio 0.25 it is 0.5, so a size of 12% of the width gives a band 6% of
                    // the width. Alpha stays fixed at 191 rather than fading.
                    float covered = lifeRatio < 0.5f ? lifeRatio * 2 : (1 - lifeRatio) * 2, w = p.size * covered;
                    ink.setAlpha(191);
                    if (p.vx > 0) canvas.drawRect(0, 0, w, getHeight(), ink); else canvas.drawRect(getWidth() - w, 0, getWidth(), getHeight(), ink);
                }
                case 9 -> {
                    canvas.save();
                    canvas.translate(p.x, p.y);
                    canvas.rotate(p.rotation);
                    ink.setStyle(Paint.Style.STROKE);
                    ink.setStrokeCap(Paint.Cap.ROUND);
                    ink.setStrokeWidth(0.5f * dens + 3 * dens * left);
                    ink.setAlpha((int) (220 * left));
                    track.reset();
                    // The arc starts 40% of size from the center and ends at 130%, bowing toward
                    // negative y. Rotation sets its direction, and growth lengthens it.
                    track.moveTo(p.size * 0.4f, 0); track.quadTo(p.size * 0.9f, -p.size * 0.35f, p.size * 1.3f, -p.size * 0.10f);
                    canvas.drawPath(track, ink);
                    canvas.restore();
                }
                case 10 -> {
                    // Arm length rises linearly to full size at 40% of life, then falls to zero at
                    // the end. lifeRatio 0.2 gives half size, and so does 0.7.
                    float length = p.size * (lifeRatio < 0.4f ? lifeRatio / 0.4f : 1 - (lifeRatio - 0.4f) / 0.6f);
                    canvas.save();
                    canvas.translate(p.x, p.y);
                    canvas.rotate(p.rotation);
                    ink.setStyle(Paint.Style.STROKE);
                    ink.setStrokeCap(Paint.Cap.ROUND);
                    ink.setStrokeWidth(Math.max(1, 1.8f * dens));
                    ink.setAlpha(255);
                    canvas.drawLine(-length, 0, length, 0, ink);
                    canvas.drawLine(0, -length, 0, length, ink);
                    canvas.restore();
                }
                case 11 -> {
                    float cx = p.x + (float) Math.cos(p.orbitAngle) * p.orbitRadius, cy = p.y + (float) Math.sin(p.orbitAngle) * p.orbitRadius;
                    ink.setAlpha((int) (255 * left));
                    canvas.drawCircle(cx, cy, Math.max(p.size, 0.5f), ink);
                }
            }
        }
        // Frames keep coming while any particle remains or the flash is visible. Otherwise the
        // loop stops, and the next triggerEffect restarts it.
        if (items.isEmpty() && this.flashAlpha <= 0.01f) this.animating = false; else postInvalidateOnAnimation();
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Reports every touch as unhandled, so this overlay consumes none of them.
        return false;
    }
}
