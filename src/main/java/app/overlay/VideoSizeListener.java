/*
 * Stores the trailer's reported video size on the owner, then reapplies its transform so it
 * reflects the new dimensions.
 */
package app.overlay;

import android.media.MediaPlayer;

public final class VideoSizeListener implements MediaPlayer.OnVideoSizeChangedListener {
  public final TrailerVideoView owner;

  public VideoSizeListener(TrailerVideoView owner) {
    this.owner = owner;
  }

  @Override
  public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
    owner.videoWidth = width;
    owner.videoHeight = height;
    owner.applyVideoTransform();
  }
}
