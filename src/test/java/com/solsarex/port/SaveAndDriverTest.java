/*
 * Tests save import, the bundled full-progress save and GPU driver management, both through the
 * launcher and through SaveFiles directly. The inputs are built in memory: plain save bytes, zips
 * from zip(), a console save package laid out byte by byte by stfs() with entry() and be32(), and
 * driver zips from driverZip(). Setup reuses LauncherTest.prepare, so the first-run steps count as
 * done unless a test removes the key. Tests that set Build.SOC_MANUFACTURER by reflection rely on
 * tearDown to restore the value captured when the instance was made.
 */
package com.solsarex.port;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import app.overlay.ArchiveEntry;
import app.overlay.KeyValuePair;
import app.overlay.SaveFiles;
import app.overlay.StfsPackage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SaveAndDriverTest {
    SharedPreferences prefs;
    File files;
    /**
     * Captured at construction, before any test overrides it.
     */
    final String soc = Build.SOC_MANUFACTURER;

    @Before
    public void setUp() {
        prefs = LauncherTest.prepare();
        files = Host.app().getExternalFilesDir(null);
    }

    @After
    public void tearDown() {
        // Writes the captured SoC value back, so a test's override does not carry over.
        ReflectionHelpers.setStaticField(Build.class, "SOC_MANUFACTURER", soc);
    }

    File saveFile() {
        // The installed save file in the folder SaveFiles chooses; tests compare its bytes after
        // each import.
        return new File(SaveFiles.getSaveFolder(Host.app()), "STORM3FB.S");
    }

    File write(String name, byte[] data) throws IOException {
        File file = new File(files, name);
        Files.write(file.toPath(), data);
        return file;
    }

    /**
     * names[i] pairs with contents[i]; try-with-resources finishes the zip before its bytes are
     * taken.
     */
    static byte[] zip(String[] names, byte[]... contents) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < names.length; i++) {
                zip.putNextEntry(new ZipEntry(names[i]));
                zip.write(contents[i]);
            }
        }
        return bytes.toByteArray();
    }

    static byte[] filled(int size, char c) {
        byte[] data = new byte[size];
        Arrays.fill(data, (byte) c);
        return data;
    }

    /**
     * An Xbox 360 "CON " package as StfsPackage reads it: file table in block 0, a folder "sub",
     * STORM3FB.S of 5000 bytes chained from block 1 to block 3 through the level-0 hash table, and
     * sub/x.bin of 100 bytes in consecutive blocks from block 2.
     */
    static byte[] stfs(long titleId) {
        // 0x7000 bytes: header up to 0x1000, the hash table page at 0x1000, then blocks 0 to 3 at
        // 0x3000, 0x4000, 0x5000 and 0x6000.
        byte[] d = new byte[0x7000];
        System.arraycopy("CON ".getBytes(StandardCharsets.ISO_8859_1), 0, d, 0, 4);
        be32(d, 832, 0x1000); // data starts at 0x1000: hash table, then block n at 0x1000 + (n + 2) * 0x1000
        be32(d, 864, titleId);
        d[892] = 1; // one file-table block, starting at block 0
        byte[] name = "Test Save".getBytes(StandardCharsets.UTF_16BE);
        // Display name in UTF-16BE; the importer stores it in a separate name file, which is read
        // back as UTF-16LE.
        System.arraycopy(name, 0, d, 1041, name.length);
        // Entry 0 is the folder (flag 0x80) at the root (parent 0xFFFF), entry 1 is the save at
        // block 1, and entry 2 is x.bin (flag 0x40) whose parent 0 means entry 0, so it lands in
        // sub.
        entry(d, 0, "sub", 0x80, 0, 0xFFFF, 0);
        entry(d, 1, "STORM3FB.S", 0, 1, 0xFFFF, 5000);
        entry(d, 2, "x.bin", 0x40, 2, 0, 100);
        // Hash entries are 0x18 bytes apart, so block 1's entry starts at 0x1018 and its
        // next-block field is 0x14 further in.
        be32(d, 0x1000 + 0x18 + 0x14, 3); // block 1 is followed by block 3
        // Block 1 holds the save's first 4096 bytes, block 2 the 100 bytes of x.bin, and block 3
        // the remaining 904 (5000 - 4096); the rest of block 3 stays zero.
        System.arraycopy(filled(4096, 'A'), 0, d, 0x4000, 4096);
        System.arraycopy(filled(100, 'C'), 0, d, 0x5000, 100);
        System.arraycopy(filled(904, 'B'), 0, d, 0x6000, 904);
        return d;
    }

    static void entry(byte[] d, int index, String name, int flags, int block, int parent, int size) {
        // Entries are 0x40 bytes each in block 0 at 0x3000. The name length shares byte 0x28 with
        // the flags, which use the top bits, and only the low byte of the start block is written,
        // enough for blocks below 256.
        int off = 0x3000 + index * 0x40;
        System.arraycopy(name.getBytes(StandardCharsets.ISO_8859_1), 0, d, off, name.length());
        d[off + 0x28] = (byte) (name.length() | flags);
        d[off + 0x2F] = (byte) block;
        d[off + 0x32] = (byte) (parent >> 8);
        d[off + 0x33] = (byte) parent;
        be32(d, off + 0x34, size);
    }

    static void be32(byte[] d, int off, long value) {
        // Highest byte first, so 0x1000 becomes 00 00 10 00.
        for (int i = 0; i < 4; i++) d[off + i] = (byte) (value >> (24 - 8 * i));
    }

    @Test
    public void importExplainsPicksBacksUpAndInstallsASave() throws Exception {
        saveFile().getParentFile().mkdirs();
        // An existing 3000-byte save, which must end up in the backup rather than be lost.
        Files.write(saveFile().toPath(), filled(3000, 'o'));
        LauncherActivity activity = LauncherTest.launcher();
        Host.find(LauncherTest.root(activity), "Import").performClick();
        assertEquals("Import save", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        Host.find(Host.dialog().getWindow().getDecorView(), "Choose file").performClick();
        Host.settle(50);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        // Request code 3 marks the save picker.
        assertEquals(3, pick.requestCode);

        File picked = write("picked.sav", filled(2500, 'n'));
        shadowOf(activity).receiveResult(pick.intent, LauncherActivity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Host.settle(500);
        // 2500 bytes are reported as 2 KB.
        assertEquals("Save imported: save file (2 KB).", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertArrayEquals(filled(2500, 'n'), Files.readAllBytes(saveFile().toPath()));
        File[] backups = new File(files, "save-backups").listFiles();
        assertEquals(1, backups.length);
        // Exactly one backup folder is made, holding the old save under a lower-case folder named
        // after the file.
        assertArrayEquals(filled(3000, 'o'), Files.readAllBytes(new File(backups[0], "storm3fb.s/STORM3FB.S").toPath()));
        assertTrue(activity.saveInfoText.getText().toString().startsWith("Current save: 2 KB · "));
    }

    @Test
    public void importReadsPackagesAndZips() throws Exception {
        // This title id is the one the mismatch warning below names as expected, so the value is
        // empty and no warning is given.
        KeyValuePair result = SaveFiles.importSave(Host.app(), Uri.fromFile(write("pkg", stfs(0x4E4D085CL))));
        assertEquals("Xbox 360 package \"Test Save\", 2 files", result.key);
        assertEquals("", result.value);
        // The save is read by following the hash chain from block 1 to block 3, skipping block 2:
        // 4096 'A' bytes then 904 'B' bytes.
        byte[] expected = new byte[5000];
        System.arraycopy(filled(4096, 'A'), 0, expected, 0, 4096);
        System.arraycopy(filled(904, 'B'), 0, expected, 4096, 904);
        assertArrayEquals(expected, Files.readAllBytes(saveFile().toPath()));
        assertArrayEquals(filled(100, 'C'), Files.readAllBytes(new File(saveFile().getParentFile(), "sub/x.bin").toPath()));
        File nameFile = new File(saveFile().getParentFile().getParentFile(), "storm3fb.s.name");
        assertEquals("Test Save", new String(Files.readAllBytes(nameFile.toPath()), StandardCharsets.UTF_16LE));
        // Parsing the same bytes directly lists STORM3FB.S second, with its size and first block
        // from the table.
        ArchiveEntry listed = new StfsPackage(stfs(0x4E4D085CL)).entries.get(1);
        assertEquals(5000, listed.size);
        assertEquals(1, listed.startBlock);

        // The package is found inside a zip, under a folder and next to another entry; a different
        // title still imports but returns the warning.
        result = SaveFiles.importSave(Host.app(), Uri.fromFile(write("pkg.zip", zip(new String[] {"Headers/x.header", "Xbox/pkg"},
                new byte[] {1}, stfs(0x12345678L)))));
        assertEquals("Xbox 360 package \"Test Save\", 2 files", result.key);
        assertEquals("Warning: this package belongs to title 12345678, not Storm 3 Full Burst (4E4D085C).", result.value);

        // A zip without a package is searched for the save by name in any case and folder;
        // installing it removes the sub folder left by the package import.
        result = SaveFiles.importSave(Host.app(), Uri.fromFile(write("plain.zip", zip(new String[] {"a/other.bin", "saves/storm3fb.s"},
                filled(10, 'x'), filled(4000, 'p')))));
        assertEquals("from the .zip (storm3fb.s)", result.key);
        assertArrayEquals(filled(4000, 'p'), Files.readAllBytes(saveFile().toPath()));
        assertFalse(new File(saveFile().getParentFile(), "sub").exists());

        // A zip with neither fails with IOException and leaves the previous save in place.
        try {
            SaveFiles.importSave(Host.app(), Uri.fromFile(write("none.zip", zip(new String[] {"readme.txt"}, filled(10, 'r')))));
            fail();
        } catch (IOException e) {
            assertEquals("the .zip contains neither STORM3FB.S nor an Xbox 360 save package", e.getMessage());
        }
        assertArrayEquals(filled(4000, 'p'), Files.readAllBytes(saveFile().toPath()));
    }

    @Test
    public void fullSaveTurnsOnOnceAtFirstResumeAndOffRestoresTheOriginal() throws Exception {
        // Without the done flag, the first start installs the bundled save over the user's file,
        // marks it with save100.active and records that it ran.
        prefs.edit().remove("save100_default_done").commit();
        saveFile().getParentFile().mkdirs();
        Files.write(saveFile().toPath(), "mine".getBytes());
        ActivityController<LauncherActivity> controller = LauncherTest.start(new Intent());
        byte[] bundled = SaveFiles.readAllBytes(Host.app().getAssets().open("save100/STORM3FB.S"));
        assertArrayEquals(bundled, Files.readAllBytes(saveFile().toPath()));
        assertTrue(new File(files, "save100.active").isFile());
        assertTrue(prefs.getBoolean("save100_default_done", false));

        LauncherActivity activity = controller.get();
        // Turning the toggle off brings back the earlier save and deletes the marker.
        Host.touch(LauncherTest.toggleNamed(activity, "Save 100%"), 5, 5);
        Host.settle(500);
        assertEquals("mine", new String(Files.readAllBytes(saveFile().toPath())));
        assertFalse(new File(files, "save100.active").exists());
        assertEquals("100% save disabled. Your previous save was restored.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        controller.pause().resume(); // done once: the save stays the user's
        assertEquals("mine", new String(Files.readAllBytes(saveFile().toPath())));
    }

    static byte[] driverZip(String name, String version) throws IOException {
        // meta.json with name, description, version and library name, plus a four-byte ELF header
        // stub at the named library path.
        return zip(new String[] {"meta.json", "lib/libvulkan_freedreno.so"},
                ("{\"name\":\"" + name + "\",\"description\":\"Mesa\",\"driverVersion\":\"" + version
                        + "\",\"libraryName\":\"libvulkan_freedreno.so\"}").getBytes(), new byte[] {0x7F, 'E', 'L', 'F'});
    }

    @Test
    public void driverIsImportedPickedAndRemoved() throws Exception {
        // Set before start, since the launcher reads it while starting; tearDown restores it.
        ReflectionHelpers.setStaticField(Build.class, "SOC_MANUFACTURER", "QTI");
        File zip = write("turnip.zip", driverZip("Turnip", "24.1"));
        // The importDriver extra imports the zip at start: the id joins name and version with a
        // dash, the label puts the version in parentheses, and the ini points at its folder with a
        // trailing slash.
        LauncherActivity activity = LauncherTest.start(new Intent().putExtra("importDriver", zip.getAbsolutePath())).get();
        assertEquals("Turnip-24.1", prefs.getString("gpu_driver", null));
        assertEquals("Turnip (24.1)", activity.gpuDriverText.getText().toString());
        List<String> ini = Files.readAllLines(new File(files, "naruto.ini").toPath());
        assertTrue(ini.contains("env.NARUTO_GPU_DRIVER_LIBRARY = libvulkan_freedreno.so"));
        assertTrue(ini.contains("env.NARUTO_GPU_DRIVER_DIR = " + new File(SaveFiles.getDriversDir(activity), "Turnip-24.1").getAbsolutePath() + "/"));

        Host.find(LauncherTest.root(activity), "Change").performClick();
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Menu order is system, each installed driver, import, remove; item 0 picks the system
        // driver and stores an empty id.
        assertEquals(Arrays.asList("System (phone default)", "Turnip (24.1)", "+ Import driver (AdrenoTools .zip)", "Remove a driver"),
                Arrays.asList(menu.getItems()).stream().map(CharSequence::toString).collect(java.util.stream.Collectors.toList()));
        menu.clickOnItem(0);
        assertEquals("", prefs.getString("gpu_driver", null));
        assertEquals("System (phone default)", activity.gpuDriverText.getText().toString());

        Host.find(LauncherTest.root(activity), "Change").performClick();
        // Item 2 is import while one driver is installed, and it opens a picker with request code
        // 2.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2, pick.requestCode);
        // With an empty version the id is just the name, the message adds the description after a
        // blank line, and the new driver becomes selected.
        File other = write("other.zip", driverZip("Other", ""));
        shadowOf(activity).receiveResult(pick.intent, LauncherActivity.RESULT_OK, new Intent().setData(Uri.fromFile(other)));
        Host.settle(500);
        assertEquals("Driver installed: Other\n\nMesa", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("Other", prefs.getString("gpu_driver", null));

        Host.find(LauncherTest.root(activity), "Change").performClick();
        // Two drivers are installed now, so remove has moved to item 4.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        ShadowAlertDialog remove = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Other", remove.getItems()[0].toString());
        // Removing the selected driver deletes its folder and resets the selection to the system
        // driver.
        remove.clickOnItem(0);
        assertFalse(new File(SaveFiles.getDriversDir(activity), "Other").exists());
        assertEquals("", prefs.getString("gpu_driver", null));

        // meta.json names a library that the zip does not contain, so installation fails with a
        // message and the selection stays empty.
        File bad = write("bad.zip", zip(new String[] {"meta.json"}, "{\"libraryName\":\"missing.so\"}".getBytes()));
        activity.onActivityResult(2, LauncherActivity.RESULT_OK, new Intent().setData(Uri.fromFile(bad)));
        Host.settle(500);
        assertEquals("Could not install the driver: the .zip is not an AdrenoTools driver (meta.json or the .so is missing)",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("", prefs.getString("gpu_driver", null));
    }

    @Test
    public void selectDriverExtraAndTestingMarkerChangeTheSelection() throws Exception {
        ReflectionHelpers.setStaticField(Build.class, "SOC_MANUFACTURER", "Qualcomm");
        // Installed straight through SaveFiles, then chosen by the selectDriver extra at start,
        // which also rewrites the ini.
        SaveFiles.installDriver(Host.app(), new java.io.ByteArrayInputStream(driverZip("Turnip", "24.1")));
        LauncherActivity activity = LauncherTest.start(new Intent().putExtra("selectDriver", "Turnip-24.1")).get();
        assertEquals("Turnip-24.1", prefs.getString("gpu_driver", null));
        assertTrue(Files.readAllLines(new File(files, "naruto.ini").toPath()).contains("env.NARUTO_GPU_DRIVER_LIBRARY = libvulkan_freedreno.so"));

        // The testing marker makes the next start report that the game closed with the selected
        // driver, delete the marker and offer a fallback.
        new File(files, "gpu_driver_testing").createNewFile();
        LauncherTest.launcher();
        assertEquals("The game closed with driver Turnip (24.1)", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(new File(files, "gpu_driver_testing").exists());
        // Choosing the fallback clears the selection.
        Host.find(Host.dialog().getWindow().getDecorView(), "Use system driver").performClick();
        Host.settle(50);
        assertEquals("", prefs.getString("gpu_driver", null));
    }
}
