package app.overlay;

/** Callback receiving an int value. */
public interface ValueCallback { void onValue(int value); }
