package app.overlay;

/** A pair of strings. */
public final class KeyValuePair { public String key, value; }
