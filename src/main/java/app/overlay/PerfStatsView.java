/*
 * Draws a draggable performance overlay from the float array passed to setValues. The collapsed
 * form is a pill showing only the frame-rate text. The expanded card adds a title with the
 * resolution label and three ring gauges for CPU, GPU and RAM. setValues also samples device
 * memory and this process's resident size, and a null array hides the view. Touches either drag
 * the overlay, saving its position to preferences, or tap to collapse and expand it. The collapsed
 * flag is stored too and applied through the layout params.
 */
package app.overlay;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.solsarex.port.LauncherActivity;
import com.solsarex.port.NarutoActivity;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public final class PerfStatsView extends View {
    public final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint ringTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint ringArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint buttonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF bounds = new RectF();
    public final ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
    public final ActivityManager activityManager;
    public final SharedPreferences preferences;
    public final float density;
    public final float touchSlop;
    public final String resolutionLabel;
    /**
     * The array layout read by onDraw is: [0] FPS, [1] CPU percent, [2] CPU MHz, [3] GPU percent,
     * [4] GPU MHz, then an optional [5] multiplier and [6] frame rate. A negative FPS or percent
     * means unknown. A null array means nothing is drawn.
     */
    public float[] stats;
    /**
     * -1 marks "no sample yet", which drawGauge shows as "--".
     */
    public float ramPercent = -1f;
    public float ramMb = -1f;
    public boolean collapsed;
    public boolean touching;
    public boolean moved;
    /**
     * The raw press point feeds the slop test. The offsets hold the finger's distance from the
     * view's top-left corner, so the view follows the finger without jumping.
     */
    public float downX;
    public float downY;
    public float offsetX;
    public float offsetY;

    public PerfStatsView(NarutoActivity activity, SharedPreferences preferences) {
        super(activity);
        this.preferences = preferences;
        activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        density = activity.getResources().getDisplayMetrics().density;
        touchSlop = 8f * density;
        collapsed = preferences.getBoolean("stats_collapsed", false);
        // The stored value is clamped to 0..7 before it indexes the label table; a stored 9 reads
        // entry 7.
        int resolution = Math.max(0, Math.min(7, preferences.getInt("menu_resolution_v5", 1)));
        resolutionLabel = LauncherActivity.resolutionNames[resolution];
        backgroundPaint.setColor(0x99000000);
        ringTrackPaint.setStyle(Paint.Style.STROKE);
        ringTrackPaint.setColor(0x40FFFFFF);
        ringArcPaint.setStyle(Paint.Style.STROKE);
        ringArcPaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
        textPaint.setShadowLayer(2f, 1f, 1f, 0xFF000000);
        buttonPaint.setColor(0x40FFFFFF);
    }

    /**
     * Zero or negative means no reading. For example, 1850 becomes "CPU 1.85 GHz" and 640 becomes
     * "GPU 640 MHz".
     */
    public static String formatFrequency(String label, float megahertz) {
        if (megahertz <= 0f) return label + " -- MHz";
        return megahertz >= 1000f
                ? String.format("%s %.2f GHz", label, megahertz / 1000f)
                : String.format("%s %.0f MHz", label, megahertz);
    }

    /**
     * Persists the flag, then resizes through the layout params: 74x30 dp collapsed and 230x100 dp
     * expanded. At density 2 the pill is 148x60 px. When the view has no layout params yet, only
     * the flag and the redraw take effect. The code-3 BackgroundActionRunnable is queued on the
     * view's message queue.
     */
    private void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
        preferences.edit().putBoolean("stats_collapsed", collapsed).apply();
        ViewGroup.LayoutParams layout = getLayoutParams();
        if (layout != null) {
            layout.width = Math.round((collapsed ? 74f : 230f) * density);
            layout.height = Math.round((collapsed ? 30f : 100f) * density);
            setLayoutParams(layout);
        }
        post(new BackgroundActionRunnable(3, this));
        invalidate();
    }

    /**
     * Clamps the view to the parent's bounds. It is skipped while the parent width is 0: with a
     * zero-size parent, the max/min clamp would pin the view at the origin.
     */
    public final void keepInsideParent() {
        if (!(getParent() instanceof ViewGroup)) return;
        ViewGroup parent = (ViewGroup) getParent();
        if (parent.getWidth() == 0) return;
        setX(Math.max(0f, Math.min(getX(), parent.getWidth() - getWidth())));
        setY(Math.max(0f, Math.min(getY(), parent.getHeight() - getHeight())));
        parent.requestTransparentRegion(this);
    }

    /**
     * Draws the track ring first. A clockwise arc then starts at 12 o'clock, and both its sweep
     * and its hue follow the percent: 0 is green (hue 120), 50 is yellow sweeping 180 degrees, and
     * 100 is red. The sweep is capped at a full circle. A negative percent skips the arc and
     * prints "--". The caption sits 13 dp below the ring.
     */
    public final void drawGauge(Canvas canvas, float centerX, float centerY, float radius, float percent, String caption) {
        ringTrackPaint.setStrokeWidth(5f * density);
        ringArcPaint.setStrokeWidth(5f * density);
        bounds.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        canvas.drawOval(bounds, ringTrackPaint);
        if (percent >= 0f) {
            float fraction = Math.max(0f, Math.min(1f, percent / 100f));
            ringArcPaint.setColor(Color.HSVToColor(new float[]{120f * (1f - fraction), 0.85f, 1f}));
            canvas.drawArc(bounds, -90f, 360f * Math.min(percent, 100f) / 100f, false, ringArcPaint);
        }
        textPaint.setTextSize(12f * density);
        String text = percent >= 0f ? String.format("%.0f%%", percent) : "--";
        // Subtracting half of ascent plus descent centres the glyphs vertically on centerY.
        float baseline = centerY - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(text, centerX, baseline, textPaint);
        textPaint.setTextSize(9.5f * density);
        canvas.drawText(caption, centerX, centerY + radius + 13f * density, textPaint);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        if (stats == null) return;
        float width = getWidth();
        float height = getHeight();
        String fps = stats[0] >= 0f ? String.format("%.0f FPS", stats[0]) : "-- FPS";
        float multiplier = stats.length > 5 ? stats[5] : 0f;
        float frameRate = stats.length > 6 ? stats[6] : 0f;
        // With a multiplier above 1, the shown rate is stats[6] when it is positive, otherwise FPS
        // times the multiplier. For example, 30 FPS at 2x prints "60 FPS 2x". A negative
        // multiplier appends an error note. Five-entry arrays skip both cases.
        if (multiplier > 1f && (frameRate > 0f || stats[0] >= 0f)) {
            float shown = frameRate > 0f ? frameRate : stats[0] * multiplier;
            fps = String.format("%.0f FPS %.0fx", shown, multiplier);
        } else if (multiplier < 0f) {
            fps += " \u00B7 FG error";
        }

        bounds.set(0, 0, width, height);
        // The collapsed form draws only the rate text inside a fully rounded pill and returns
        // before the gauges.
        if (collapsed) {
            canvas.drawRoundRect(bounds, height / 2f, height / 2f, backgroundPaint);
            textPaint.setTextSize(13f * density);
            float baseline = height / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
            canvas.drawText(fps, width / 2f, baseline, textPaint);
            return;
        }

        canvas.drawRoundRect(bounds, 12f * density, 12f * density, backgroundPaint);
        textPaint.setTextSize(13f * density);
        canvas.drawText(fps + " \u00B7 " + resolutionLabel, width / 2f, 17f * density, textPaint);
        // This circle is the collapse button. onTouchEvent treats the top-right 34x30 dp area as
        // its hit zone.
        float buttonCenterX = width - 16f * density;
        float buttonCenterY = 14f * density;
        canvas.drawCircle(buttonCenterX, buttonCenterY, 9f * density, buttonPaint);
        textPaint.setTextSize(14f * density);
        float buttonBaseline = buttonCenterY - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText("\u2013", buttonCenterX, buttonBaseline, textPaint);

        // The gauge centres sit 50 dp down (26 + 20 radius + 4) and at 18%, 50% and 82% of the
        // width.
        float radius = 20f * density;
        float gaugeY = 26f * density + radius + 4f * density;
        drawGauge(canvas, width * 0.18f, gaugeY, radius, stats[1], formatFrequency("CPU", stats[2]));
        drawGauge(canvas, width * 0.50f, gaugeY, radius, stats[3], formatFrequency("GPU", stats[4]));
        // The caption and the ring measure different things: the caption is this process's
        // resident size, the ring the device-wide used share. For example, 1536 MB prints "RAM 1.5
        // GB".
        String ramLabel = ramMb >= 1024f ? String.format("RAM %.1f GB", ramMb / 1024f)
                : ramMb >= 0f ? String.format("RAM %.0f MB", ramMb)
                : "RAM --";
        drawGauge(canvas, width * 0.82f, gaugeY, radius, ramPercent, ramLabel);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                moved = false;
                downX = event.getRawX();
                downY = event.getRawY();
                offsetX = event.getRawX() - getX();
                offsetY = event.getRawY() - getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (touching) {
                    // The view moves only after the finger leaves an 8 dp band around the press
                    // point on either axis. Anything less counts as a tap on release.
                    if (Math.abs(event.getRawX() - downX) > touchSlop
                            || Math.abs(event.getRawY() - downY) > touchSlop) moved = true;
                    if (moved) {
                        setX(event.getRawX() - offsetX);
                        setY(event.getRawY() - offsetY);
                        keepInsideParent();
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            // A cancel ends a drag and saves the position just like an up. It never toggles
            // collapse, which requires a real up.
            case MotionEvent.ACTION_CANCEL:
                if (touching) {
                    touching = false;
                    if (moved) {
                        preferences.edit()
                                .putFloat("stats_x", getX())
                                .putFloat("stats_y", getY())
                                .apply();
                    } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        // In collapsed form any tap expands the view. When expanded, only a tap in
                        // the top-right corner collapses it.
                        if (collapsed) setCollapsed(false);
                        else if (event.getX() > getWidth() - 34f * density
                                && event.getY() < 30f * density) setCollapsed(true);
                    }
                }
                return true;
            default:
                return true;
        }
    }

    /**
     * Stores the array as given, without copying. Memory is sampled on every non-null call:
     * ramPercent is (total - available) / total, so 2 GB free of 8 GB gives 75. ramMb takes the
     * second field of /proc/self/statm times 4096 bytes, so 51200 gives 200 MB. Any read or parse
     * failure sets ramMb to -1. A null array hides the view and leaves both RAM values untouched.
     */
    public void setValues(float[] values) {
        stats = values;
        if (values != null) {
            if (activityManager != null) {
                activityManager.getMemoryInfo(memoryInfo);
                if (memoryInfo.totalMem > 0) {
                    // ramPercent keeps its previous value when totalMem is not positive or no
                    // activity manager was obtained.
                    ramPercent = 100f * (memoryInfo.totalMem - memoryInfo.availMem) / memoryInfo.totalMem;
                }
            }
            try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/statm"))) {
                ramMb = Long.parseLong(reader.readLine().trim().split("\\s+")[1]) * 4096f / (1024f * 1024f);
            } catch (IOException | RuntimeException ignored) {
                ramMb = -1f;
            }
        }
        setVisibility(values != null ? View.VISIBLE : View.GONE);
        invalidate();
    }
}
