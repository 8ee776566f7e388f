/*
 * Turns an on-screen gamepad into controller state and also lets the user rearrange it. Touches go
 * through onTouchEvent, or through handleEditTouch in editing mode. In normal play each pointer
 * gets a role when it goes down: a button press, or the left stick if it lands inside the stick
 * area near the stick. Every event then rebuilds the button mask and stick offsets from the
 * pointers still down, and sendState passes them to the callback only when something changed.
 * Layout values live as screen fractions in SharedPreferences, are read by loadPrefs, turned into
 * pixels by layoutButtons, and written back by savePrefs after each edit.
 */
package app.overlay;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

/**
 * On-screen gamepad overlay: draws the buttons and the analog stick, turns touches into a button mask
 * and stick axes for {@link TouchControlsCallback}, and has an editing mode for moving, resizing and hiding
 * controls and for adjusting the analog stick area.
 */
public final class TouchControlsView extends View {

    /**
     * Bit masks for the button codes used by captions, colors and scripted sequences; they match
     * the codes in the buttons table.
     */
    private static final int M_ATTACK = 0x2000;
    private static final int M_JUMP = 0x1000;
    private static final int M_CHAKRA = 0x8000;
    private static final int M_LT = 0x10000;
    private static final int M_RT = 0x20000;
    // Shortcut buttons: each plays a scripted button sequence when pressed.
    private static final int M_DASH = 0x40_0000;
    private static final int M_JUTSU = 0x10_0000;
    private static final int M_OUGI = 0x20_0000;
    private static final int M_AWAKENING = 0x100_0000;

    /**
     * Roles kept per pointer id in pointerRoles; ROLE_NONE is also the lookup default for pointers
     * that have no entry.
     */
    private static final int ROLE_NONE = 0;
    private static final int ROLE_BUTTON = 1;
    private static final int ROLE_MOVE = 2;
    private static final int ROLE_AIM = 3;

    public final TouchControlsCallback callback;
    /**
     * Default layout. The four D-pad entries (codes 1, 2, 4, 8) are the only codes with any of the
     * low four bits set, and that test is how the code treats them as one group.
     */
    public final ControlButton[] buttons = new ControlButton[]{
            // code, label, icon, shape, x, y, size, anchor, arrow angle
            new ControlButton(0x2000, "B", 1, 1, 0.2f, 0.74f, 0.098f, 1, 0f),
            new ControlButton(0x1000, "A", 2, 1, 0.37f, 0.89f, 0.068f, 1, 0f),
            new ControlButton(0x4000, "X", 4, 1, 0.54f, 0.72f, 0.068f, 1, 0f),
            new ControlButton(0x8000, "Y", 5, 1, 0.37f, 0.55f, 0.068f, 1, 0f),
            new ControlButton(0x20000, "RT", 6, 2, 0.07f, 0.52f, 0.053f, 1, 0f),
            new ControlButton(0x10000, "LT", 3, 2, 0.07f, 0.34f, 0.051f, 1, 0f),
            new ControlButton(0x200, "RB", 7, 1, 0.21f, 0.34f, 0.047f, 1, 0f),
            new ControlButton(0x100, "LB", 7, 1, 0.37f, 0.34f, 0.047f, 1, 0f),
            new ControlButton(0x100_0000, "", 10, 2, 0.54f, 0.42f, 0.047f, 1, 0f),
        new ControlButton(0x20_0000, "", 9, 2, 0.71f, 0.4f, 0.044f, 1, 0f),
        new ControlButton(0x10_0000, "", 8, 2, 0.71f, 0.565f, 0.044f, 1, 0f),
        new ControlButton(0x40_0000, "", 11, 2, 0.71f, 0.73f, 0.044f, 1, 0f),
        new ControlButton(1, "", 18, 3, 0.2f, 0.25f, 0.036f, -1, -90f),
        new ControlButton(2, "", 18, 3, 0.2f, 0.4f, 0.036f, -1, 90f),
        new ControlButton(4, "", 18, 3, 0.125f, 0.325f, 0.036f, -1, 180f),
        new ControlButton(8, "", 18, 3, 0.275f, 0.325f, 0.036f, -1, 0f),
        new ControlButton(0x20, "", 12, 1, -0.15f, 0.075f, 0.045f, 0, 0f),
        new ControlButton(0x10, "", 13, 1, 0.15f, 0.075f, 0.045f, 0, 0f),
    };

    /**
     * Main-looper handler that spaces out the timed steps of playSequence.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final SharedPreferences prefs;

    /**
     * User settings, all restored by loadPrefs. opacity is kept within 0.15 to 1 by setOpacity,
     * and the two scales within 0.5 to 2 by setSelectedScale.
     */
    public float opacity = 0.7f;
    public float stickScale = 1f;
    public float allScale = 1f;
    /**
     * NaN means the stick has never been moved, so layoutButtons uses its default spot. Otherwise
     * these are fractions of the view width and height.
     */
    public float stickPosX = Float.NaN;
    public float stickPosY = Float.NaN;
    /**
     * Analog stick area as fractions of the view size (left, top, right, bottom). By default it
     * covers the left half of the screen. handleEditTouch keeps each side at least 0.12 away from
     * the opposite one.
     */
    public float zoneLeft = 0f;
    public float zoneTop = 0f;
    public float zoneRight = 0.5f;
    public float zoneBottom = 1f;

    /**
     * Pixel geometry of the stick, derived in layoutButtons. Dragging the stick in editing mode
     * also writes the center directly.
     */
    public float stickRadius;
    public float stickCenterX;
    public float stickCenterY;
    /**
     * Edit-mode drag state. activeCorner is the zone corner being dragged (0 top-left, 1
     * top-right, 2 bottom-left, 3 bottom-right, -1 none). activePointer is the pointer id that
     * owns the drag.
     */
    public int activeCorner = -1;
    public int activePointer = -1;
    public float dragOffsetX;
    public float dragOffsetY;

    /**
     * pressedMask holds the buttons under fingers right now. scriptMask is the current step of a
     * running sequence. sequenceMask is the shortcut that started it, or 0 when no sequence runs;
     * it blocks a second sequence from starting.
     */
    public int pressedMask;
    public int scriptMask;
    public int sequenceMask;
    public boolean dragging;
    public ControlButton selected;
    public boolean analogSelected;
    public boolean editing;

    /**
     * Per-stick touch state. dx and dy are the normalized outputs that sendState converts to axes.
     * A pointerId of -1 means the stick is idle.
     */
    public final TouchState leftTouch = new TouchState();
    public final TouchState rightTouch = new TouchState();
    /**
     * Maximum travel for the right-stick drag, set to 0.13 of the height in layoutButtons.
     */
    public float dragRadius;
    public float width;
    public float height;

    /**
     * Maps each pointer id to its ROLE_ value for the life of that pointer. It is cleared on
     * ACTION_DOWN, on cancel and when editing starts.
     */
    public final SparseIntArray pointerRoles = new SparseIntArray();

    /**
     * Last values sent to the callback. lastMask starts at -1, which buttonMask can never equal
     * because it is masked to 0xFFFF, so the first sendState always fires.
     */
    public int lastMask = -1;
    public int lastLeftX;
    public int lastLeftY;
    public int lastRightX;
    public int lastRightY;
    public int lastLt;
    public int lastRt;

    /**
     * Shared paints, paths and rect reused on every draw to avoid allocating per frame. Each draw
     * method resets the shader, color and width it needs before using them.
     */
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint iconFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint iconStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path shapePath = new Path();
    public final Path ringPath = new Path();
    public final RectF bounds = new RectF();

    /**
     * Bottom color of the last drawn round button face. Icons draw their cut-out details in it so
     * the details match the face behind them.
     */
    public int glyphColor = 0xFF0C0F16;

    /**
     * Sets up the paints and the spiral path, then reads the saved layout. Pixel positions stay
     * unset until onSizeChanged runs layoutButtons.
     */
    public TouchControlsView(Activity activity, TouchControlsCallback callback) {
        super(activity);
        this.callback = callback;
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        iconFillPaint.setStyle(Paint.Style.FILL);
        iconStrokePaint.setStyle(Paint.Style.STROKE);
        iconStrokePaint.setStrokeCap(Paint.Cap.ROUND);
        iconStrokePaint.setStrokeJoin(Paint.Join.ROUND);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.create("sans-serif-black", Typeface.BOLD));

        setHapticFeedbackEnabled(true);

