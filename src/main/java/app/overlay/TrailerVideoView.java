package app.overlay;

import android.content.res.AssetFileDescriptor;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;

import com.solsarex.port.LauncherActivity;
import com.solsarex.storm3.R;

/** Storm 3 menu-background video: a muted, looping trailer clipped to the view's outline.
 *  With {@code useTextureView=false} no video is played and only the overlay on top is shown. */
public final class TrailerVideoView extends FrameLayout {

    /**
     * Created only when the constructor is asked for video; every method that touches it checks
     * for null first, so the no-video view keeps just the overlay.
     */
    public final TextureView textureView;     // null when useTextureView == false
    /**
     * Opened afresh from resources on every startTrailer call.
     */
    public final int         trailerRes    = R.raw.trailer_storm3;
    public final float       density;

    public MediaPlayer mediaPlayer;
    public Surface     surface;
    public int         videoWidth;
    public int         videoHeight;
    /**
     * Checked only when a surface becomes available: clearing it stops new playback from starting
     * but not a player already running.
     */
    public boolean     active = true;

    public TrailerVideoView(LauncherActivity c, boolean useTextureView) {
        super(c);
        density = c.getResources().getDisplayMetrics().density;
        textureView = useTextureView ? new TextureView(c) : null;

        if (textureView != null) {
            // Not opaque, so whatever is behind shows through where the video draws nothing.
            textureView.setOpaque(false);
            // Added before the overlay, so the overlay draws on top of the video.
            addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }

        // Overlay drawn on top of the video.
        addView(new TrailerView(this, c), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Clip the whole view, video included, to its outline.
        setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View view, Outline outline) {
                // The corner radius is 24 dp converted to pixels, so at density 3 the corners are
                // rounded by 72 px.
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), 24 * density);
            }
        });
        // Without this the outline only shapes shadows; clipping is what keeps the video inside
        // the rounded corners.
        setClipToOutline(true);

        // With no texture view there is no surface, so no listener and no player are ever set up.
        if (textureView == null) return;

        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            // w and h are not used; the crop waits for the video size callback instead.
            @Override public void onSurfaceTextureAvailable(SurfaceTexture texture, int w, int h) {
                // When the view is marked inactive no Surface is created and no playback starts
                // for this texture.
                if (!active) return;
                // Each new texture gets its own Surface, released again in
                // onSurfaceTextureDestroyed.
                surface = new Surface(texture);
                startTrailer();
            }
            @Override public void onSurfaceTextureSizeChanged(SurfaceTexture t, int w, int h) {
                // Re-fits the crop to the new view size. Nothing happens until the video size is
                // known.
                applyVideoTransform();
            }
            // Returning true tells the TextureView that the texture may be freed; the player must
            // already be detached by then.
            @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture t) {
                // Release synchronously (must finish before the surface is reclaimed).
                releasePlayer();
                if (surface != null) { surface.release(); surface = null; }
                return true;
            }
            @Override public void onSurfaceTextureUpdated(SurfaceTexture t) {}
        });
    }

    public void setListener(TrailerListener l) {
        // Intentionally a no-op.
    }

    /** Scales the video so it fills the view (center crop). */
    public final void applyVideoTransform() {
        if (textureView == null) return;
        int vw = textureView.getWidth(), vh = textureView.getHeight();
        // Skipped until the view is laid out and the player has reported a size; this also avoids
        // dividing by zero.
        if (vw == 0 || vh == 0 || videoWidth == 0 || videoHeight == 0) return;
        // The larger of the two ratios fills the view and crops the other axis. A 1920x1080 video
        // in a 1000x1000 view gives s = 0.926, sx = 1.78 and sy = 1.0, so the width overflows and
        // is cut off evenly.
        float s = Math.max(vw / (float) videoWidth, vh / (float) videoHeight);
        float sx = (videoWidth  * s) / vw;
        float sy = (videoHeight * s) / vh;
        Matrix m = new Matrix();
        // TextureView first stretches the video to fill the view, so these factors correct that
        // stretch back to the video's own aspect, pivoting on the center.
        m.setScale(sx, sy, vw / 2f, vh / 2f);
        textureView.setTransform(m);
    }

    public final void startTrailer() {
        // Any earlier player is freed first so that a restart never leaves two players on the same
        // surface.
        releasePlayer();
        try {
            MediaPlayer mp = new MediaPlayer();
            // The player is stored at once so that an error or the catch below can release it.
            mediaPlayer = mp;
            // The descriptor is closed right after setDataSource returns, which MediaPlayer
            // allows.
            try (AssetFileDescriptor afd = getResources().openRawResourceFd(trailerRes)) {
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            }
            mp.setSurface(surface);
            mp.setLooping(true);
            mp.setVolume(0f, 0f);
            mp.setOnVideoSizeChangedListener((player, w, h) -> {
                videoWidth = w; videoHeight = h;
                applyVideoTransform();
            });
            // Playback only starts once async preparation has finished; calling start before that
            // is not allowed.
            mp.setOnPreparedListener(player -> player.start());
            mp.setOnErrorListener((player, what, extra) -> {
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // a completion listener.
                releasePlayer();
                return true;
            });
            // Prepares without blocking the UI thread; start happens in the prepared listener.
            mp.prepareAsync();
        } catch (Exception e) {
            // A missing resource or a bad player state is only logged; the view still shows its
            // overlay.
            Log.w("naruto", "trailer: " + e.getMessage());
            releasePlayer();
        }
    }

    /** Pauses playback but keeps the player, so that startTrailer is not needed to go on. */
    public final void pause() {
        if (mediaPlayer != null) {
            // pause throws in states such as idle or preparing; ignoring it makes an early pause
            // do nothing.
            try { mediaPlayer.pause(); } catch (IllegalStateException ignored) {}
        }
    }

    public final void releasePlayer() {
        if (mediaPlayer != null) {
            // stop throws when the player was never prepared or is already in an error state;
            // release must run anyway.
            try { mediaPlayer.stop(); } catch (IllegalStateException ignored) {}
            mediaPlayer.release();
            // Cleared so that later calls see no player and return at once.
            mediaPlayer = null;
        }
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Keeps the center crop correct after the view is resized.
        applyVideoTransform();
    }

    /** Pack alpha/RGB into ARGB int; alpha is clamped to [0..1]. */
    public static int withAlpha(int color, float alpha) {
        // Out-of-range alpha is clamped: 1.5 becomes 255 and -0.2 becomes 0. Values are truncated,
        // so 0.5 gives 127.
        int a = (int) (Math.max(0f, Math.min(1f, alpha)) * 255);
        // The color's own alpha byte is dropped and replaced by the new one.
        return (color & 0x00FFFFFF) | (a << 24);
    }
}
