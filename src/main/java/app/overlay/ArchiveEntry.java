package app.overlay;

/** One entry in an STFS package's file table. */
public final class ArchiveEntry {
    public String name;
    public boolean isFolder, isContiguous;
    /**
     * startBlock, size and parentIndex are raw values taken from the file table.
     */
    public int startBlock, size, parentIndex;
}
