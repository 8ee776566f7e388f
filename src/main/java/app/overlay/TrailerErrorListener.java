package app.overlay;

import android.media.MediaPlayer;
import android.util.Log;

public final class TrailerErrorListener implements MediaPlayer.OnErrorListener {
  public final TrailerView2 owner;

  public TrailerErrorListener(TrailerView2 owner) {
    this.owner = owner;
  }

  @Override
  public boolean onError(MediaPlayer player, int i, int extra) {
    TrailerView2 trailerView = this.owner;
    Log.w("naruto", "trailer: error " + i + "/" + extra);
    trailerView.releasePlayer();
    // Returning true marks the error handled, so no completion callback follows.
    return true;
  }
}