        // Precompute a two-turn spiral (unit radius) used on the attack button and the chakra icon.
        ringPath.reset();
        // 49 points: t runs from 0 to 1, the angle from 0 to 4π, and the radius grows from 0.06 to
        // 1. Callers scale the path by the radius they want.
        for (int i = 0; i <= 48; i++) {
            double t = (double) i / 48;
            double a = t * 2.0 * 2.0 * Math.PI;
            double r = (float) (t * 0.94 + 0.06);
            float px = (float) (Math.cos(a) * r);
            float py = (float) (Math.sin(a) * r);
            if (i == 0) ringPath.moveTo(px, py); else ringPath.lineTo(px, py);
        }

        // All layout keys live in this private preferences file. loadPrefs must run after it is
        // assigned.
        prefs = activity.getSharedPreferences("controls_layout", Context.MODE_PRIVATE);

        loadPrefs();
    }

    /**
     * Clamps to [-1, 1] and scales to a signed 16-bit axis. For example, 0.5 gives round(16383.5)
     * = 16384, and -2 clamps to -1 and gives -32767.
     */
    public static int toAxisValue(float value) {
        float v = Math.max(-1f, Math.min(1f, value));
        return Math.round(v * 32767f);
    }

    /**
     * Returns the enabled button whose center is nearest relative to its own size, within 1.25
     * radii (1.15 for D-pad arrows). Scoring by d / radius means a touch 60 px from a 120 px
     * button (0.5) beats one 40 px from a 50 px button (0.8). Returns null when nothing is in
     * range.
     */
    public final ControlButton findButtonAt(float x, float y) {
        ControlButton best = null;
        float bestScore = Float.MAX_VALUE;
        for (ControlButton b : buttons) {
            // Hidden buttons never take touches in play. Edit mode uses its own hit test so that
            // hidden buttons can still be selected and shown again.
            if (b.disabled) continue;
            // D-pad buttons use a tighter hit radius.
            float pad = (b.shape == 3) ? 1.15f : 1.25f;
            float d = (float) Math.hypot(x - b.centerX, y - b.centerY);
            if (d < b.radius * pad) {
                float score = d / b.radius;
                if (score < bestScore) { bestScore = score; best = b; }
            }
        }
        return best;
    }

    /**
     * Marks the stick idle and zeroes its output. The anchor and current points stay as they are,
     * so the idle stick can still animate back from them.
     */
    public static void resetTouch(TouchState t) {
        t.pointerId = -1;
        t.dx = 0;
        t.dy = 0;
    }

    /**
     * Each size change recomputes every pixel position from the stored fractions.
     */
    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        layoutButtons();
    }


    /**
     * Migrates older layouts and then copies stored values into the buttons and fields. Any
     * missing key falls back to the default that matches the field initializers.
     */
    public final void loadPrefs() {
        int version = prefs.getInt("layout_version", 1);
        // Before layout version 4, positions, per-button scales, opacity and the global scale are
        // dropped so that every button returns to default placement. Hidden flags, stick keys and
        // zone keys are kept. The version is then set to 4 so this runs only once.
        if (version < 4) {
            SharedPreferences.Editor e = prefs.edit();
            for (String key : prefs.getAll().keySet()) {
                if (key.startsWith("x_") || key.startsWith("y_") || key.startsWith("s_")
                        || key.equals("opacity") || key.equals("all_s")) {
                    e.remove(key);
                }
            }
            // apply() updates the in-memory preferences right away, so the reads below already see
            // the removed keys as missing.
            e.putInt("layout_version", 4).apply();
        }
        for (ControlButton b : buttons) {
            // A NaN savedX or savedY means the button was never moved, and layoutButtons then uses
            // its anchor-based default position.
            b.savedX = prefs.getFloat("x_" + b.code, Float.NaN);
            b.savedY = prefs.getFloat("y_" + b.code, Float.NaN);
            b.scale = prefs.getFloat("s_" + b.code, 1f);
            b.disabled = prefs.getBoolean("off_" + b.code, false);
        }
        opacity = prefs.getFloat("opacity", 0.7f);
        stickScale = prefs.getFloat("stick_s", 1f);
        allScale = prefs.getFloat("all_s", 1f);
        stickPosX = prefs.getFloat("stick_x", Float.NaN);
        stickPosY = prefs.getFloat("stick_y", Float.NaN);
        zoneLeft = prefs.getFloat("zone_l", 0f);
        zoneTop = prefs.getFloat("zone_t", 0f);
        zoneRight = prefs.getFloat("zone_r", 0.5f);
        zoneBottom = prefs.getFloat("zone_b", 1f);
    }

    /**
     * Switching into editing releases every held control and reports the all-zero state so nothing
     * stays pressed in the game. Switching out saves the layout. In both cases the selection is
     * cleared and the callback is told.
     */
    public void setEditing(boolean editing) {
        // Repeated calls with the same value do nothing, so leaving editing saves once and
        // entering it never resends state twice.
        if (this.editing == editing) return;
        this.editing = editing;
        if (editing) {
            pressedMask = 0;
            pointerRoles.clear();
            resetTouch(leftTouch);
            resetTouch(rightTouch);
            sendState();
        } else {
            savePrefs();
        }
        selected = null;
        analogSelected = false;
        callback.onToggled(editing);
        announceSelection();
        invalidate();
    }

    public float getOpacity() {
        return opacity;
    }

    /**
     * Clamped to 0.15 to 1, so the controls never become fully invisible. Saved right away.
     */
    public void setOpacity(float value) {
        opacity = Math.max(0.15f, Math.min(1f, value));
        savePrefs();
        invalidate();
    }

    /**
     * Applies a clamped scale to whatever is selected: the stick, the D-pad group, a single
     * button, or, when nothing is selected, every control through allScale.
     */
    public void setSelectedScale(float value) {
        float clamped = Math.max(0.5f, Math.min(2.0f, value));
        if (analogSelected) {
            stickScale = clamped;
        } else if (selected != null && (selected.code & 0xF) != 0) {
            // Scale the four D-pad buttons as a single block: change the size but keep the group pivoted
            // around its center so it grows/shrinks in place.
            ControlButton[] g = getGroupButtons();
            // The pivot is the mean of the four current centers. Each button's offset from that
            // pivot is multiplied by clamped / oldScale. For example, going from scale 1 to 1.5
            // moves a button 100 px left of the pivot to 150 px left. The selected button's scale
            // stands for the whole group, since all four share it.
            float oldScale = selected.scale;
            float cx = 0, cy = 0;
            for (ControlButton b : g) { cx += b.centerX / 4f; cy += b.centerY / 4f; }
            g = getGroupButtons();
            for (ControlButton b : g) {
                float newX = cx + (b.centerX - cx) * clamped / oldScale;
                float newY = cy + (b.centerY - cy) * clamped / oldScale;
                // Positions are written as fractions so that layoutButtons, which runs next,
                // places the group at the new spacing. This needs non-zero width and height.
                b.savedX = newX / width;
                b.savedY = newY / height;
                b.scale = clamped;
            }
        } else if (selected != null) {
            selected.scale = clamped;
            // Fixes the current pixel center as a saved fraction, so a button still on its default
            // anchor stays in place when its radius changes.
            normalizePosition(selected);
        } else {
            allScale = clamped;
        }
        layoutButtons();
        savePrefs();
        invalidate();
    }

    /**
     * Hides or shows the selected control. Any D-pad button affects all four. With no selection,
     * or with the stick selected, nothing happens.
     */
    public void setSelectedOff(boolean off) {
        if (selected == null) return;
        if ((selected.code & 0xF) != 0)
            for (ControlButton b : getGroupButtons()) b.disabled = off; else selected.disabled = off;
        savePrefs();
        announceSelection();
        invalidate();
    }

    /**
     * Writes every layout value. Unmoved buttons and the stick store NaN, so loadPrefs restores
     * them to their default placement.
     */
    public final void savePrefs() {
    SharedPreferences.Editor e = prefs.edit();
    for (ControlButton b : buttons) {
        e.putFloat("x_" + b.code, b.savedX);
        e.putFloat("y_" + b.code, b.savedY);
        e.putFloat("s_" + b.code, b.scale);
        e.putBoolean("off_" + b.code, b.disabled);
    }
    e.putFloat("opacity", opacity);
    e.putFloat("stick_s", stickScale);
    e.putFloat("all_s", allScale);
    e.putFloat("stick_x", stickPosX);
    e.putFloat("stick_y", stickPosY);
    e.putFloat("zone_l", zoneLeft);
    e.putFloat("zone_t", zoneTop);
    e.putFloat("zone_r", zoneRight);
    e.putFloat("zone_b", zoneBottom);
    e.apply();
}

    /**
     * Builds the pad report. Buttons come from finger presses plus any scripted step, cut to the
     * low 16 bits. The triggers are sent as 0 or 255 from the LT and RT bits. The report is sent
     * only when some value differs from the last one sent.
     */
    public final void sendState() {
        int buttonMask = (pressedMask | scriptMask) & 0xFFFF;
        int lx = toAxisValue(leftTouch.dx);
        // Screen y grows downward, so dy is negated to give an axis where up is positive.
        int ly = toAxisValue(-leftTouch.dy);
        int rx = toAxisValue(rightTouch.dx);
        int ry = toAxisValue(-rightTouch.dy);
    // While the awakening script runs, hold the right stick fully to the right.
    if ((scriptMask & 0x2000000) != 0) { rx = 32767; ry = 0; }
        int lt = (pressedMask & M_LT) != 0 ? 255 : 0;
        int rt = (pressedMask & M_RT) != 0 ? 255 : 0;
        if (buttonMask != lastMask || lx != lastLeftX || ly != lastLeftY
                || rx != lastRightX || ry != lastRightY || lt != lastLt || rt != lastRt) {
            lastMask = buttonMask;
            lastLeftX = lx;
            lastLeftY = ly;
            lastRightX = rx;
            lastRightY = ry;
            lastLt = lt;
            lastRt = rt;
            callback.onPadState(buttonMask, lx, ly, rx, ry, lt, rt);
        }
    }

    /**
     * Replaces the alpha byte of a color, clamping the alpha to 0 to 255. For example,
     * withAlpha(0xFFFFB45A, 82) gives 0x52FFB45A.
     */
    public static int withAlpha(int color, int alpha) {
        int a = Math.max(0, Math.min(255, alpha));
        return (a << 24) | (color & 0x00FFFFFF);
    }


    /**
     * Converts sizes and positions to pixels, using the view height as the unit for all sizes. It
     * returns early before the first layout, when the size is still zero.
     */
    public final void layoutButtons() {
        width = getWidth();
        height = getHeight();
        if (width <= 0 || height <= 0) return;

        float base = height;
        for (ControlButton b : buttons) {
            // For example, at a height of 1000 px the attack button (size 0.098) at scale 1 and
            // allScale 1 gets a 98 px radius.
            b.radius = base * b.sizeFrac * b.scale * allScale;
            if (!Float.isNaN(b.savedX)) {
                b.centerX = b.savedX * width;
                b.centerY = b.savedY * height;
            } else {
                float s = allScale;
                // Default placement is measured in multiples of the height times allScale. anchor
                // 0 offsets from the horizontal center, a positive value offsets from the
                // bottom-right corner, and a negative value offsets from the top-left corner.
                if (b.anchor == 0) {
                    // For example, with a 2000 × 1000 view, the attack button (anchor 1, 0.2,
                    // 0.74) lands at x = 2000 − 200 = 1800 and y = 1000 − 260 = 740. The D-pad up
                    // arrow (anchor −1, 0.2, 0.25) lands at (200, 250). The 0x20 button (anchor 0,
                    // −0.15, 0.075) lands at (850, 75).
                    b.centerX = width / 2 + b.fracX * base * s;
                    b.centerY = b.fracY * base * s;
                } else if (b.anchor > 0) {
                    b.centerX = width - b.fracX * base * s;
                    b.centerY = base - (1f - b.fracY) * base * s;
                } else {
                    b.centerX = b.fracX * base * s;
                    b.centerY = b.fracY * base * s;
                }
            }
        }
        // The stick radius follows both its own scale and the global scale. dragRadius does not
        // scale.
        stickRadius = base * 0.15f * stickScale * allScale;
        dragRadius = base * 0.13f;
        // The default stick center is measured from the top-left corner in units of the height
        // (0.44h, 0.80h). A saved position is a fraction of width and height.
        stickCenterX = Float.isNaN(stickPosX) ? base * 0.44f : width * stickPosX;
        stickCenterY = Float.isNaN(stickPosY) ? base * 0.80f : height * stickPosY;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // Editing view: a dimmed backdrop, the stick area with four corner handles, the stick,
        // every button including hidden ones, and a ring around the selection. The view returns
        // before the play-mode drawing below.
        if (editing) {
            fillPaint.setShader(null);
            fillPaint.setColor(0x33000000);
            canvas.drawRect(0, 0, width, height, fillPaint);

            bounds.set(zoneLeft * width, zoneTop * height, zoneRight * width, zoneBottom * height);
            fillPaint.setColor(0x266A8AFF);
            canvas.drawRect(bounds, fillPaint);
            strokePaint.setShader(null);
            strokePaint.setColor(0xCCBFD8FF);
            strokePaint.setStrokeWidth(height * 0.004f);
            // A new dash effect is built each edit frame because its lengths depend on the current
            // height. It is removed right after so that other strokes stay solid.
            strokePaint.setPathEffect(new DashPathEffect(new float[]{height * 0.020f, height * 0.012f}, 0));
            canvas.drawRect(bounds, strokePaint);
            strokePaint.setPathEffect(null);

            // The handles are drawn at 0.022 of the height, but handleEditTouch accepts grabs up
            // to 0.07 of the height from a corner.
            float r = height * 0.022f;
            fillPaint.setColor(0xFFBFD8FF);
            canvas.drawCircle(bounds.left, bounds.top, r, fillPaint);
            canvas.drawCircle(bounds.right, bounds.top, r, fillPaint);
            canvas.drawCircle(bounds.left, bounds.bottom, r, fillPaint);
            canvas.drawCircle(bounds.right, bounds.bottom, r, fillPaint);

            textPaint.setColor(0xEEBFD8FF);
            textPaint.setTextSize(height * 0.03f);
            textPaint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText("Analog stick area", bounds.left + r * 1.6f, bounds.top + height * 0.05f, textPaint);
            textPaint.setTextAlign(Paint.Align.CENTER);

            drawStick(canvas);
            if (analogSelected) drawStickRing(canvas, stickCenterX, stickCenterY, stickRadius);

            for (ControlButton b : buttons) {
                if (b.disabled) {
                    // A hidden button is drawn through a layer with alpha 90 so it looks faded,
                    // then crossed with a red diagonal line.
                    int saved = canvas.saveLayerAlpha(0, 0, width, height, 90);
                    drawButton(canvas, b, false);
                    canvas.restoreToCount(saved);
                    iconStrokePaint.setColor(0xCCE0583A);
                    iconStrokePaint.setStrokeWidth(b.radius * 0.12f);
                    canvas.drawLine(b.centerX - b.radius * 0.6f, b.centerY - b.radius * 0.6f,
                            b.centerX + b.radius * 0.6f, b.centerY + b.radius * 0.6f, iconStrokePaint);
                } else {
                    drawButton(canvas, b, false);
                }
            }
            if (selected != null) {
                // A D-pad selection outlines all four arrows, since they move and scale together.
                if ((selected.code & 0xF) != 0) {
                    for (ControlButton b : getGroupButtons())
                        drawStickRing(canvas, b.centerX, b.centerY, b.radius * 1.25f);
                } else {
                    drawStickRing(canvas, selected.centerX, selected.centerY, selected.radius * 1.25f);
                }
            }
            return;
        }

        int saved = -1;
        // The whole overlay is drawn into one translucent layer, so overlapping shapes fade as a
        // unit and do not add up. Above 0.99 the layer is skipped.
        if (opacity < 0.99f) {
            int a = Math.round(opacity * 255);
            saved = canvas.saveLayerAlpha(0, 0, width, height, a);
        }
        drawStick(canvas);
        // Faint ring marking where the right-stick drag started.
        if (rightTouch.pointerId != -1) {
            strokePaint.setShader(null);
            strokePaint.setStrokeWidth(height * 0.004f);
            strokePaint.setColor(0x44FFFFFF);
            canvas.drawCircle(rightTouch.anchorX, rightTouch.anchorY, dragRadius * 0.30f, strokePaint);
        }
        for (ControlButton b : buttons) {
            if (b.disabled) continue;
            // sequenceMask keeps a shortcut button lit for the whole sequence, and scriptMask
            // lights the buttons the current step presses.
            boolean pressed = ((pressedMask | scriptMask | sequenceMask) & b.code) != 0;
            drawButton(canvas, b, pressed);
        }
        if (saved >= 0) canvas.restoreToCount(saved);

        // After the stick is released, fade drops by 0.12 each frame, about nine frames from 1 to
        // 0. Frames are requested until it reaches zero, so drawStick can slide the base home.
        if (leftTouch.pointerId == -1 && leftTouch.fade > 0f) {
            leftTouch.fade = Math.max(0f, leftTouch.fade - 0.12f);
            postInvalidateOnAnimation();
        }
    }

    /**
     * Chooses the drawing routine from the button's shape value. Values that reach the default
     * case draw nothing.
     */
    public final void drawButton(Canvas c, ControlButton b, boolean pressed) {
        int kind = IndexHelper.decrement(b.shape);
        int icon = b.icon;
        switch (kind) {
            case 0: drawRoundButton(c, b, pressed, icon); break;
            case 1: drawRoundButton(c, b, pressed, icon); break;
            case 2: drawRoundRectButton(c, b, pressed); break;
            default: break;
        }
    }

    /** Draws a round button with its icon, its caption and the hint badges below or beside it. */
    public final void drawRoundButton(Canvas canvas, ControlButton b, boolean pressed, int icon) {
        // Maps the button code to a color group. The group picks the accent color, the face
        // gradient, the ring width and the extra decorations.
        int code = b.code;
        int group;
        switch (code) {
            case 0x100:
            case 0x200:
                group = 6;
                break;
            case M_JUMP:
            case 0x4000:
                group = 4;
                break;
            case M_ATTACK:
                group = 1;
                break;
            case M_CHAKRA:
            case M_JUTSU:
            case M_DASH:
                group = 3;
                break;
            case M_LT:
            case M_RT:
                group = 5;
                break;
            case M_OUGI:
            case M_AWAKENING:
                group = 2;
                break;
            default:
                group = 7;
                break;
        }
        // The accent color is the ring color and the glow color when pressed. Groups whose value
        // reaches the default case use a pale gray-white.
        int top = 0xFFFFB45A;
        int accent;
        switch (IndexHelper.decrement(group)) {
            case 0:
                accent = 0xFFFF8A1E;
                break;
            case 1:
                accent = 0xFFFFC93C;
                break;
            case 2:
                accent = 0xFF45B4FF;
                break;
            case 4:
                accent = 0xFFC9D3E0;
                break;
            case 5:
                accent = 0xFFFFB45A;
                break;
            default:
                accent = 0xFFE8ECF4;
                break;
        }
        // A pressed button shrinks to 93 % and draws more opaquely (alpha 250 instead of 205).
        // This gives visible feedback even at low opacity.
        float radius = b.radius * (pressed ? 0.93f : 1f);
        float cx = b.centerX;
        float cy = b.centerY;
        int alpha = pressed ? 250 : 205;
        fillPaint.setShader(null);
        // A drop shadow offset down by 7 % of the radius, at 2/5 of the face alpha.
        fillPaint.setColor(withAlpha(0xFF000000, alpha * 2 / 5));
        canvas.drawCircle(cx, radius * 0.07f + cy, radius * 1.02f, fillPaint);
        if (pressed) {
            float glow = radius * 1.6f;
            fillPaint.setShader(new RadialGradient(cx, cy, glow, new int[]{withAlpha(accent, 170), 0},
                    new float[]{0.6f, 1f}, Shader.TileMode.CLAMP));
            canvas.drawCircle(cx, cy, glow, fillPaint);
        }
        int bottom;
        // Group 1 gets an orange face and group 2 a red one. The others use a dark face that turns
        // to the accent color while pressed.
        if (group == 1) {
            if (pressed) top = 0xFFFFC27A;
            bottom = 0xFFD2440C;
        } else if (group == 2) {
            top = pressed ? 0xFFFF6A50 : 0xFFE5322D;
            bottom = 0xFF5A0A0A;
        } else {
            top = pressed ? accent : 0xFF2C3446;
            bottom = 0xFF0C0F16;
        }
        int faceAlpha;
        if (group != 1 && group != 2) {
            faceAlpha = Math.round(alpha * 0.82f);
        } else {
            faceAlpha = alpha;
        }
        // The gradient center is offset up and to the left of the button center, so the face looks
        // lit from above.
        fillPaint.setShader(new RadialGradient(cx - radius * 0.25f, cy - radius * 0.45f, radius * 1.7f,
                new int[]{withAlpha(top, faceAlpha), withAlpha(bottom, faceAlpha)}, null, Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, radius, fillPaint);
        fillPaint.setShader(null);
        glyphColor = bottom;
        // Group 1 also gets the faint spiral behind its icon. The path is unit-sized, so a stroke
        // width of 0.1 is scaled by the canvas to 0.1 × swirl px.
        if (group == 1) {
            iconStrokePaint.setColor(withAlpha(0xFFFFFFFF, alpha / 5));
            iconStrokePaint.setStrokeWidth(0.1f);
            canvas.save();
            canvas.translate(cx, cy);
            float swirl = radius * 0.92f;
            canvas.scale(swirl, swirl);
            canvas.drawPath(ringPath, iconStrokePaint);
            canvas.restore();
        }
        // Glossy highlight on the upper half.
        float halfWidth = radius * 0.8f;
        bounds.set(cx - halfWidth, cy - 0.92f * radius, cx + halfWidth, radius * 0.1f + cy);
        int shine = withAlpha(0xFFFFFFFF, alpha / 5);
        fillPaint.setShader(new LinearGradient(0f, cy - radius, 0f, cy, shine, 0, Shader.TileMode.CLAMP));
        canvas.drawOval(bounds, fillPaint);
        fillPaint.setShader(null);
        strokePaint.setShader(null);
        float thin = radius * 0.05f;
        strokePaint.setStrokeWidth(thin);
        strokePaint.setColor(withAlpha(0xFFFFFFFF, alpha * 3 / 4));
        canvas.drawCircle(cx, cy, 0.97f * radius, strokePaint);
        // Outer ring: thin for group 7, thicker for the others. Group 1 always uses the gold ring
        // whatever its accent.
        strokePaint.setStrokeWidth((group == 7 ? 0.04f : 0.07f) * radius);
        strokePaint.setColor(withAlpha(group == 1 ? 0xFFFFC93C : accent, alpha));
        canvas.drawCircle(cx, cy, 1.06f * radius, strokePaint);
        // Group 2 gets twelve short gold ticks every 30°, from 1.13 to 1.24 radii out.
        if (group == 2) {
            strokePaint.setStrokeWidth(thin);
            strokePaint.setColor(withAlpha(0xFFFFC93C, alpha));
            for (int n = 0; n < 12; n++) {
                double angle = Math.toRadians(n * 30);
                float cos = (float) Math.cos(angle);
                float sin = (float) Math.sin(angle);
                float ox = cos * radius;
                float oy = sin * radius;
                canvas.drawLine(ox * 1.13f + cx, 1.13f * oy + cy, ox * 1.24f + cx, oy * 1.24f + cy, strokePaint);
            }
        }
        // Icons are drawn in a unit coordinate space centered on the button and scaled to 0.55 of
        // the radius. Every length inside the switch is therefore a fraction of that size.
        float iconScale = 0.55f * radius;
        int white = withAlpha(0xFFFFFFFF, 245);
        iconFillPaint.setColor(white);
        iconStrokePaint.setColor(white);
        iconStrokePaint.setStrokeWidth(0.16f);
        canvas.save();
        canvas.translate(cx, cy);
        canvas.scale(iconScale, iconScale);
        // The icon index picks the drawing below. Any value not listed draws no icon.
        switch (IndexHelper.decrement(icon)) {
            case 0:
                bounds.set(-0.62f, -0.3f, 0.58f, 0.72f);
                canvas.drawRoundRect(bounds, 0.28f, 0.28f, iconFillPaint);
                for (int n = 0; n < 4; n++) {
                    float ox = n * 0.31f;
                    bounds.set(ox + -0.66f, -0.66f, ox + -0.3f, -0.1f);
                    canvas.drawRoundRect(bounds, 0.17f, 0.17f, iconFillPaint);
                }
                // Details drawn in glyphColor look like cuts through the white shape to the face
                // below.
                iconStrokePaint.setColor(withAlpha(glyphColor, 230));
                iconStrokePaint.setStrokeWidth(0.07f);
                for (int n = 1; n < 4; n++) {
                    float lx = n * 0.31f + -0.66f - 0.025f;
                    canvas.drawLine(lx, -0.55f, lx, -0.18f, iconStrokePaint);
                }
                canvas.drawLine(-0.5f, 0.18f, 0.2f, 0.1f, iconStrokePaint);
                canvas.drawLine(0.2f, 0.1f, 0.4f, 0.3f, iconStrokePaint);
                break;
            case 1:
                canvas.drawCircle(0.18f, -0.66f, 0.17f, iconFillPaint);
                shapePath.reset();
                shapePath.moveTo(0.1f, -0.44f);
                shapePath.lineTo(-0.06f, 0.08f);
                canvas.drawPath(shapePath, iconStrokePaint);
                shapePath.reset();
                shapePath.moveTo(0.06f, -0.32f);
                shapePath.lineTo(0.48f, -0.62f);
                shapePath.moveTo(0.06f, -0.32f);
                shapePath.lineTo(-0.34f, -0.58f);
                shapePath.moveTo(-0.06f, 0.08f);
                shapePath.lineTo(0.34f, 0.18f);
                shapePath.lineTo(0.26f, 0.52f);
                shapePath.moveTo(-0.06f, 0.08f);
                shapePath.lineTo(-0.36f, 0.34f);
                shapePath.lineTo(-0.2f, 0.6f);
                canvas.drawPath(shapePath, iconStrokePaint);
                iconStrokePaint.setStrokeWidth(0.09f);
                canvas.drawLine(-0.62f, 0.78f, -0.3f, 0.78f, iconStrokePaint);
                canvas.drawLine(-0.1f, 0.86f, 0.3f, 0.86f, iconStrokePaint);
                canvas.drawLine(0.46f, 0.76f, 0.7f, 0.76f, iconStrokePaint);
                break;
            case 2:
                bounds.set(-0.8f, -0.4f, 0.5f, 0.4f);
                canvas.drawRoundRect(bounds, 0.12f, 0.12f, iconFillPaint);
                bounds.set(0.22f, -0.42f, 0.82f, 0.42f);
                canvas.drawOval(bounds, iconFillPaint);
                iconStrokePaint.setColor(withAlpha(glyphColor, 230));
                iconStrokePaint.setStrokeWidth(0.07f);
                bounds.set(0.34f, -0.26f, 0.7f, 0.26f);
                canvas.drawOval(bounds, iconStrokePaint);
                canvas.drawCircle(0.52f, 0f, 0.05f, iconStrokePaint);
                canvas.drawLine(-0.62f, -0.16f, -0.1f, -0.16f, iconStrokePaint);
                canvas.drawLine(-0.46f, 0.16f, 0.06f, 0.16f, iconStrokePaint);
                break;
            case 3:
                shapePath.reset();
                for (int n = 0; n < 4; n++) {
                    int deg = n * 90;
                    double outer = Math.toRadians(deg - 45);
                    double inner = Math.toRadians(deg);
                    float ox = (float) (Math.cos(outer) * 0.95);
                    float oy = (float) (Math.sin(outer) * 0.95);
                    float ix = (float) (Math.cos(inner) * 0.3);
                    float iy = (float) (Math.sin(inner) * 0.3);
                    if (n == 0) {
                        shapePath.moveTo(ox, oy);
                    } else {
                        shapePath.lineTo(ox, oy);
                    }
                    shapePath.lineTo(ix, iy);
                }
                shapePath.close();
                canvas.drawPath(shapePath, iconFillPaint);
                // This changes iconFillPaint's color. Nothing later in this method fills with it
                // after the restore below.
                iconFillPaint.setColor(withAlpha(glyphColor, 255));
                canvas.drawCircle(0f, 0f, 0.13f, iconFillPaint);
                break;
            case 4: {
                iconStrokePaint.setStrokeWidth(0.13f);
                canvas.save();
                canvas.scale(0.85f, 0.85f);
                canvas.drawPath(ringPath, iconStrokePaint);
                canvas.restore();
                break;
            }
            case 5:
                shapePath.reset();
                shapePath.moveTo(0f, -0.82f);
                shapePath.lineTo(0.66f, -0.56f);
                shapePath.quadTo(0.66f, 0.4f, 0f, 0.84f);
                shapePath.quadTo(-0.66f, 0.4f, -0.66f, -0.56f);
                shapePath.close();
                canvas.drawPath(shapePath, iconFillPaint);
                iconStrokePaint.setColor(withAlpha(glyphColor, 230));
                iconStrokePaint.setStrokeWidth(0.08f);
                canvas.drawLine(0f, -0.58f, 0f, 0.58f, iconStrokePaint);
                canvas.drawLine(-0.4f, -0.2f, 0.4f, -0.2f, iconStrokePaint);
                break;
            case 6:
                iconFillPaint.setColor(withAlpha(white, 150));
                canvas.drawCircle(0.3f, -0.4f, 0.22f, iconFillPaint);
                bounds.set(-0.04f, -0.12f, 0.66f, 0.62f);
                canvas.drawRoundRect(bounds, 0.3f, 0.3f, iconFillPaint);
                iconFillPaint.setColor(white);
                canvas.drawCircle(-0.18f, -0.28f, 0.25f, iconFillPaint);
                bounds.set(-0.6f, 0.02f, 0.24f, 0.84f);
                canvas.drawRoundRect(bounds, 0.34f, 0.34f, iconFillPaint);
                break;
            case 7:
            case 8:
            case 9: {
                textPaint.setColor(white);
                // A text size of 1.45 in unit space. The baseline shift by −(ascent + descent)/2
                // centers the glyph vertically on the button.
                textPaint.setTextSize(1.45f);
                String glyph = icon == 8 ? "\u8853" : icon == 9 ? "\u5965" : "\u899a";
                float descent = textPaint.descent();
                canvas.drawText(glyph, 0f, -(textPaint.ascent() + descent) / 2f, textPaint);
                break;
            }
            case 10:
                canvas.drawCircle(0.42f, -0.52f, 0.15f, iconFillPaint);
                shapePath.reset();
                shapePath.moveTo(0.32f, -0.36f);
                shapePath.lineTo(0.02f, 0.02f);
                shapePath.moveTo(0.24f, -0.26f);
                shapePath.lineTo(0.62f, -0.12f);
                shapePath.moveTo(0.02f, 0.02f);
                shapePath.lineTo(0.38f, 0.3f);
                shapePath.moveTo(0.02f, 0.02f);
                shapePath.lineTo(-0.26f, 0.38f);
                canvas.drawPath(shapePath, iconStrokePaint);
                iconStrokePaint.setStrokeWidth(0.1f);
                canvas.drawLine(-0.95f, -0.3f, -0.3f, -0.3f, iconStrokePaint);
                canvas.drawLine(-0.85f, -0.02f, -0.22f, -0.02f, iconStrokePaint);
                canvas.drawLine(-0.95f, 0.26f, -0.42f, 0.26f, iconStrokePaint);
                break;
            case 11:
                iconStrokePaint.setStrokeWidth(0.15f);
                canvas.drawLine(-0.55f, -0.4f, 0.55f, -0.4f, iconStrokePaint);
                canvas.drawLine(-0.55f, 0f, 0.55f, 0f, iconStrokePaint);
                canvas.drawLine(-0.55f, 0.4f, 0.55f, 0.4f, iconStrokePaint);
                break;
            case 12:
                bounds.set(-0.48f, -0.62f, -0.14f, 0.62f);
                canvas.drawRoundRect(bounds, 0.08f, 0.08f, iconFillPaint);
                bounds.set(0.14f, -0.62f, 0.48f, 0.62f);
                canvas.drawRoundRect(bounds, 0.08f, 0.08f, iconFillPaint);
                break;
            case 13:
            case 14:
                iconStrokePaint.setStrokeWidth(0.13f);
                shapePath.reset();
                shapePath.moveTo(-0.85f, 0f);
                shapePath.quadTo(0f, -0.8f, 0.85f, 0f);
                shapePath.quadTo(0f, 0.8f, -0.85f, 0f);
                canvas.drawPath(shapePath, iconStrokePaint);
                canvas.drawCircle(0f, 0f, 0.22f, iconFillPaint);
                if (icon == 15) {
                    canvas.drawLine(-0.75f, 0.7f, 0.75f, -0.7f, iconStrokePaint);
                }
                break;
            case 15:
                iconStrokePaint.setStrokeWidth(0.13f);
                canvas.drawLine(-0.8f, 0f, 0.8f, 0f, iconStrokePaint);
                canvas.drawLine(-0.8f, 0f, -0.45f, -0.35f, iconStrokePaint);
                canvas.drawLine(-0.8f, 0f, -0.45f, 0.35f, iconStrokePaint);
                canvas.drawLine(0.8f, 0f, 0.45f, -0.35f, iconStrokePaint);
                canvas.drawLine(0.8f, 0f, 0.45f, 0.35f, iconStrokePaint);
                break;
            case 16:
                for (int n = 0; n < 8; n++) {
                    canvas.save();
                    canvas.rotate(n * 45f);
                    bounds.set(-0.16f, -0.86f, 0.16f, -0.5f);
                    canvas.drawRoundRect(bounds, 0.05f, 0.05f, iconFillPaint);
                    canvas.restore();
                }
                iconStrokePaint.setStrokeWidth(0.22f);
                canvas.drawCircle(0f, 0f, 0.45f, iconStrokePaint);
                break;
            default:
                break;
        }
        canvas.restore();
        // Fixed caption for each known code. Buttons without one, such as the D-pad arrows, skip
        // the caption and badges.
        String caption;
        switch (code) {
            case 0x10:
                caption = "START";
                break;
            case 0x20:
                caption = "SELECT";
                break;
            case 0x100:
            case 0x200:
                caption = "SUPPORT";
                break;
            case M_JUMP:
                caption = "JUMP";
                break;
            case M_ATTACK:
                caption = "ATTACK";
                break;
            case 0x4000:
                caption = "TOOL";
                break;
            case M_CHAKRA:
                caption = "CHAKRA";
                break;
            case M_LT:
                caption = "SUBSTITUTION";
                break;
            case M_RT:
                caption = "GUARD";
                break;
            case M_JUTSU:
                caption = "JUTSU";
                break;
            case M_OUGI:
                caption = "OUGI";
                break;
            case M_DASH:
                caption = "DASH";
                break;
            case M_AWAKENING:
                caption = "AWAKENING";
                break;
            default:
                caption = "";
                break;
        }
        if (!caption.isEmpty()) {
            // The caption scales with the button but never gets smaller than 1.6 % of the view
            // height, so it stays readable on small buttons.
            textPaint.setTextSize(Math.max(height * 0.016f, radius * 0.24f));
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            float h = height;
            textPaint.setShadowLayer(0.006f * h, 0f, h * 0.002f, 0xCC000000);
            textPaint.setColor(0xF2FFFFFF);
            // The baseline sits just under the button: 1.14 radii below the center plus the
            // ascent, so the tops of the letters clear the ring.
            float baseline = 1.14f * radius + b.centerY - textPaint.ascent();
            float halfText = textPaint.measureText(caption) / 2f;
            float margin = height * 0.012f;
            // The x position is clamped so the whole caption stays at least the margin inside the
            // view when a button sits near an edge.
            canvas.drawText(caption, Math.max(halfText + margin, Math.min(width - halfText - margin, b.centerX)),
                    baseline, textPaint);
            textPaint.clearShadowLayer();
            // Buttons with a label show it as a badge at the upper right. Shortcuts, which have no
            // label, show the keys their sequence presses as a row under the caption.
            if (!b.label.isEmpty()) {
                float badgeX = b.centerX;
                float offset = 0.74f * radius;
                float badgeY = b.centerY - offset;
                float badgeSize = Math.max(height * 0.019f, radius * 0.29f);
                drawBadge(canvas, b.label, badgeX + offset, badgeY, badgeSize);
            } else {
                String[] combo;
                switch (code) {
                    case M_JUTSU:
                        combo = new String[]{"Y", "B"};
                        break;
                    case M_OUGI:
                        combo = new String[]{"Y", "Y", "B"};
                        break;
                    case M_DASH:
                        combo = new String[]{"Y", "A"};
                        break;
                    case M_AWAKENING:
                        combo = new String[]{"R\u2192"};
                        break;
                    default:
                        combo = new String[0];
                        break;
                }
                if (combo.length > 0) {
                    float badgeSize = Math.max(height * 0.013f, radius * 0.2f);
                    float step = badgeSize * 2.3f;
                    // The row is centered on the button. For example, with three badges of size 10
                    // the step is 23, so they sit at centerX − 23, centerX and centerX + 23.
                    float badgeX = b.centerX - (combo.length - 1) * step / 2f;
                    float badgeY = 1.25f * badgeSize + (textPaint.descent() + baseline);
                    for (String key : combo) {
                        drawBadge(canvas, key, badgeX, badgeY, badgeSize);
                        badgeX += step;
                    }
                }
            }
        }
    }

    /** Draws a gamepad key hint ("A", "B", "X", "Y" or other text) as a colored pill. */
    public final void drawBadge(Canvas canvas, String key, float x, float y, float size) {
        // Throws on an empty key. Callers pass only non-empty labels and combo entries.
        char first = key.charAt(0);
        int textColor = 0xFFFFFFFF;
        int fill;
        switch (first) {
            case 'A':
                fill = 0xFF5CB82E;
                break;
            case 'B':
                fill = 0xFFE0372E;
                break;
            case 'X':
                fill = 0xFF2F7DE1;
                break;
            case 'Y':
                fill = 0xFFF2C21B;
                textColor = 0xFF2A2000;
                break;
            default:
                fill = 0xFF2A303C;
                break;
        }
        float halfWidth;
        if (key.length() > 1) {
            halfWidth = (key.length() * 0.45f + 0.55f) * size;
        } else {
            halfWidth = size;
        }
        fillPaint.setShader(null);
        fillPaint.setColor(0x99000000);
        float left = x - halfWidth;
        float top = y - size;
        float drop = 0.12f * size;
        float right = halfWidth + x;
        float bottom = y + size;
        // A dark copy shifted down by 12 % of the size is drawn first as a shadow, then the
        // colored pill over it.
        bounds.set(left, top + drop, right, drop + bottom);
        canvas.drawRoundRect(bounds, size, size, fillPaint);
        fillPaint.setColor(fill);
        bounds.set(left, top, right, bottom);
        canvas.drawRoundRect(bounds, size, size, fillPaint);
        strokePaint.setShader(null);
        strokePaint.setStrokeWidth(0.14f * size);
        strokePaint.setColor(0xE6FFFFFF);
        canvas.drawRoundRect(bounds, size, size, strokePaint);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextSize(size * (key.length() > 1 ? 1.05f : 1.35f));
        textPaint.setColor(textColor);
        float descent = textPaint.descent();
        canvas.drawText(key, x, y - (textPaint.ascent() + descent) / 2f, textPaint);
    }

    /**
     * When the stick is in use, its base sits at the touch anchor and the knob at the finger. When
     * idle, the base and knob move together from the last anchor back to stickCenterX/Y as fade
     * goes from 1 to 0.
     */
    public final void drawStick(Canvas canvas) {
        boolean active = leftTouch.pointerId != -1;
        float baseX;
        float baseY;
        float knobX;
        float knobY;
        if (active) {
            baseX = leftTouch.anchorX;
            baseY = leftTouch.anchorY;
            knobX = leftTouch.curX;
            knobY = leftTouch.curY;
        } else {
            float t = leftTouch.fade;
            baseX = stickCenterX + (leftTouch.anchorX - stickCenterX) * t;
            baseY = stickCenterY + (leftTouch.anchorY - stickCenterY) * t;
            knobX = baseX;
            knobY = baseY;
        }
        float radius = stickRadius;
        int alpha = active ? 230 : 120;

        fillPaint.setShader(null);
        fillPaint.setColor(withAlpha(0xFF0C0F16, active ? 90 : 45));
        canvas.drawCircle(baseX, baseY, radius, fillPaint);
        strokePaint.setShader(null);
        strokePaint.setStrokeWidth(radius * 0.025f);
        strokePaint.setColor(withAlpha(0xFFFFFFFF, alpha));
        canvas.drawCircle(baseX, baseY, radius, strokePaint);

        iconFillPaint.setColor(withAlpha(0xFFFFFFFF, alpha * 3 / 4));
        // Four small direction arrows at 0.7 to 0.8 radii, made by rotating one triangle around
        // the base center in steps of 90°.
        for (int i = 0; i < 4; i++) {
            canvas.save();
            canvas.rotate(i * 90f, baseX, baseY);
            shapePath.reset();
            shapePath.moveTo(baseX + radius * 0.80f, baseY);
            shapePath.lineTo(baseX + radius * 0.70f, baseY - radius * 0.07f);
            shapePath.lineTo(baseX + radius * 0.70f, baseY + radius * 0.07f);
            shapePath.close();
            canvas.drawPath(shapePath, iconFillPaint);
            canvas.restore();
        }

        float knobRadius = radius * 0.32f;
        fillPaint.setColor(0xFFFFFFFF);
        fillPaint.setShader(new RadialGradient(knobX - knobRadius * 0.3f, knobY - knobRadius * 0.3f,
                knobRadius * 1.4f, new int[]{withAlpha(0xFFFFFFFF, alpha), withAlpha(0xFFE6E6E6, alpha)},
                null, Shader.TileMode.CLAMP));
        canvas.drawCircle(knobX, knobY, knobRadius, fillPaint);
        fillPaint.setShader(null);
        strokePaint.setShader(null);
        strokePaint.setStrokeWidth(knobRadius * 0.18f);
        strokePaint.setColor(withAlpha(0xFFFF8A1E, alpha));
        canvas.drawCircle(knobX, knobY, knobRadius * 0.82f, strokePaint);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // In editing mode, touches only change the layout and never reach the pad state.
        if (editing) return handleEditTouch(event);
        int action = event.getActionMasked();
        int index = event.getActionIndex();

        TouchState left = leftTouch;
        TouchState right = rightTouch;

        // A fresh gesture clears every role and both sticks, so nothing carries over if the
        // previous gesture ended without an up event.
        if (action == MotionEvent.ACTION_DOWN) {
            pointerRoles.clear();
            resetTouch(left);
            resetTouch(right);
        }

        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            int pid = event.getPointerId(index);
            float x = event.getX(index);
            float y = event.getY(index);
            // Buttons take priority. The stick claims a pointer only if it falls inside the stick
            // area, within 1.8 stick radii of the stick center, and while the stick is free. Any
            // other pointer has no role and is ignored.
            if (findButtonAt(x, y) != null) {
                pointerRoles.put(pid, ROLE_BUTTON);
            } else if (x >= zoneLeft * width && x <= zoneRight * width
                    && y >= zoneTop * height && y <= zoneBottom * height
                    && left.pointerId == -1
                    && Math.hypot(x - stickCenterX, y - stickCenterY) < stickRadius * 1.8f) {
                pointerRoles.put(pid, ROLE_MOVE);
                left.pointerId = pid;
                // The anchor is the fixed stick center, not the touch point. So a touch away from
                // the center at once deflects the stick toward the finger.
                left.anchorX = stickCenterX;
                left.anchorY = stickCenterY;
                left.curX = x;
                left.curY = y;
                left.dx = 0f;
                left.dy = 0f;
                left.fade = 1f;
            } else {
                pointerRoles.delete(pid);
            }
        }

        boolean cancel = action == MotionEvent.ACTION_CANCEL;
        // The lifting pointer is still in this event, so it is skipped by index. That way its
        // button or stick is released in this same event.
        int upIndex = (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP)
                ? index : -1;
        int mask = 0;
        boolean moved = false;
        boolean aimed = false;

        // The mask is rebuilt from scratch from every remaining pointer, so a finger that slides
        // from one button to another releases the first and presses the second.
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (cancel || i == upIndex) continue;
            int pid = event.getPointerId(i);
            float x = event.getX(i);
            float y = event.getY(i);
            switch (pointerRoles.get(pid, ROLE_NONE)) {
                case ROLE_BUTTON: {
                    ControlButton btn = findButtonAt(x, y);
                    if (btn != null) mask |= btn.code;
                    break;
                }
                case ROLE_MOVE:
                    if (pid == left.pointerId) {
                        updateStick(left, x, y, stickRadius);
                        moved = true;
                    }
                    break;
                case ROLE_AIM:
                    if (pid == right.pointerId) {
                        updateStick(right, x, y, dragRadius);
                        aimed = true;
                    }
                    break;
                default:
                    break;
            }
        }

        if (upIndex >= 0) pointerRoles.delete(event.getPointerId(upIndex));
        if (cancel) pointerRoles.clear();
        // A stick whose pointer was lifted, cancelled or absent returns to zero output.
        if (!moved) resetTouch(left);
        if (!aimed) resetTouch(right);

        // Haptic feedback fires only when some bit is newly set compared with the previous mask,
        // not while buttons are simply held.
        if (((~pressedMask) & mask) != 0) performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

        // A newly pressed shortcut button starts its scripted sequence unless one is already running.
        int newShortcuts = (~pressedMask) & mask & (M_JUTSU | M_OUGI | M_DASH | M_AWAKENING);
        if (newShortcuts != 0 && sequenceMask == 0) {
            // If several shortcuts are pressed in the same event, only the lowest bit starts a
            // sequence: jutsu, then ougi, then dash, then awakening. Presses during a running
            // sequence are ignored.
            int combo = Integer.lowestOneBit(newShortcuts);
            sequenceMask = combo;
            // Each array alternates a mask and how long in ms to hold it. For example, jutsu holds
            // chakra for 100 ms, nothing for 60, attack for 110 and nothing for 40: 310 ms in all.
            playSequence(combo == M_JUTSU ? new int[]{M_CHAKRA, 100, 0, 60, M_ATTACK, 110, 0, 40}
                    : combo == M_OUGI ? new int[]{M_CHAKRA, 100, 0, 60, M_CHAKRA, 100, 0, 60, M_ATTACK, 110, 0, 40}
                    : combo == M_DASH ? new int[]{M_CHAKRA, 100, 0, 50, M_JUMP, 130, 0, 40}
                    : combo == M_AWAKENING ? new int[]{0x2000000, 600, 0, 60}
                    : new int[0], 0);
        }

        // Saved only after the new-press checks above, which compare against the previous mask.
        pressedMask = mask;
        sendState();
        invalidate();
        return true;
    }

    /**
     * Clamps the knob to maxRadius from the anchor and turns the distance into a normalized output
     * with a dead zone and a ramp. The output's direction follows the finger and its length equals
     * the ramp value.
     */
    public final void updateStick(TouchState t, float x, float y, float maxRadius) {
        float tx = x - t.anchorX;
        float ty = y - t.anchorY;
        float d = (float) Math.hypot(tx, ty);
        if (d > maxRadius) { float s = maxRadius / d; tx *= s; ty *= s; }
        t.curX = t.anchorX + tx;
        t.curY = t.anchorY + ty;
        // For example, on the left stick with the finger at 0.34 of the radius: out = (0.34 −
        // 0.08) / (0.60 − 0.08) = 0.5. Then mag = 0.5 / 0.34, so dx and dy have length 0.34 × mag
        // = 0.5. Anything from 0.60 of the radius outward gives full output.
        float norm = Math.min(1f, d / maxRadius);
        float cap = (t == leftTouch) ? 0.60f : 1f;
        // Dead zone, then a linear ramp that reaches full output at `cap` of the travel.
        float out;
        if (norm < 0.08f) out = 0f; else out = Math.min(1f, (norm - 0.08f) / (cap - 0.08f));
        // The guard on d avoids 0/0 at the exact center, where the output is zero anyway.
        float mag = d > 0 ? out / Math.max(norm, 1e-6f) : 0f;
        t.dx = tx / maxRadius * mag;
        t.dy = ty / maxRadius * mag;
    }

    /** Reports the current selection (name, scale, hidden state) to the callback. */
    public final void announceSelection() {
        if (analogSelected) {
            callback.onStatus("Analog stick", stickScale, false, false);
        } else {
            ControlButton sel = selected;
            if (sel != null) {
                String name;
                switch (sel.code) {
                    case 0x10:
                        name = "Pause (Start)";
                        break;
                    case 0x20:
                        name = "Menu (Back)";
                        break;
                    case 0x100:
                        name = "Support (LB)";
                        break;
                    case 0x200:
                        name = "Support (RB)";
                        break;
                    case M_JUMP:
                        name = "Jump (A)";
                        break;
                    case M_ATTACK:
                        name = "Attack (B)";
                        break;
                    case 0x4000:
                        name = "Tools (X)";
                        break;
                    case M_CHAKRA:
                        name = "Chakra (Y)";
                        break;
                    case M_LT:
                        name = "Substitution (LT)";
                        break;
                    case M_RT:
                        name = "Guard (RT)";
                        break;
                    case M_JUTSU:
                        name = "Jutsu shortcut";
                        break;
                    case M_OUGI:
                        name = "Ultimate jutsu shortcut";
                        break;
                    case M_DASH:
                        name = "Dash shortcut";
                        break;
                    case M_AWAKENING:
                        name = "Awakening (right stick sideways)";
                        break;
                    default:
                        // Only the four D-pad codes fall through to here, so they all share one
                        // name.
                        name = "Items (D-pad)";
                        break;
                }
                callback.onStatus(name, sel.scale, sel.disabled, true);
            } else {
                callback.onStatus(null, allScale, false, false);
            }
        }
    }

    /** Returns the four D-pad buttons, which are moved, scaled and hidden together. */
    public final ControlButton[] getGroupButtons() {
        ControlButton[] group = new ControlButton[4];
        int count = 0;
        for (ControlButton b : buttons) {
            if ((b.code & 0xF) != 0) {
                group[count] = b;
                count++;
            }
        }
        return group;
    }

    /**
     * Red selection ring, used both for the stick and for buttons.
     */
    public final void drawStickRing(Canvas canvas, float x, float y, float r) {
        strokePaint.setShader(null);
        strokePaint.setColor(0xFFE0583A);
        strokePaint.setStrokeWidth(height * 0.006f);
        canvas.drawCircle(x, y, r, strokePaint);
    }

    /**
     * Stores the current pixel center as fractions of the view. It must not run before layout,
     * while width and height are still zero.
     */
    public final void normalizePosition(ControlButton b) {
        b.savedX = b.centerX / width;
        b.savedY = b.centerY / height;
    }

    /** Runs a scripted sequence of masks: { mask1, duration1, mask2, duration2, ... }. */
    public final void playSequence(int[] seq, int i) {
        // An empty array ends at once, which clears sequenceMask on the same call.
        if (i >= seq.length) {
            scriptMask = 0;
            sequenceMask = 0;
            sendState();
            invalidate();
            return;
        }
        scriptMask = seq[i];
        sendState();
        invalidate();
        handler.postDelayed(() -> playSequence(seq, i + 2), seq[i + 1]);
    }

    /**
     * On down, the grab goes first to a zone corner within 0.07 of the height, then to the button
     * nearest relative to its size (hidden ones included), then to the stick. Moves of that
     * pointer drag what was grabbed, and up or cancel saves the result.
     */
    private boolean handleEditTouch(MotionEvent event) {
        int action = event.getActionMasked();
        int index = event.getActionIndex();

        if (action == MotionEvent.ACTION_DOWN) {
            float x = event.getX(index);
            float y = event.getY(index);
            activePointer = event.getPointerId(index);
            dragging = false;
            int drag = -1;
            float xLeft = zoneLeft * width, xRight = zoneRight * width, yTop = zoneTop * height, yBottom = zoneBottom * height;
            float rr = height * 0.07f;
            // The corner order gives the activeCorner values: 0 top-left, 1 top-right, 2
            // bottom-left, 3 bottom-right.
            float[] cx = {xLeft, xRight, xLeft, xRight}, cy = {yTop, yTop, yBottom, yBottom};
            for (int k = 0; k < 4; k++) if (Math.hypot(x - cx[k], y - cy[k]) < rr) { drag = k; break; }
            activeCorner = drag;
            if (drag >= 0) { dragging = true; }
            else {
                ControlButton hit = null;
                float bestScore = Float.MAX_VALUE;
                for (ControlButton b : buttons) {
                    float score = (float) Math.hypot(x - b.centerX, y - b.centerY) / b.radius;
                    if (score < 1.25f && score < bestScore) {
                        bestScore = score;
                        hit = b;
                    }
                }
                if (hit != null) {
                    selected = hit;
                    analogSelected = false;
                    // Storing the offset between the center and the finger keeps the control from
                    // jumping so its center sits under the finger.
                    dragOffsetX = hit.centerX - x;
                    dragOffsetY = hit.centerY - y;
                    dragging = true;
                } else if (Math.hypot(x - stickCenterX, y - stickCenterY) < stickRadius) {
                    selected = null;
                    analogSelected = true;
                    dragOffsetX = stickCenterX - x;
                    dragOffsetY = stickCenterY - y;
                    dragging = true;
                } else {
                    // A tap on empty space clears the selection, so setSelectedScale then acts on
                    // allScale.
                    selected = null;
                    analogSelected = false;
                }
                announceSelection();
                performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            }
        } else if (action == MotionEvent.ACTION_MOVE && dragging) {
            // Only the pointer that started the drag moves anything. If it is no longer in the
            // event, the move is ignored.
            int idx = event.findPointerIndex(activePointer);
            if (idx >= 0) {
                float x = event.getX(idx), y = event.getY(idx);
                if (activeCorner >= 0) {
                    float nx = Math.max(0, Math.min(1, x / width)), ny = Math.max(0, Math.min(1, y / height));
                    // The left and right edges take corners 0/2 and 1/3, the top and bottom edges
                    // take 0/1 and 2/3. Each stays at least 0.12 from the opposite edge. For
                    // example, dragging the top-left corner right to 0.45 while zoneRight is 0.5
                    // stops zoneLeft at 0.38.
                    if (activeCorner == 0 || activeCorner == 2) zoneLeft = Math.min(nx, zoneRight - 0.12f); else zoneRight = Math.max(nx, zoneLeft + 0.12f);
                    if (activeCorner == 0 || activeCorner == 1) zoneTop = Math.min(ny, zoneBottom - 0.12f); else zoneBottom = Math.max(ny, zoneTop + 0.12f);
                } else if (analogSelected) {
                    // The stick center is clamped so the whole base circle stays on screen, then
                    // stored as a fraction for savePrefs.
                    stickCenterX = Math.max(stickRadius, Math.min(width - stickRadius, x + dragOffsetX));
                    stickCenterY = Math.max(stickRadius, Math.min(height - stickRadius, y + dragOffsetY));
                    stickPosX = stickCenterX / width;
                    stickPosY = stickCenterY / height;
                } else if (selected != null) {
                    float nx = Math.max(selected.radius, Math.min(width - selected.radius, x + dragOffsetX));
                    float ny = Math.max(selected.radius, Math.min(height - selected.radius, y + dragOffsetY));
                    // A D-pad drag shifts all four arrows by the same pixel delta, computed from
                    // the clamped center of the dragged one, so their arrangement is kept.
                    float ddx = nx - selected.centerX, ddy = ny - selected.centerY;
                    ControlButton dragged = selected;
                    if ((dragged.code & 0xF) != 0) {
                        for (ControlButton b : getGroupButtons()) { b.centerX += ddx; b.centerY += ddy; normalizePosition(b); }
                    } else { dragged.centerX = nx; dragged.centerY = ny; normalizePosition(dragged); }
                }
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
                || (action == MotionEvent.ACTION_POINTER_UP && event.getPointerId(index) == activePointer)) {
            // Saved only at the end of a drag, not on every move.
            if (dragging) savePrefs();
            dragging = false;
            activeCorner = -1;
            activePointer = -1;
        }
        invalidate();
        return true;
    }

    /**
     * Draws a rounded-square button: a shadow shifted down, a vertical gradient face that turns
     * orange when pressed, an outline as thick as the shadow offset, and an arrow.
     */
    private void drawRoundRectButton(Canvas c, ControlButton b, boolean pressed) {
        // The corner radius is 35 % of the half-size, so the square looks softened but not round.
        float r = b.radius * 0.35f;
        int base = pressed ? 245 : 190;
        float drop = b.radius * 0.08f;
        bounds.set(b.centerX - b.radius, b.centerY - b.radius + drop,
                b.centerX + b.radius, b.centerY + b.radius + drop);
        fillPaint.setShader(null);
        fillPaint.setColor(withAlpha(0xFF000000, base / 3));
        c.drawRoundRect(bounds, r, r, fillPaint);

        bounds.set(b.centerX - b.radius, b.centerY - b.radius, b.centerX + b.radius, b.centerY + b.radius);
        fillPaint.setShader(new LinearGradient(bounds.left, bounds.top, bounds.left, bounds.bottom,
                withAlpha(pressed ? 0xFFFFB45A : 0xFF2C3446, base * 4 / 5),
                withAlpha(pressed ? 0xFFD2440C : 0xFF0C0F16, base * 4 / 5), Shader.TileMode.CLAMP));
        c.drawRoundRect(bounds, r, r, fillPaint);
        fillPaint.setShader(null);

        strokePaint.setShader(null);
        strokePaint.setStrokeWidth(drop);
        strokePaint.setColor(withAlpha(0xFFFFFFFF, base * 2 / 3));
        c.drawRoundRect(bounds, r, r, strokePaint);

        // Direction arrow, built around the origin and rotated into place.
        shapePath.reset();
        // The arrow points along +x around the origin. Translating to the center and rotating by
        // b.angle points it in the button's direction: in the default table, −90 turns it up and
        // 180 turns it left.
        shapePath.moveTo(b.radius * 0.45f, 0f);
        shapePath.lineTo(-b.radius * 0.28f, -b.radius * 0.42f);
        shapePath.lineTo(-b.radius * 0.28f, b.radius * 0.42f);
        shapePath.close();
        c.save();
        c.translate(b.centerX, b.centerY);
        c.rotate(b.angle);
        iconFillPaint.setColor(withAlpha(0xFFFFFFFF, 240));
        c.drawPath(shapePath, iconFillPaint);
        c.restore();
    }

}
