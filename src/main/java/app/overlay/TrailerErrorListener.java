/*
 * Logs a trailer MediaPlayer error's what/extra codes and releases the owner's player; returning
 * true marks it handled, so no completion callback follows.
 */
package app.overlay;

import android.media.MediaPlayer;
import android.util.Log;

public final class TrailerErrorListener implements MediaPlayer.OnErrorListener {
  public final TrailerVideoView owner;

  public TrailerErrorListener(TrailerVideoView owner) {
    this.owner = owner;
  }

  @Override
  public boolean onError(MediaPlayer player, int what, int extra) {
    Log.w("naruto", "trailer: error " + what + "/" + extra);
    owner.releasePlayer();
    return true;
  }
}
