package app.overlay;

/** Steps a non-zero int index down by one; zero is rejected. */
public abstract class IndexHelper {
    public static int decrement(int i) {
        // throw null raises a NullPointerException, so zero is never decremented.
        if (i == 0) {
            throw null;
        }
        return i - 1;
    }
}
