package app.overlay;

/** A name paired with a byte array. */
public final class NamedBytes {
    /**
     * Both fields are set only once, in the constructor.
     */
    public final String name; public final byte[] data;
    public NamedBytes(String name, byte[] data) { this.name = name; this.data = data; }
}
