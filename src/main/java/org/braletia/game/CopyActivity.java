/*
 * On start, a version number is read from a marker file in internal storage; if it equals
 * DATA_VERSION the game starts at once, otherwise a screen built in code explains what to do and
 * offers a folder picker. The picked tree is installed on a background thread. The folder is
 * walked into a map from path to document, version.txt and manifest.txt are checked, each manifest
 * file is copied under filesDir/game while its size and CRC32 are counted, and the marker is
 * written last. Progress and errors reach the views through runOnUiThread.
 */
package org.braletia.game;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * Копирует данные игры из выбранной пользователем папки BraleTia-data во
 * внутреннее хранилище, проверяя размер и CRC32 каждого файла по манифесту,
 * и затем запускает GameActivity.
 */
public class CopyActivity extends Activity {
    /**
     * Used in messages and to step into a child folder of this name when its parent was chosen.
     */
    private static final String kFolderName = "BraleTia-data";
    /**
     * Request code for the folder picker; onActivityResult ignores results with any other code.
     */
    private static final int kChooseFolder = 1;

    /**
     * These views are created only in build(); they stay null when the marker already matches,
     * because onCreate then starts the game without building the screen.
     */
    private LinearLayout layout;
    private TextView status;
    private ProgressBar bar;
    private Button choose;
    private Button play;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Экран не гаснет, пока идёт долгое копирование.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // 0 means the marker is missing, unreadable or not a number, which separates a first
        // install from data left by another release.
        int installed = installedVersion();
        if (installed == BuildConfig.DATA_VERSION) {
            play();
            return;
        }

