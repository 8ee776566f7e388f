package com.solsarex.port;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import app.overlay.DownloadRunnable;
import app.overlay.UpdateChecker;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import releasehost.ReleaseHost;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    final String releasesSetting = System.getProperty("update.releases");
    HttpServer server;
    byte[] apk = new byte[300_000];

    @Before
    public void setUp() throws Exception {
        LauncherTest.prepare();
        File releases = temp.newFolder("releases");
        new Random(1).nextBytes(apk);
        File release = new File(releases, "v9.9");
        release.mkdirs();
        Files.write(new File(release, "app-9.9-arm64.apk").toPath(), apk);
        Files.write(new File(release, "notes.md").toPath(), "## What's new\n**Faster** start, see [notes](http://x)".getBytes());
        File older = new File(releases, "v1.0");
        older.mkdirs();
        Files.write(new File(older, "app-1.0-arm64.apk").toPath(), new byte[10]);
        older.setLastModified(release.lastModified() - 60_000); // listed after the newest
        server = ReleaseHost.start(releases, 0);
        System.setProperty("update.releases", ReleaseHost.releasesUrl(server));
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.setProperty("update.releases", releasesSetting);
    }

    static AlertDialog offer() {
        for (int i = 0; i < 100 && Host.dialog() == null; i++) Host.settle(50);
        return (AlertDialog) Host.dialog();
    }

    static void tap(String text) {
        Host.find(Host.dialog().getWindow().getDecorView(), text).performClick();
        Host.settle(1000);
    }

    File staged() {
        return new File(Host.app().getExternalFilesDir(null), "updates/update.apk");
    }

    static void assertInstallerGets(Intent install) {
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.parse("content://com.solsarex.storm3.logs/update.apk"), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void newerReleaseIsOfferedDownloadedAndHandedToTheInstaller() throws Exception {
        shadowOf(Host.app().getPackageManager()).setCanRequestPackageInstalls(true);
        LauncherActivity activity = LauncherTest.launcher();
        AlertDialog offer = offer();
        assertEquals("Update available: v9.9", shadowOf(offer).getTitle().toString());
        assertEquals("Installed: v1.0\n\nWhat's new\nFaster start, see notes", shadowOf(offer).getMessage().toString());
        tap("Download");
        assertArrayEquals(apk, Files.readAllBytes(staged().toPath()));
        assertInstallerGets(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void withoutInstallPermissionTheAppAsksThenInstallsOnResume() throws Exception {
        ActivityController<LauncherActivity> controller = LauncherTest.start(new Intent());
        offer();
        tap("Download");
        assertEquals("Allow the update", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        tap("Open settings");
        Intent settings = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.solsarex.storm3", settings.getDataString());
        assertNull(shadowOf(controller.get()).getNextStartedActivity());

        shadowOf(Host.app().getPackageManager()).setCanRequestPackageInstalls(true);
        controller.pause().resume();
        assertInstallerGets(shadowOf(controller.get()).getNextStartedActivity());
        assertNull(controller.get().updateChecker.pendingApk);
    }

    @Test
    public void skippedVersionIsNotOfferedAgain() {
        LauncherTest.launcher();
        tap("Skip this version");
        assertEquals("9.9", Host.app().getSharedPreferences("naruto", 0).getString("update_skip_version", null));
        LauncherTest.launcher();
        Host.settle(1500);
        assertNull(Host.dialog());
    }

    @Test
    public void cancelledDownloadIsNotReportedAndAFailedOneIs() throws Exception {
        shadowOf(Host.app().getPackageManager()).setCanRequestPackageInstalls(true);
        LauncherActivity activity = LauncherTest.launcher();
        UpdateChecker checker = activity.updateChecker;
        AlertDialog progress = new AlertDialog.Builder(activity).show();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/download/v9.9/app-9.9-arm64.apk";
        new DownloadRunnable(checker, url, apk.length, new boolean[] {true}, new android.widget.ProgressBar(activity),
                new android.widget.TextView(activity), progress).run();
        Host.settle(100);
        assertFalse(progress.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNotEquals(apk.length, staged().length());

        progress = new AlertDialog.Builder(activity).show();
        new DownloadRunnable(checker, url + ".missing", 0, new boolean[] {false}, new android.widget.ProgressBar(activity),
                new android.widget.TextView(activity), progress).run();
        Host.settle(100);
        assertEquals("Could not download the update: HTTP 404", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void versionsCompareByTheirNumbers() {
        String[][] newer = {{"1.10", "1.9"}, {"1.0.1", "1.0"}, {"v2", "1.9"}, {"2.0-beta", "1.9.9"}};
        String[][] notNewer = {{"1.2", "1.2.0"}, {"0.9", "1.0"}, {"1.0-rc1", "1.0"}, {"1.9", "1.10"}};
        for (String[] c : newer) assertTrue(c[0] + " > " + c[1], UpdateChecker.isNewerVersion(c[0], c[1]));
        for (String[] c : notNewer) assertFalse(c[0] + " > " + c[1], UpdateChecker.isNewerVersion(c[0], c[1]));
    }

    @Test
    public void notesLoseTheirMarkdownAndAreCapped() {
        assertEquals("quoted\nTitle\nbold code link\n\nend",
                UpdateChecker.stripMarkdown("> [!NOTE]\n> quoted\n## Title\n**bold** `code` [link](http://x)\r\n\n\n\nend"));
        String capped = UpdateChecker.stripMarkdown(new String(new char[1000]).replace('\0', 'a'));
        assertEquals(901, capped.length());
        assertTrue(capped.endsWith("…"));
    }
}
