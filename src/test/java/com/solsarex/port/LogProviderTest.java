/*
 * Checks the read-only log provider under its authority: only fixed file names in the app's
 * external files folder are served, each with name and size columns, a MIME type and a stream.
 * Other names, even ones present on disk, give an empty cursor and FileNotFoundException. An
 * update package is served only from the updates subfolder, and delete removes nothing.
 */
package com.solsarex.port;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogProviderTest {
    /**
     * Base URI; a file name is appended as the only path segment.
     */
    static final String BASE = "content://com.solsarex.storm3.logs/";

    @Test
    public void servesKnownLogsAndTheStagedUpdateReadOnly() throws Exception {
        Robolectric.setupContentProvider(LogProvider.class, "com.solsarex.storm3.logs");
        File files = Host.app().getExternalFilesDir(null);
        Files.write(new File(files, "naruto.log").toPath(), "hello".getBytes());
        Files.write(new File(files, "secret.txt").toPath(), "no".getBytes());
        Files.write(new File(files, "update.apk").toPath(), "not staged".getBytes());
        ContentResolver resolver = Host.app().getContentResolver();

        try (Cursor cursor = resolver.query(Uri.parse(BASE + "naruto.log"), null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("naruto.log", cursor.getString(0));
            // Column 1 is the size in bytes: "hello" is 5.
            assertEquals(5, cursor.getLong(1));
        }
        assertEquals("text/plain", resolver.getType(Uri.parse(BASE + "naruto.log")));
        try (InputStream in = resolver.openInputStream(Uri.parse(BASE + "naruto.log"))) {
            assertEquals("hello", new String(in.readAllBytes()));
        }
        // secret.txt and a top-level update.apk exist on disk yet are refused, and xenia.log is
        // absent; each needs both an empty cursor and a failed open.
        for (String name : new String[] {"secret.txt", "xenia.log", "update.apk"}) {
            try (Cursor cursor = resolver.query(Uri.parse(BASE + name), null, null, null, null)) {
                assertEquals(name, 0, cursor.getCount());
            }
            try {
                resolver.openInputStream(Uri.parse(BASE + name)).close();
                fail(name);
            } catch (FileNotFoundException expected) {
            }
        }

        new File(files, "updates").mkdirs();
        // Once update.apk sits under updates, the same URI serves it with the package-archive
        // type.
        Files.write(new File(files, "updates/update.apk").toPath(), "apk".getBytes());
        assertEquals("application/vnd.android.package-archive", resolver.getType(Uri.parse(BASE + "update.apk")));
        try (InputStream in = resolver.openInputStream(Uri.parse(BASE + "update.apk"))) {
            assertEquals("apk", new String(in.readAllBytes()));
        }
        // Delete reports 0 rows and the file stays.
        assertEquals(0, resolver.delete(Uri.parse(BASE + "naruto.log"), null, null));
        assertTrue(new File(files, "naruto.log").exists());
    }
}