        build();
        // A positive version that differs from DATA_VERSION means older files are still installed,
        // so only then is "Play anyway" offered.
        if (installed > 0)
            show("This version of BraleTia plays from newer game data than the copy on this phone. " +
                    "Make the " + kFolderName + " folder again with this release's source code, copy it to the phone " +
                    "and choose it.", true);
        else
            show("BraleTia needs the game's data, made from your own Age of Empires II CD on a computer. " +
                    "With the CD copied into original_game_1999/ in BraleTia's source code, run python3 " +
                    "android/package.py there, copy the " + kFolderName + " folder it makes to this phone, then choose " +
                    "that folder. The README has the steps.", false);
    }

    /**
     * The marker lives inside the game folder it describes, under filesDir/game.
     */
    private File game() { return new File(getFilesDir(), "game"); }
    private File marker() { return new File(game(), ".installed"); }

    private int installedVersion() {
        try {
            // Trimming lets a marker such as "4\n" still parse as 4.
            return Integer.parseInt(new String(Files.readAllBytes(marker().toPath()),
                    StandardCharsets.UTF_8).trim());
        } catch (IOException|NumberFormatException e) {
            return 0;
        }
    }

    private void build() {
        layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(Color.BLACK);
        layout.setPadding(96, 0, 96, 0);

        status = new TextView(this);
        status.setTextColor(Color.rgb(230, 200, 120));
        status.setTextSize(18);
        status.setGravity(Gravity.CENTER);

        // The maximum of 1000 makes progress count tenths of a percent; the bar stays hidden until
        // copying starts.
        bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(1000);
        bar.setVisibility(View.GONE);

        choose = new Button(this);
        choose.setText("Choose folder");
        choose.setOnClickListener(v -> startActivityForResult(
                new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), kChooseFolder));

        play = new Button(this);
        play.setText("Play anyway");
        play.setOnClickListener(v -> play());

        layout.addView(status);
        layout.addView(bar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER);
        row.addView(choose);
        row.addView(play);
        layout.addView(row);
        setContentView(layout);
        layout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Puts the screen back in its waiting state: message shown, picker button visible, bar hidden,
     * and "Play anyway" shown only when canPlay is true.
     */
    private void show(String text, boolean canPlay) {
        status.setText(text);
        bar.setVisibility(View.GONE);
        choose.setVisibility(View.VISIBLE);
        play.setVisibility(canPlay ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A cancelled picker or a foreign request leaves the screen unchanged.
        if (request != kChooseFolder || result != RESULT_OK || data == null
                || data.getData() == null)
            return;
        Uri tree = data.getData();
        // Both buttons stay hidden during the copy, so no second picker and no game start can
        // happen while files are being written.
        choose.setVisibility(View.GONE);
        play.setVisibility(View.GONE);
        bar.setVisibility(View.VISIBLE);
        bar.setProgress(0);
        status.setText("Reading the folder...");
        // Copying runs off the UI thread because it reads and writes large files; every view
        // change made from inside goes through runOnUiThread.
        new Thread(() -> {
            try {
                install(tree);
                runOnUiThread(this::play);
            } catch (IOException e) {
                // The marker is deleted once copying begins, so canPlay stays true only for
                // failures before that point, such as a version mismatch or a damaged manifest.
                boolean canPlay = installedVersion() > 0;
                runOnUiThread(() -> show(e.getMessage(), canPlay));
            }
        }).start();
    }

    /**
     * Columns come back in projection order, so 0 is the id, 1 the display name and 2 the MIME
     * type; if two children share a name, the later one wins.
     */
    private Map<String, Entry> children(Uri tree, String parent) throws IOException {
        Map<String, Entry> result = new HashMap<>();
        Uri uri = DocumentsContract.buildChildDocumentsUriUsingTree(tree, parent);
        String[] projection = { DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                                DocumentsContract.Document.COLUMN_MIME_TYPE };
        try (Cursor cursor = getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor == null)
                throw new IOException("Could not read the folder.");
            while (cursor.moveToNext())
                result.put(cursor.getString(1), new Entry(cursor.getString(0),
                        DocumentsContract.Document.MIME_TYPE_DIR.equals(cursor.getString(2))));
        }
        return result;
    }

    private static final class Entry {
        final String id;
        final boolean folder;
        Entry(String id, boolean folder) { this.id = id; this.folder = folder; }
    }

    // Имя файла в манифесте — его путь с / — это естественное дерево папок выбора.
    private void walk(Uri tree, String parentId, String prefix, Map<String, String> files)
            throws IOException {
        // Recursion follows the folder depth, so a file three folders down gets a path with three
        // slashes.
        for (Map.Entry<String, Entry> child : children(tree, parentId).entrySet()) {
            String path = prefix + child.getKey();
            if (child.getValue().folder)
                walk(tree, child.getValue().id, path + "/", files);
            else
                files.put(path, child.getValue().id);
        }
    }

    /**
     * A null stream becomes an IOException, so callers deal with a single kind of failure.
     */
    private InputStream open(Uri tree, String documentId) throws IOException {
        InputStream stream = getContentResolver().openInputStream(
                DocumentsContract.buildDocumentUriUsingTree(tree, documentId));
        if (stream == null)
            throw new IOException("Could not open a file in the folder.");
        return stream;
    }

    /**
     * Reads the whole document as UTF-8 into memory, one list entry per line.
     */
    private List<String> lines(Uri tree, String documentId) throws IOException {
        List<String> result = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                open(tree, documentId), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null;)
                result.add(line);
        }
        return result;
    }

    private void install(Uri tree) throws IOException {
        // Выбрать могли и родителя BraleTia-data — тогда берём вложенную папку.
        String top = DocumentsContract.getTreeDocumentId(tree);
        Map<String, Entry> found = children(tree, top);
        String rootId = top;
        // The nested folder is used only when the chosen folder has no manifest.txt of its own and
        // holds a folder, not a file, by that name.
        if (!found.containsKey("manifest.txt") && found.containsKey(kFolderName)
                && found.get(kFolderName).folder)
            rootId = found.get(kFolderName).id;

        Map<String, String> files = new HashMap<>();
        walk(tree, rootId, "", files);
        // Both files must sit at the data folder's root, because walk gives root files no prefix.
        if (!files.containsKey("manifest.txt") || !files.containsKey("version.txt"))
            throw new IOException("That folder is not the game's data: choose the "
                    + kFolderName + " folder made by android/package.py.");

        // The version stays 0 when version.txt is empty (get(0) throws) or is not a number, so the
        // check below refuses it as "version 0".
        int version = 0;
        try {
            version = Integer.parseInt(lines(tree, files.get("version.txt")).get(0).trim());
        } catch (RuntimeException ignored) {}
        if (version != BuildConfig.DATA_VERSION)
            throw new IOException("That folder holds game data of version " + version
                    + "; this BraleTia plays from version " + BuildConfig.DATA_VERSION
                    + ". Make it again with this release's source code.");

        // Строка манифеста: CRC32 в hex, размер, путь.
        List<String[]> manifest = new ArrayList<>();
        // The sum of the manifest sizes; it is used only to scale the progress bar.
        long totalSize = 0;
        for (String line : lines(tree, files.get("manifest.txt"))) {
            // The limit of 3 keeps spaces inside the path. For "1a2b3c4d 2048 data/x.bin" the
            // fields are the CRC, 2048 bytes and "data/x.bin". Lines without three fields, such as
            // blank ones, are skipped. A size or CRC that is not a number refuses the folder.
            String[] fields = line.split(" ", 3);
            if (fields.length != 3)
                continue;
            manifest.add(fields);
            try {
                totalSize += Long.parseLong(fields[1]);
                // This parse only checks the CRC field; the parsed value is dropped and compared
                // again after copying.
                Long.parseLong(fields[0], 16);
            } catch (NumberFormatException e) {
                throw new IOException("manifest.txt in the folder is damaged: copy the folder to the phone again.");
            }
        }

        // Метку снимаем до копирования: прерванная установка не сочтётся готовой.
        File dir = game();
        marker().delete();
        // mkdirs also creates the game folder itself, so the targets and the marker have a parent
        // folder.
        new File(dir, "build").mkdirs();
        // The trailing separator stops a sibling such as "game2" from passing as inside "game"; a
        // manifest path like "../x" that resolves outside is refused below.
        String base = dir.getCanonicalPath() + File.separator;
        // One 1 MiB buffer is reused for every file.
        byte[] buffer = new byte[1 << 20];
        // Starting at -1 makes the first chunk always update the screen.
        int lastProgress = -1;
        long copied = 0;
        for (String[] entry : manifest) {
            // Only paths listed in the manifest are copied; other files in the folder are ignored.
            String documentId = files.get(entry[2]);
            if (documentId == null)
                throw new IOException("The folder is missing " + entry[2]
                        + ": copy it to the phone again.");
            File target = new File(dir, entry[2]);
            if (!target.getCanonicalPath().startsWith(base))
                throw new IOException(entry[2] + " in the folder is damaged: copy the folder to the phone again.");
            File parent = target.getParentFile();
            if (parent != null)
                parent.mkdirs();
            long size = 0;
            CRC32 crc = new CRC32();
            try (InputStream stream = open(tree, documentId);
                    OutputStream out = new FileOutputStream(target)) {
                for (int got; (got = stream.read(buffer)) > 0;) {
                    out.write(buffer, 0, got);
                    crc.update(buffer, 0, got);
                    size += got;
                    copied += got;
                    // For example, 512 MiB copied of 2048 MiB gives 250, a quarter of the bar; an
                    // empty total shows the bar full.
                    int progress = totalSize > 0 ? (int)(copied * 1000L / totalSize) : 1000;
                    if (progress != lastProgress) {
                        // Shifting by 20 gives whole MiB, rounded down; the UI is posted to only
                        // when the per-mille value changes.
                        final long done = copied >> 20, total = totalSize >> 20;
                        runOnUiThread(() -> {
                            bar.setProgress(progress);
                            status.setText("Copying the game data...  "
                                    + done + " / " + total + " MB");
                        });
                        lastProgress = progress;
                    }
                }
            }
            // A mismatch leaves the written file in place but no marker, so the next launch asks
            // for the folder again.
            if (size != Long.parseLong(entry[1]) || crc.getValue() != Long.parseLong(entry[0], 16))
                throw new IOException(entry[2] + " in the folder is damaged: copy the folder to the phone again.");
        }

        // The marker is written only after every manifest file has passed its check;
        // installedVersion reads this number back.
        try (FileWriter stamp = new FileWriter(marker())) {
            stamp.write(Integer.toString(BuildConfig.DATA_VERSION));
        }
    }

    /**
     * finish() removes this screen, so Back from the game does not return here.
     */
    private void play() {
        startActivity(new Intent(this, GameActivity.class));
        finish();
    }
}
