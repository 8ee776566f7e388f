package app.overlay;

/** Listener type that TrailerView2.setListener takes; it has no members. */
public interface TrailerListener {}
