/*
 * Robolectric tests of the launcher activity, which reads the marker game/.installed under the
 * app's files folder and either starts GameActivity or asks for a data folder to copy in. Each
 * test sets the marker, starts the launcher with Phone.launch, and then reads or drives the screen
 * through Phone's helpers. A copy is always Phone.choose followed by Phone.copy, because copy only
 * waits on what the chosen folder set going.
 */
package org.braletia.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CopyActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final File game = new File(RuntimeEnvironment.getApplication().getFilesDir(), "game");

    private void installed(String marker) throws Exception {
        game.mkdirs();
        // The marker holds a version as text; here this build's BuildConfig.DATA_VERSION starts
        // the game, and "3" counts as older data.
        Files.writeString(new File(game, ".installed").toPath(), marker);
    }

    private static void assertStartsGame(Activity activity) {
        assertTrue(activity.isFinishing());
        assertEquals(GameActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void dataOfThisBuildStartsTheGame() throws Exception {
        installed(Integer.toString(BuildConfig.DATA_VERSION));
        assertStartsGame(Phone.launch());
    }

    @Test
    public void noDataExplainsHowToGetIt() throws Exception {
        List<String> screen = Phone.screen(Phone.launch());
        assertTrue(screen.get(0), screen.get(0).contains("run python3 android/package.py"));
        // With no data there is nothing to play, so Choose folder is the only button.
        assertEquals(Arrays.asList(screen.get(0), "Choose folder"), screen);
    }

    @Test
    public void olderDataCanBePlayedAnyway() throws Exception {
        installed("3");
        Activity activity = Phone.launch();
        List<String> screen = Phone.screen(activity);
        assertTrue(screen.get(0), screen.get(0).contains("newer game data"));
        assertEquals(Arrays.asList(screen.get(0), "Choose folder", "Play anyway"), screen);
        Phone.press(activity, "Play anyway");
        assertStartsGame(activity);
    }

    @Test
    public void chooseFolderOpensThePickerAndCancelChangesNothing() throws Exception {
        Activity activity = Phone.launch();
        List<String> before = Phone.screen(activity);
        Phone.press(activity, "Choose folder");
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        // The app asks the picker with request code 1; a cancelled result carries no data, and the
        // screen must come back exactly as before.
        assertEquals(1, picker.requestCode);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertEquals(before, Phone.screen(activity));
    }

    /** The folder made by android/package.py, chosen through its parent. */
    @Test
    public void copiesTheDataFolderMadeByPackagePy() throws Exception {
        File root = tmp.getRoot();
        // This is 1 MiB plus 5 bytes; with the 5 bytes of b.txt the total is 1048586 bytes, which
        // is 1 MB in whole megabytes, hence "1 / 1 MB" below.
        byte[] map = new byte[(1 << 20) + 5];
        // A non-zero byte, so a copy that wrote only zeros would not match.
        map[7] = 42;
        new File(root, "original_game_1999/maps").mkdirs();
        Files.write(new File(root, "original_game_1999/maps/a.map").toPath(), map);
        Files.writeString(new File(root, "original_game_1999/b.txt").toPath(), "hello");
        // package.py runs in root beside original_game_1999 and must exit with 0; its path is
        // resolved from the working folder, so the test must run from the project folder.
        Process made = new ProcessBuilder("python3", new File("android/package.py").getAbsolutePath())
                .directory(root).inheritIO().start();
        assertEquals(0, made.waitFor());

        Activity activity = Phone.launch();
        // The parent is chosen rather than the folder package.py made, so the app must find the
        // data folder inside it.
        Phone.choose(activity, root);
        Phone.copy(activity, screen -> {});
        assertEquals(Arrays.asList("Copying the game data...  1 / 1 MB"), Phone.screen(activity));
        assertStartsGame(activity);
        assertArrayEquals(map, Files.readAllBytes(new File(game, "original_game_1999/maps/a.map").toPath()));
        assertEquals("hello", Files.readString(new File(game, "original_game_1999/b.txt").toPath()));
        // The marker is written with this build's version once the copy ends, so the next launch
        // goes straight to the game.
        assertEquals(Integer.toString(BuildConfig.DATA_VERSION),
                Files.readString(new File(game, ".installed").toPath()));
    }

    /** A data folder holding a.dat ("abc"), with the given version and manifest. */
    private File data(String name, String version, String manifest) throws Exception {
        // Each manifest line reads as a value that the file's content is checked against, a size
        // in bytes and a relative path; for a.dat the size is 3, the length of "abc".
        File folder = tmp.newFolder(name);
        Files.writeString(new File(folder, "version.txt").toPath(), version);
        Files.writeString(new File(folder, "manifest.txt").toPath(), manifest);
        Files.writeString(new File(folder, "a.dat").toPath(), "abc");
        return folder;
    }

    private static void assertRefused(Activity activity, File folder, String message, boolean canPlay)
            throws Exception {
        Phone.choose(activity, folder);
        Phone.copy(activity, screen -> {});
        List<String> screen = Phone.screen(activity);
        assertTrue(screen.get(0), screen.get(0).contains(message));
        assertEquals(canPlay ? Arrays.asList(screen.get(0), "Choose folder", "Play anyway")
                : Arrays.asList(screen.get(0), "Choose folder"), screen);
    }

    /** Older data stays playable until a copy begins. */
    @Test
    public void refusesFoldersThatAreNotThisBuildsData() throws Exception {
        installed("3");
        Activity activity = Phone.launch();
        assertRefused(activity, tmp.newFolder("plain"), "not the game's data", true);
        assertRefused(activity, data("old", "3", "352441c2 3 a.dat\n"), "version 3", true);
        // From here on the version is accepted and the copy begins, so Play anyway is gone; a
        // manifest entry that is absent from the folder is named in the message.
        assertRefused(activity, data("short", "4", "352441c2 3 a.dat\n00000000 1 gone.dat\n"),
                "missing gone.dat", false);
        assertRefused(activity, data("bad", "4", "00000000 3 a.dat\n"), "a.dat in the folder is damaged", false);
        // A manifest path that climbs out of the game folder is refused, and the next line checks
        // that nothing was written beside that folder.
        assertRefused(activity, data("out", "4", "352441c2 3 ../x\n"), "../x", false);
        assertFalse(new File(game.getParentFile(), "x").exists());
        assertFalse(activity.isFinishing());
    }
}
