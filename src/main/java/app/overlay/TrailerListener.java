package app.overlay;

/** Listener type that TrailerVideoView.setListener takes; it has no members. */
public interface TrailerListener {}
