/*
 * Starts playback once the trailer player is prepared, unless the owner's active flag is already
 * set by then.
 */
package app.overlay;

import android.media.MediaPlayer;

public final class TrailerPreparedListener implements MediaPlayer.OnPreparedListener {
  public final TrailerVideoView owner;

  public TrailerPreparedListener(TrailerVideoView owner) {
    this.owner = owner;
  }

  @Override
  public void onPrepared(MediaPlayer player) {
    if (!owner.active) {
      player.start();
    }
  }
}
