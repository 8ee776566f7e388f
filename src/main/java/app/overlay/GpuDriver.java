package app.overlay;

/** An installed GPU driver, as its folder's meta.json describes it. */
public final class GpuDriver {
    public final String folderName, name, description, driverVersion;
    /** The library file that meta.json names, inside the driver's folder. */
    public final String libraryPath;

    public GpuDriver(String folderName, String name, String description, String driverVersion, String libraryName) {
        this.folderName = folderName; this.name = name; this.description = description;
        // libraryPath holds the name passed in unchanged; no folder is joined to it here.
        this.driverVersion = driverVersion; this.libraryPath = libraryName;
    }

    /**
     * The bare name, never with the version, unlike displayName.
     */
    public String title() {
        return name;
    }

    /** The title with the driver version, when meta.json gives one. */
    public String displayName() {
        return driverVersion.isEmpty() ? name : name + " (" + driverVersion + ")";
    }
}
