/*
 * Gives other apps read-only access to a fixed set of log files, and to a staged update APK, from
 * the app's external files directory. resolveFile turns a URI's last path segment into one of
 * those files or throws; query, openFile and getType are built on that lookup. Insert, delete and
 * update change nothing.
 */
package com.solsarex.port;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the app's known log files and the staged update APK, looked up by
 * name in the app's external files directory.
 */
public class LogProvider extends ContentProvider {

    public static final String[] LOG_FILE_NAMES = {
            "naruto.log", "xenia.log", "plume_stderr.log",
            "shadowzero.txt", "gpu_caps.txt", "gpu_info.txt",
    };

    /**
     * Only the names in LOG_FILE_NAMES and "update.apk" can resolve, and the file must exist.
     * Anything else, including a null last segment, matches nothing and throws.
     */
    public final File resolveFile(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        // Serve the staged update APK too.
        if ("update.apk".equals(name)) {
            // The update APK is looked up in the "updates" subdirectory. If it is absent, the name
            // is not in the list either, so the method throws.
            File update = new File(new File(getContext().getExternalFilesDir(null), "updates"), name);
            if (update.isFile()) {
                return update;
            }
        }
        for (String known : LOG_FILE_NAMES) {
            if (!known.equals(name)) {
                continue;
            }
            File f = new File(getContext().getExternalFilesDir(null), known);
            if (f.isFile()) {
                return f;
            }
        }
        throw new FileNotFoundException(uri.toString());
    }

    @Override
    public final boolean onCreate() {
        return true;
    }

    @Override
    public final Cursor query(Uri uri, String[] projection, String selection,
                              String[] selectionArgs, String sortOrder) {
        // Returns a name and size row for a file that exists. A missing file gives an empty cursor
        // instead of an exception.
        MatrixCursor cursor = new MatrixCursor(new String[] {"_display_name", "_size"});
        try {
            File f = resolveFile(uri);
            cursor.addRow(new Object[] {f.getName(), f.length()});
        } catch (FileNotFoundException ignored) {}
        return cursor;
    }

    @Override
    public final ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The requested mode is ignored; the descriptor is opened read-only.
        return ParcelFileDescriptor.open(resolveFile(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public final String getType(Uri uri) {
        String name = uri.getLastPathSegment();
        // Names ending in ".apk" report the package-archive type. Every other name, even one that
        // will not resolve, reports text/plain.
        if (name != null && name.endsWith(".apk")) {
            return "application/vnd.android.package-archive";
        }
        return "text/plain";
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        // Writes are not supported: insert returns null, and delete and update report zero rows.
        return null;
    }

    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
