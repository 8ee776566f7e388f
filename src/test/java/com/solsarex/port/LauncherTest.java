/*
 * Drives the launcher activity under Robolectric and checks what a user would see and what the
 * launcher leaves behind: preferences, the written settings file, started intents and dialogs.
 * Each test first seeds the launcher's preferences through prepare and may drop marker or info
 * files in the app's external files folder. Only then does it call start, because the activity
 * reads that state while it is set up. start settles 100 ms so that background work, and the
 * main-thread tasks it posts, finish before any assertion. SaveAndDriverTest also calls the static
 * helpers, so both classes share their behaviour.
 */
package com.solsarex.port;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.overlay.AnimatedBackgroundView;
import app.overlay.SegmentedControl;
import app.overlay.ToggleSwitch;
import app.overlay.TouchControlsView;
import app.overlay.TrailerVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /**
     * The launcher's preference store, seeded in setUp; tests edit it with commit so values are on
     * disk before the activity starts.
     */
    SharedPreferences prefs;
    /**
     * The app's external files folder, where the launcher reads marker and info files and writes
     * its settings file and logs.
     */
    File files;

    @Before
    public void setUp() {
        prefs = prepare();
        files = Host.app().getExternalFilesDir(null);
    }

    /** A device with all-files access where the launcher already ran: defaults set, 100% save done. */
    static SharedPreferences prepare() {
        // Adds external storage and maps this process's uid to the app package, so the activity
        // sees all-files access unless denyFiles overrides it.
        Host.grantFiles();
        SharedPreferences prefs = Host.app().getSharedPreferences("naruto", 0);
        // Marks the one-time defaults reset (version 2) and the bundled full-save install as done,
        // so a plain start skips both; tests that want either step remove these keys first.
        prefs.edit().putBoolean("save100_default_done", true).putInt("defaults_version", 2).commit();
        return prefs;
    }

    static ActivityController<LauncherActivity> start(Intent intent) {
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class, intent).setup();
        // Sleeps and idles the main looper in 50 ms steps, so work started during setup has landed
        // before the caller asserts.
        Host.settle(100);
        return controller;
    }

    static LauncherActivity launcher() {
        return start(new Intent()).get();
    }

    static void denyFiles() {
        // Sets the all-files app-op to errored for this app; it must run before start so the first
        // status line already reflects denied access.
        shadowOf(Host.app().getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), Host.app().getPackageName(), AppOpsManager.MODE_ERRORED);
    }

    static File gameFolder(File parent) throws Exception {
        File folder = new File(parent, "Games/X");
        folder.mkdirs();
        // An empty default.xex is enough, since the tests only need the file to exist for the
        // folder to count as a game folder.
        new File(folder, "default.xex").createNewFile();
        return folder;
    }

    /**
     * Collects every view of the given type, depth first with each parent before its children, so
     * the list order follows the layout order that the settings test relies on.
     */
    static <T extends View> List<T> all(View view, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(view)) out.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(all(((ViewGroup) view).getChildAt(i), type));
        return out;
    }

    static View root(LauncherActivity activity) {
        // The content root; its first child is the launcher's own frame.
        return activity.findViewById(android.R.id.content);
    }

    @Test
    public void menuOpensAndMigratesTheOldResolutionIndex() {
        // Seeds only the old v3 key; the launcher must move it to the v5 key and drop every older
        // key, and the assertion fixes old index 3 as new value 5.
        prefs.edit().putInt("menu_resolution_v3", 3).commit();
        LauncherActivity activity = launcher();
        assertEquals(5, prefs.getInt("menu_resolution_v5", -1));
        assertFalse(prefs.contains("menu_resolution_v3") || prefs.contains("menu_resolution_v4"));
        List<String> texts = Host.texts(root(activity));
        // Each title must be a visible text under the root; Host.texts skips views that are not
        // VISIBLE, so a hidden section fails here.
        for (String text : new String[] {"NARUTO", "Resolution", "FPS", "Screen", "Antialiasing", "Screen upscaling",
                "Sharpness", "Frame generation (AMD)", "AMD FG mode", "Display (Hz)", "FPS panel", "PT-BR",
                "Performance", "Game save", "Licenses", "Share log"})
            assertTrue(text, texts.contains(text));
        // No game folder is stored, so the play button offers folder selection instead of play.
        assertEquals("CHOOSE FOLDER", activity.playButton.getText().toString());
        assertEquals("Choose the folder containing default.xex for the game.", activity.statusText.getText().toString());
        // Layers of the frame: the animated background is first so it draws beneath, the cursor
        // overlay last so it draws on top, and the trailer view exists right after start.
        FrameLayout frame = (FrameLayout) ((ViewGroup) root(activity)).getChildAt(0);
        assertTrue(frame.getChildAt(0) instanceof AnimatedBackgroundView);
        assertSame(activity.cursorOverlay, frame.getChildAt(frame.getChildCount() - 1));
        assertNotNull(activity.videoPanel.textureView);
    }

    @Test
    public void oldDefaultsAreResetOnce() throws Exception {
        File ini = new File(files, "naruto.ini");
        Files.write(ini.toPath(), "stretch = 1\n".getBytes());
        // Without defaults_version the launcher treats the install as older: it clears the menu
        // keys and deletes the old settings file, yet must keep the chosen game folder.
        prefs.edit().remove("defaults_version").putInt("menu_resolution_v4", 1).putBoolean("menu_stats", false)
                .putString("gameDirectory", "/x").commit();
        launcher();
        assertEquals(2, prefs.getInt("defaults_version", 0));
        // No v5 resolution appears, so the reset wiped the old v4 value instead of migrating it.
        assertFalse(prefs.contains("menu_stats") || prefs.contains("menu_resolution_v5"));
        assertEquals("/x", prefs.getString("gameDirectory", null));
        assertFalse(ini.exists());
    }

    @Test
    public void gameFolderAsksForAccessThenTakesThePickedTree() throws Exception {
        // Access is denied before start, so the status asks for access and a tap opens the
        // all-files settings page rather than the picker.
        denyFiles();
        LauncherActivity activity = launcher();
        assertEquals("Tap CHOOSE FOLDER and allow access to your files.", activity.statusText.getText().toString());
        activity.statusText.performClick();
        assertEquals("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", shadowOf(activity).getNextStartedActivity().getAction());

        // Granting the op without restarting makes the next tap open the tree picker, so the
        // launcher checks access on each tap.
        shadowOf(Host.app().getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), Host.app().getPackageName(), AppOpsManager.MODE_ALLOWED);
        activity.statusText.performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        // Request code 1 identifies the folder picker; the next test feeds results for code 1
        // straight into onActivityResult.
        assertEquals(1, picker.requestCode);

        // The picked tree id primary:Games/X names this folder under external storage, created
        // with default.xex so the result is accepted.
        File folder = gameFolder(Environment.getExternalStorageDirectory());
        shadowOf(activity).receiveResult(picker.intent, LauncherActivity.RESULT_OK, new Intent().setData(
                DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Games/X")));
        assertEquals(folder.getAbsolutePath(), prefs.getString("gameDirectory", null));
        // The status shows the path with a change hint, and play switches to PLAY because
        // default.xex is present.
        assertEquals(folder.getAbsolutePath() + "  •  tap to change", activity.statusText.getText().toString());
        assertEquals("PLAY", activity.playButton.getText().toString());
    }

    @Test
    public void treeIdsMapToStoragePaths() {
        LauncherActivity activity = launcher();
        // Cases run in order on one activity, so an expected path may come from the case before. A
        // volume id with an empty path maps to /storage/<id> and a path after the colon is
        // appended. An id without a colon changes nothing, and PRIMARY in upper case still maps to
        // the external storage directory.
        String[][] cases = {
                {"1234-ABCD:", "/storage/1234-ABCD"},
                {"1234-ABCD:Games/Y", "/storage/1234-ABCD/Games/Y"},
                {"nocolon", "/storage/1234-ABCD/Games/Y"}, // no colon: the folder stays as it was
                {"PRIMARY:Z", Environment.getExternalStorageDirectory().getAbsolutePath() + "/Z"}}; 
        for (String[] c : cases) {
            activity.onActivityResult(1, LauncherActivity.RESULT_OK, new Intent().setData(
                    DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", c[0])));
            assertEquals(c[0], c[1], prefs.getString("gameDirectory", null));
        }
        // The last folder, external storage plus /Z, has no default.xex, so the status names it
        // with the no-game message and play stays in choose-folder mode.
        assertEquals("No default.xex in " + prefs.getString("gameDirectory", null) + " (tap to change)", activity.statusText.getText().toString());
        assertEquals("CHOOSE FOLDER", activity.playButton.getText().toString());
    }

    @Test
    public void gameDirectoryExtraIsKeptOnlyWithDefaultXex() throws Exception {
        File empty = new File(files, "empty");
        empty.mkdirs();
        // An extra naming a folder without default.xex is ignored and nothing is stored; the same
        // extra for a folder with default.xex is saved.
        start(new Intent().putExtra("gameDirectory", empty.getAbsolutePath()));
        assertFalse(prefs.contains("gameDirectory"));
        File folder = gameFolder(files);
        start(new Intent().putExtra("gameDirectory", folder.getAbsolutePath()));
        assertEquals(folder.getAbsolutePath(), prefs.getString("gameDirectory", null));
    }

    @Test
    public void eachSettingSavesFiresTheEffectAndDescribesItself() {
        LauncherActivity activity = launcher();
        // Keys in the order the segmented controls appear under the root; the size check below
        // makes sure every control has a key.
        String[] keys = {"menu_resolution_v5", "menu_fps", "menu_screen_v3", "menu_antialiasing", "menu_upscaling",
                "menu_sharpness", "menu_framegen", "menu_framegen_mode", "menu_screen_hz"};
        List<SegmentedControl> controls = all(root(activity), SegmentedControl.class);
        assertEquals(keys.length, controls.size());
        for (int i = 0; i < keys.length; i++) {
            SegmentedControl control = controls.get(i);
            // Picks segment 1 when 0 is selected and 0 otherwise, so each touch changes the value
            // and the saved int differs from the old one.
            int target = control.getSelected() == 0 ? 1 : 0;
            String hint = activity.hintText.getText().toString();
            // Cleared first, so the non-empty check proves that this touch produced cursor
            // particles.
            activity.cursorOverlay.particles.clear();
            // Touches the centre of the target segment: for a 300 px wide control with 3 labels
            // and target 1, x = 300 * 1.5 / 3 = 150.
            Host.touch(control, control.getWidth() * (target + 0.5f) / control.labels.length, control.getHeight() / 2f);
            assertEquals(keys[i], target, prefs.getInt(keys[i], -1));
            assertNotEquals(keys[i], hint, activity.hintText.getText().toString());
            assertFalse(keys[i], activity.cursorOverlay.particles.isEmpty());
            // For resolution only, the hint must be exactly the description at the chosen index.
            if (i == 0) assertEquals(LauncherActivity.resolutionDescriptions[target], activity.hintText.getText().toString());
        }

        String[][] toggles = {{"Performance", "menu_performance"}, {"FPS panel", "menu_stats"}, {"PT-BR", "menu_ptbr"}};
        for (String[] toggle : toggles) {
            ToggleSwitch view = toggleNamed(activity, toggle[0]);
            boolean was = view.checked;
            activity.cursorOverlay.particles.clear();
            Host.touch(view, 5, 5);
            // The default passed to getBoolean is the old state, so a toggle that saved nothing
            // reads back unchanged and fails.
            assertEquals(toggle[0], !was, prefs.getBoolean(toggle[1], was));
            assertFalse(activity.cursorOverlay.particles.isEmpty());
        }
        // PT-BR is the last toggle touched and starts off, so the hint ends with its on
        // description.
        assertEquals("PT-BR on: Portuguese menus and subtitles (the game's console language is set to Portuguese).",
                activity.hintText.getText().toString());
    }

    static ToggleSwitch toggleNamed(LauncherActivity activity, String title) {
        for (ToggleSwitch toggle : all(root(activity), ToggleSwitch.class)) {
            // Each switch shares a LinearLayout row with a column of labels as the row's first
            // child, the title first; no matching title throws, so a renamed setting fails loudly.
            LinearLayout labels = (LinearLayout) ((LinearLayout) toggle.getParent()).getChildAt(0);
            if (((TextView) labels.getChildAt(0)).getText().toString().equals(title)) return toggle;
        }
        throw new AssertionError(title);
    }

    @Test
    public void playWritesTheIniThenStartsTheGameScreen() throws Exception {
        File folder = gameFolder(files);
        // Performance on, antialiasing index 2, upscaling index 1 and a first-pad button mapping
        // are stored before start; the ini must carry each of them translated.
        prefs.edit().putString("gameDirectory", folder.getAbsolutePath()).putBoolean("menu_performance", true)
                .putInt("menu_antialiasing", 2).putInt("menu_upscaling", 1).putString("pad_a", "east").commit();
        LauncherActivity activity = launcher();
        activity.playButton.performClick();
        // Play disables itself at once and writes the ini synchronously, while the game screen
        // starts only later: nothing is started yet, but something is after settling 800 ms.
        assertFalse(activity.playButton.isEnabled());
        List<String> ini = Files.readAllLines(new File(files, "naruto.ini").toPath());
        assertTrue(ini.contains("game_directory = " + folder.getAbsolutePath()));
        assertTrue(ini.contains("antialiasing = off"));
        assertTrue(ini.contains("upscaling = bilinear"));
        assertTrue(ini.contains("xnr.szr_present_upscale = 1"));
        assertTrue(ini.contains("pad_a = east"));
        // The second pad keeps its default mapping because only pad_a was set.
        assertTrue(ini.contains("pad2_a = south"));
        // With no driver chosen, the library entry is written empty.
        assertTrue(ini.contains("env.NARUTO_GPU_DRIVER_LIBRARY = "));
        assertNull(shadowOf(activity).getNextStartedActivity());
        Host.settle(800);
        Intent game = shadowOf(activity).getNextStartedActivity();
        assertEquals(NarutoActivity.class.getName(), game.getComponent().getClassName());
        // The stored folder is handed to the game screen as an extra.
        assertEquals(folder.getAbsolutePath(), game.getStringExtra("gameDirectory"));
    }

    @Test
    public void playOnAnUnsupportedDeviceShowsItsDialogInstead() throws Exception {
        prefs.edit().putString("gameDirectory", gameFolder(files).getAbsolutePath()).commit();
        // A device info file with supported=0 makes the launcher show an unsupported-device dialog
        // already at start, which the test closes before pressing play.
        Files.write(new File(files, "shadowzero.txt").toPath(), "name=Mali-G52\nsupported=0\nreason=no_bda\n".getBytes());
        LauncherActivity activity = launcher();
        Host.dialog().dismiss();
        activity.playButton.performClick();
        Host.settle(800);
        // Play shows that dialog again instead of starting the game, and it stops before writing
        // the ini.
        assertNotNull(Host.dialog());
        assertEquals("Unsupported device", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(new File(files, "naruto.ini").exists());
    }

    @Test
    public void iniKeepsOtherKeysAndWritesEachKeyOnce() throws Exception {
        File ini = new File(files, "naruto.ini");
        LauncherActivity activity = launcher();
        // Written after start, so the launcher's own write during start does not replace it: a
        // comment, an unknown key, a key without spaces and a key with a stale value.
        Files.write(ini.toPath(), "# mine\ncustom_key = 7\nstretch=1\nframe_rate = 99\n".getBytes());
        prefs.edit().putInt("menu_fps", 0).putInt("menu_screen_v3", 0).commit();
        // The merge keeps lines the launcher does not own first and in order, and writes each key
        // it owns exactly once with the current value.
        activity.writeSettingsFile();
        List<String> lines = Files.readAllLines(ini.toPath());
        assertEquals(Arrays.asList("# mine", "custom_key = 7"), lines.subList(0, 2));
        assertEquals(1, lines.stream().filter(l -> l.startsWith("stretch")).count());
        assertTrue(lines.contains("stretch = 0"));
        // menu_fps 0 yields frame_rate 40, which replaces the old 99.
        assertTrue(lines.contains("frame_rate = 40"));
        assertFalse(lines.contains("frame_rate = 99"));
        // menu_screen_v3 0 also stores stretch as false in the preferences; the default of true
        // proves the key was written.
        assertFalse(prefs.getBoolean("stretch", true));
    }

    @Test
    public void shareLogSendsTheExistingLogsOrSaysThereAreNone() throws Exception {
        LauncherActivity activity = launcher();
        // With no log files yet, the button only explains in a dialog.
        Host.find(root(activity), "Share log").performClick();
        assertEquals("No log yet: start the game once, then try again.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        Files.write(new File(files, "naruto.log").toPath(), "log".getBytes());
        Files.write(new File(files, "gpu_info.txt").toPath(), "gpu".getBytes());
        Host.find(root(activity), "Share log").performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        // Both files are shared, log first, as content URIs of the log provider rather than file
        // paths, and wrapped in a chooser.
        assertEquals(Arrays.asList(Uri.parse("content://com.solsarex.storm3.logs/naruto.log"),
                Uri.parse("content://com.solsarex.storm3.logs/gpu_info.txt")), share.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Device: "));
    }

    @Test
    public void unsupportedDeviceDialogSendsTheLogToTelegramWhenInstalled() throws Exception {
        // supported=0 with reason indexing opens the unsupported dialog at start; its second
        // visible text names the GPU and the missing feature.
        Files.write(new File(files, "shadowzero.txt").toPath(), "name=Adreno 610\nsupported=0\nreason=indexing\n".getBytes());
        Files.write(new File(files, "naruto.log").toPath(), "log".getBytes());
        LauncherActivity activity = launcher();
        View dialog = Host.dialog().getWindow().getDecorView();
        assertTrue(Host.texts(dialog).get(1).startsWith("This device's GPU (Adreno 610) lacks the features required by the game's renderer (Vulkan 1.2 descriptor indexing)"));
        // Without the messenger app installed, sending the log falls back to the system chooser.
        Host.find(dialog, "SEND LOG TO ROOK").performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());

        launcher();
        PackageInfo telegram = new PackageInfo();
        telegram.packageName = "org.telegram.messenger";
        // Installing the messenger package and then starting a new launcher makes the dialog
        // target that app directly.
        shadowOf(Host.app().getPackageManager()).installPackage(telegram);
        activity = launcher();
        dialog = Host.dialog().getWindow().getDecorView();
        Host.find(dialog, "Open Rook's group: t.me/example_group").performClick();
        assertEquals(Uri.parse("https://t.me/example_group"), shadowOf(activity).getNextStartedActivity().getData());
        Host.find(dialog, "SEND LOG TO ROOK").performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        // Now the log goes as a multi-file send addressed to that package, not through a chooser.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals("org.telegram.messenger", share.getPackage());
    }

    @Test
    public void missingGpuFeaturesWarnInTheHintAndOnceInADialog() throws Exception {
        // Caps set to 0 are missing: the geometry shader and both depth-stencil formats, which the
        // warning folds into one item; the index flag set to 1 is not mentioned.
        Files.write(new File(files, "gpu_caps.txt").toPath(),
                "name=Mali\ngeometryShader=0\nfullDrawIndexUint32=1\nD24S8=0\nD32S8=0\n".getBytes());
        ActivityController<LauncherActivity> controller = start(new Intent());
        String warning = "Warning: your GPU (Mali) lacks: geometry shader (parts of the image may be missing), depth with stencil.";
        assertEquals(warning, controller.get().hintText.getText().toString());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("GPU warning", shadowOf(dialog).getTitle().toString());
        dialog.dismiss();
        // After pause and resume the hint still warns, but no second dialog is made, because the
        // latest dialog is still the same object.
        controller.pause().resume();
        assertEquals(warning, controller.get().hintText.getText().toString());
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void licensesAndCreditsOpen() {
        LauncherActivity activity = launcher();
        Host.find(root(activity), "Licenses").performClick();
        View dialog = Host.dialog().getWindow().getDecorView();
        assertTrue(Host.texts(dialog).contains("Open-source licenses"));
        assertTrue(Host.texts(dialog).stream().anyMatch(t -> t.contains("This build ships no third-party code")));
        Host.dialog().dismiss();
        // The credits line starts a view intent whose host the assertion fixes.
        Host.find(root(activity), "Created by ROOK  ·  YouTube").performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("www.youtube.com", open.getData().getHost());
    }

    @Test
    public void previewShowsTheImageUnderTheControlsAlone() throws Exception {
        File image = new File(files, "shot.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A 16x9 PNG is enough for the activity to decode an image.
            Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The previewControls extra replaces the menu: the frame holds only the decoded image with
        // the touch controls above it, and the play button is never created.
        LauncherActivity activity = start(new Intent().putExtra("previewControls", image.getAbsolutePath())).get();
        FrameLayout frame = (FrameLayout) ((ViewGroup) root(activity)).getChildAt(0);
        assertEquals(2, frame.getChildCount());
        assertNotNull(((ImageView) frame.getChildAt(0)).getDrawable());
        assertTrue(frame.getChildAt(1) instanceof TouchControlsView);
        assertNull(activity.playButton);
    }

    @Test
    public void trailerPausesAndResumesWithTheActivity() {
        // Every media source reports a 1000 ms duration and no preparation delay, so the player
        // can reach STARTED while the looper idles.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ActivityController<LauncherActivity> controller = start(new Intent());
        TrailerVideoView video = controller.get().videoPanel;
        // The test fires the surface callback itself with a 100x100 texture; the player starts
        // only after settling.
        video.textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(new android.graphics.SurfaceTexture(0), 100, 100);
        Host.settle(100);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(video.mediaPlayer).getState());
        assertTrue(video.mediaPlayer.isLooping());
        // Pausing the activity marks the view inactive and pauses playback; resuming reverses
        // both.
        controller.pause();
        assertFalse(video.active);
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(video.mediaPlayer).getState());
        controller.resume();
        assertTrue(video.active);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(video.mediaPlayer).getState());
    }
}
