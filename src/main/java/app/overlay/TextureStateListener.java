/*
 * Ties a trailer view's playback to its TextureView surface. When the texture becomes available it
 * wraps it in a Surface and starts the trailer unless owner.active is set. When destroyed it
 * releases the player and then the surface. On resize it reapplies the video transform.
 */
package app.overlay;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

public final class TextureStateListener implements TextureView.SurfaceTextureListener {
  public final TrailerVideoView owner;

  public TextureStateListener(TrailerVideoView owner) {
    this.owner = owner;
  }

  @Override
  public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) {
    owner.surface = new Surface(st);
    if (!owner.active) owner.startTrailer();
  }

  @Override
  public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
    // The player is released before the surface, so it is never left holding a released surface.
    owner.releasePlayer();
    if (owner.surface != null) {
      owner.surface.release();
      owner.surface = null;
    }
    // Returning true lets the TextureView release the SurfaceTexture itself.
    return true;
  }

  @Override
  public void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int h) {
    owner.applyVideoTransform();
  }

  @Override
  public void onSurfaceTextureUpdated(SurfaceTexture st) {}
}
