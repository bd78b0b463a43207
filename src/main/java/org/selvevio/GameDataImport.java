package org.selvevio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.os.SystemClock;
import android.system.Os;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Imports the game data paired with this APK. The paired APK carries
 * assets/game-data/inventory.json; the user picks one matching stored ZIP
 * through the document picker, the worker streams and verifies every entry
 * into a staging folder under the external app files directory, and the
 * final commit is recorded in a no-backup journal so an interrupted commit
 * can be verified and resumed. A ready.json marker plus a live-presence probe
 * gate launch; existing data is never overwritten.
 */
final class GameDataImport {

    static final int REQUEST_GAME_DATA = 18244;

    private static final String TAG = "nx2a";
    private static final String ASSET_PATH = "game-data/inventory.json";
    private static final int MAX_INVENTORY_BYTES = 32 * 1024 * 1024;
    private static final int MAX_META_BYTES = 256 * 1024;
    private static final int SCHEMA_VERSION = 1;
    private static final long FREE_SPACE_MARGIN = 64L * 1024 * 1024;
    private static final String INTERNAL_META_DIR = "game_data_import";
    private static final String EXTERNAL_STAGE_ROOT = ".nx2a-data-import";
    private static final String JOURNAL_FILE = "commit.json";
    private static final String READY_FILE = "ready.json";
    private static final int STREAM_BUF_BYTES = 256 * 1024;
    private static final long PROGRESS_INTERVAL_MS = 200;
    private static final int FULL_STAT_CHECK_LIMIT = 2000;

    private static final Set<String> ALLOWED_DIRS =
            Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                    "mods", "RomFS", "aoc", "sysdata")));
    private static final Set<String> ALLOWED_FILES =
            Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                    "shaders.dmsv", "nintendo_ext.ttf", "standard.ttf",
                    "fpslock.tsv", "env.txt", "settings.txt", "nx2a-data.json")));

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Object LOCK = new Object();
    private static WeakReference<Runnable> listener = new WeakReference<>(null);

    // Guarded by LOCK.
    private static boolean inventoryChecked;
    private static boolean paired;
    private static Inventory cachedInventory;
    private static String inventoryError;
    private static boolean readyCached;
    private static boolean workerRunning;
    private static boolean picking;
    private static String phaseMessage;
    private static boolean indeterminate;
    private static int doneFiles;
    private static int totalFiles;
    private static long doneBytes;
    private static long totalBytes;
    private static String currentFile;
    private static String errorMessage;

    private GameDataImport() {}

    static void setListener(Runnable runnable) {
        synchronized (LOCK) {
            listener = new WeakReference<>(runnable);
        }
    }

    static void clearListener(Runnable runnable) {
        synchronized (LOCK) {
            if (listener.get() == runnable) listener.clear();
        }
    }

    static boolean isPaired(Context context) {
        ensureInventoryLoaded(context);
        synchronized (LOCK) {
            return paired;
        }
    }

    static boolean isBusy() {
        synchronized (LOCK) {
            return workerRunning || picking;
        }
    }

    /**
     * Launch gate. An APK without a paired inventory is always ready. An
     * invalid inventory or a running import/picker blocks launch. The ready
     * marker only counts together with a successful live-presence probe.
     */
    static boolean isReadyForLaunch(Context context) {
        ensureInventoryLoaded(context);
        Inventory inv;
        synchronized (LOCK) {
            if (!paired) return true;
            if (inventoryError != null || cachedInventory == null) return false;
            if (workerRunning || picking) return false;
            if (readyCached) return true;
            inv = cachedInventory;
        }
        // The inventory is immutable once loaded, so the disk probe runs
        // outside the lock.
        boolean ready = isReadyOnDisk(context.getApplicationContext(), inv);
        synchronized (LOCK) {
            if (ready) readyCached = true;
        }
        return ready;
    }

    /**
     * Resumes an interrupted commit recorded in the no-backup journal. Without
     * a journal nothing is started; the ready state is only refreshed and, when
     * the data is proven ready, stale staging folders are removed.
     */
    static void resumePendingIfNeeded(Context context) {
        ensureInventoryLoaded(context);
        Context appContext = context.getApplicationContext();
        synchronized (LOCK) {
            if (!paired || cachedInventory == null || inventoryError != null) return;
            if (workerRunning || readyCached) return;
            File metaDir = new File(appContext.getNoBackupFilesDir(), INTERNAL_META_DIR);
            Path journalPath = new File(metaDir, JOURNAL_FILE).toPath();
            if (!Files.exists(journalPath, LinkOption.NOFOLLOW_LINKS)) {
                // No interrupted commit to recover.
                if (isReadyOnDisk(appContext, cachedInventory)) {
                    readyCached = true;
                    // Reclaim orphaned staging folders from an earlier run.
                    File ext = appContext.getExternalFilesDir(null);
                    if (ext != null) cleanupStaleStaging(new File(ext, EXTERNAL_STAGE_ROOT));
                }
                return;
            }
            workerRunning = true;
            indeterminate = true;
            phaseMessage = "Verifying and resuming interrupted game data commit...";
            errorMessage = null;
        }
        notifyListener();
        new Thread(() -> runWorker(appContext, null), "game-data-recover").start();
    }

    static Snapshot snapshot(Context context) {
        ensureInventoryLoaded(context);
        synchronized (LOCK) {
            if (!paired) {
                return new Snapshot(false, true, false, false, false, 0, "", null);
            }
            // Refresh the ready state with the same probe as the launch gate.
            if (!workerRunning && !readyCached && cachedInventory != null
                    && inventoryError == null) {
                readyCached = isReadyOnDisk(context.getApplicationContext(),
                        cachedInventory);
            }
            boolean busy = workerRunning || picking;
            if (inventoryError != null || cachedInventory == null) {
                return new Snapshot(true, false, busy, true, false, 0,
                        "Game data: Invalid APK inventory", inventoryError);
            }
            if (readyCached) {
                return new Snapshot(true, true, busy, false, false, 1000,
                        String.format(Locale.US, "Game data: Ready (%d files, %s)",
                                cachedInventory.files.size(),
                                formatBytes(cachedInventory.totalBytes)), null);
            }
            if (workerRunning) {
                int permille = totalBytes > 0
                        ? (int) Math.min(1000, (doneBytes * 1000) / totalBytes) : 0;
                // A phase message replaces the byte/file progress text.
                String message = (phaseMessage != null && !phaseMessage.isEmpty())
                        ? phaseMessage
                        : String.format(Locale.US,
                                "Importing game data: %d / %d files (%s / %s, %.1f%%)%s",
                                doneFiles, totalFiles,
                                formatBytes(doneBytes), formatBytes(totalBytes),
                                permille / 10.0,
                                (currentFile != null && !currentFile.isEmpty())
                                        ? "\n" + currentFile : "");
                return new Snapshot(true, false, true, false, indeterminate, permille,
                        message, null);
            }
            if (picking) {
                return new Snapshot(true, false, true, false, true, 0,
                        "Select the paired game data ZIP...", null);
            }
            return new Snapshot(true, false, false, false, false, 0,
                    String.format(Locale.US,
                            "Game data: Not imported (%d files, %s required)",
                            cachedInventory.files.size(),
                            formatBytes(cachedInventory.totalBytes)),
                    errorMessage);
        }
    }

    /** Opens SAF single-file picker. Caller must pass an Activity context. */
    static void openPicker(Activity activity) {
        ensureInventoryLoaded(activity);
        synchronized (LOCK) {
            if (!paired || cachedInventory == null || inventoryError != null
                    || readyCached || workerRunning || picking || DriverFlow.isBusy()) return;
            picking = true;
            errorMessage = null;
        }
        notifyListener();
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, new String[] {
                        "application/zip", "application/x-zip-compressed",
                        "application/octet-stream" });
        try {
            activity.startActivityForResult(intent, REQUEST_GAME_DATA);
        } catch (RuntimeException e) {
            Log.e(TAG, "[RED] Cannot open game data ZIP picker", e);
            synchronized (LOCK) {
                picking = false;
                errorMessage = "Cannot open file picker: " + safeMsg(e);
            }
            notifyListener();
        }
    }

    static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_GAME_DATA) return;
        Uri uri = resultCode == Activity.RESULT_OK && data != null ? data.getData() : null;
        Context appContext = activity.getApplicationContext();
        synchronized (LOCK) {
            picking = false;
            if (uri == null || !paired || cachedInventory == null) {
                notifyListener();
                return;
            }
            if (inventoryError != null || readyCached || workerRunning) {
                notifyListener();
                return;
            }
            workerRunning = true;
            indeterminate = true;
            doneFiles = 0;
            totalFiles = cachedInventory.files.size();
            doneBytes = 0;
            totalBytes = cachedInventory.totalBytes;
            currentFile = null;
            phaseMessage = "Checking storage and existing files...";
            errorMessage = null;
        }
        notifyListener();
        new Thread(() -> runWorker(appContext, uri), "game-data-import").start();
    }

    private static void ensureInventoryLoaded(Context context) {
        synchronized (LOCK) {
            if (inventoryChecked) return;
        }
        Context appContext = context.getApplicationContext();
        boolean hasAsset = false;
        Inventory inv = null;
        String err = null;
        try {
            // The presence of the inventory asset marks an APK with paired
            // game data.
            byte[] rawInventory = readAssetBounded(appContext, ASSET_PATH,
                    MAX_INVENTORY_BYTES);
            if (rawInventory != null) {
                hasAsset = true;
                inv = parseInventory(rawInventory, appContext.getPackageName(),
                        sha256Hex(rawInventory));
            }
        } catch (Exception e) {
            hasAsset = true;
            err = safeMsg(e);
            Log.e(TAG, "[RED] Invalid paired game data inventory", e);
        }
        synchronized (LOCK) {
            if (inventoryChecked) return;
            inventoryChecked = true;
            paired = hasAsset;
            cachedInventory = inv;
            inventoryError = err;
            if (hasAsset && inv != null && err == null) {
                readyCached = isReadyOnDisk(appContext, inv);
            }
        }
    }

    private static byte[] readAssetBounded(Context context, String path, int cap)
            throws IOException {
        InputStream in;
        try {
            in = context.getAssets().open(path);
        } catch (FileNotFoundException notPaired) {
            return null;
        }
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[16384];
            for (;;) {
                int read = input.read(chunk);
                if (read == -1) break;
                if (out.size() + read > cap) {
                    throw new IOException("APK inventory exceeds " + (cap / (1024 * 1024))
                            + " MiB limit");
                }
                out.write(chunk, 0, read);
            }
            return out.toByteArray();
        }
    }

    private static Inventory parseInventory(byte[] bytes, String expectedPackage, String sha)
            throws IOException {
        int schema = -1;
        String pkg = null;
        boolean filesPresent = false;
        long total = 0;
        LinkedHashMap<String, FileSpec> files = new LinkedHashMap<>();
        HashSet<String> directories = new HashSet<>();
        LinkedHashSet<String> topLevels = new LinkedHashSet<>();
        try (JsonReader reader = new JsonReader(new InputStreamReader(
                new ByteArrayInputStream(bytes), StandardCharsets.UTF_8))) {
            if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                throw new IOException("inventory.json root must be a JSON object");
            }
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if ("schema".equals(name)) {
                    long value = readNonNegativeLong(reader, "schema");
                    if (value > Integer.MAX_VALUE) {
                        throw new IOException("schema out of range");
                    }
                    schema = (int) value;
                } else if ("package".equals(name)) {
                    if (reader.peek() != JsonToken.STRING) {
                        throw new IOException("inventory.json package must be a string");
                    }
                    pkg = reader.nextString();
                } else if ("files".equals(name)) {
                    filesPresent = true;
                    if (reader.peek() != JsonToken.BEGIN_ARRAY) {
                        throw new IOException("inventory.json files must be an array");
                    }
                    reader.beginArray();
                    while (reader.hasNext()) {
                        FileSpec file = parseFileSpec(reader);
                        String top = validateInventoryPath(file.path);
                        // No path may be both a file and an ancestor directory
                        // of another path.
                        if (files.containsKey(file.path)) {
                            throw new IOException("Duplicate path in inventory.json: " + file.path);
                        }
                        if (directories.contains(file.path)) {
                            throw new IOException("Path conflicts with directory in inventory.json: " + file.path);
                        }
                        for (int index = file.path.indexOf('/'); index > 0;
                                index = file.path.indexOf('/', index + 1)) {
                            String directoryPath = file.path.substring(0, index);
                            if (files.containsKey(directoryPath)) {
                                throw new IOException("Directory conflicts with file in inventory.json: " + directoryPath);
                            }
                            directories.add(directoryPath);
                        }
                        if (Long.MAX_VALUE - total < file.size) {
                            throw new IOException("Total inventory size overflows 64-bit integer");
                        }
                        total += file.size;
                        files.put(file.path, file);
                        topLevels.add(top);
                    }
                    reader.endArray();
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            if (reader.peek() != JsonToken.END_DOCUMENT) {
                throw new IOException("Trailing data in inventory.json");
            }
        }

        if (schema != SCHEMA_VERSION) {
            throw new IOException("Unsupported inventory.json schema: " + schema);
        }
        if (pkg == null || !pkg.equals(expectedPackage)) {
            throw new IOException("inventory.json package mismatch: expected "
                    + expectedPackage + ", got " + pkg);
        }
        if (!filesPresent || files.isEmpty()) {
            throw new IOException("inventory.json contains no files");
        }
        return new Inventory(pkg, sha, Collections.unmodifiableMap(files),
                Collections.unmodifiableList(new ArrayList<>(topLevels)), total);
    }

    private static FileSpec parseFileSpec(JsonReader reader) throws IOException {
        if (reader.peek() != JsonToken.BEGIN_OBJECT) {
            throw new IOException("inventory.json file entry must be an object");
        }
        reader.beginObject();
        String path = null;
        long size = -1;
        String sha = null;
        while (reader.hasNext()) {
            String name = reader.nextName();
            if ("path".equals(name)) {
                if (reader.peek() != JsonToken.STRING) {
                    throw new IOException("file.path must be a string");
                }
                path = reader.nextString();
            } else if ("size".equals(name)) {
                size = readNonNegativeLong(reader, "file.size");
            } else if ("sha256".equals(name)) {
                if (reader.peek() != JsonToken.STRING) {
                    throw new IOException("file.sha256 must be a string");
                }
                sha = reader.nextString();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        if (path == null || path.isEmpty()) {
            throw new IOException("inventory.json entry missing path");
        }
        if (size < 0) {
            throw new IOException("inventory.json entry missing size: " + path);
        }
        if (!isValidSha256Hex(sha)) {
            throw new IOException("Invalid sha256 in inventory.json for " + path);
        }
        return new FileSpec(path, size, sha);
    }

    private static long readNonNegativeLong(JsonReader reader, String field)
            throws IOException {
        if (reader.peek() != JsonToken.NUMBER) {
            throw new IOException(field + " must be an integer");
        }
        try {
            long value = reader.nextLong();
            if (value < 0) {
                throw new IOException(field + " must be non-negative");
            }
            return value;
        } catch (NumberFormatException e) {
            throw new IOException(field + " must be a 64-bit integer", e);
        }
    }

    private static boolean isValidSha256Hex(String value) {
        if (value == null || value.length() != 64) return false;
        for (int index = 0; index < 64; ++index) {
            char c = value.charAt(index);
            if ((c < '0' || c > '9') && (c < 'a' || c > 'f')) return false;
        }
        return true;
    }

    /** Strong relative-path validation. Returns the top-level segment. */
    private static String validatePathSyntax(String path) throws IOException {
        if (path == null || path.isEmpty()
                || path.startsWith("/") || path.endsWith("/")
                || path.indexOf('\\') >= 0 || path.indexOf('\u0000') >= 0
                || (path.length() >= 2 && path.charAt(1) == ':'
                && Character.isLetter(path.charAt(0)))) {
            throw new IOException("Invalid relative path: " + path);
        }
        String[] segments = path.split("/", -1);
        for (String segment : segments) {
            if (segment.isEmpty() || ".".equals(segment) || "..".equals(segment)) {
                throw new IOException("Invalid path segment in: " + path);
            }
        }
        return segments[0];
    }

    private static String validateInventoryPath(String path) throws IOException {
        String top = validatePathSyntax(path);
        boolean nested = path.indexOf('/') >= 0;
        if ((nested ? !ALLOWED_DIRS.contains(top) : !ALLOWED_FILES.contains(top))) {
            throw new IOException("Disallowed payload path in inventory: " + path);
        }
        return top;
    }

    /**
     * Requires a ready marker matching this APK's package and inventory digest,
     * then checks the live tree with verifyLivePresence(). Any failure,
     * including unavailable storage, counts as not ready.
     */
    private static boolean isReadyOnDisk(Context context, Inventory inventory) {
        File metaDir = new File(context.getNoBackupFilesDir(), INTERNAL_META_DIR);
        if (!hasMatchingReadyMarker(metaDir, inventory)) return false;
        File externalRoot = context.getExternalFilesDir(null);
        return externalRoot != null && verifyLivePresence(externalRoot, inventory);
    }

    private static boolean hasMatchingReadyMarker(File metaDir, Inventory inventory) {
        try {
            Path ready = new File(metaDir, READY_FILE).toPath();
            if (!Files.isRegularFile(ready, LinkOption.NOFOLLOW_LINKS)
                    || Files.size(ready) > MAX_META_BYTES) return false;
            JSONObject json = new JSONObject(new String(Files.readAllBytes(ready),
                    StandardCharsets.UTF_8));
            return json.optInt("schema", -1) == SCHEMA_VERSION
                    && inventory.packageName.equals(json.optString("package", ""))
                    && inventory.digest.equals(json.optString("inventorySha256", ""));
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean verifyLivePresence(File externalRoot, Inventory inventory) {
        try {
            if (!Files.isDirectory(externalRoot.toPath(), LinkOption.NOFOLLOW_LINKS)) {
                return false;
            }
            for (String top : inventory.topLevels) {
                Path path = new File(externalRoot, top).toPath();
                if (ALLOWED_DIRS.contains(top)) {
                    if (!Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)
                            || !Files.isReadable(path)) return false;
                    // A top-level directory must not be empty.
                    try (DirectoryStream<Path> children = Files.newDirectoryStream(path)) {
                        if (!children.iterator().hasNext()) return false;
                    }
                } else {
                    FileSpec file = inventory.files.get(top);
                    long requiredSize = "settings.txt".equals(top)
                            ? -1 : (file != null ? file.size : -1);
                    if (!isReadableRegularFile(path, requiredSize)) return false;
                }
            }
            // Small inventories stat every file; large ones only stat files
            // under mods/. settings.txt may differ in size.
            boolean fullStat = inventory.files.size() <= FULL_STAT_CHECK_LIMIT;
            for (FileSpec spec : inventory.files.values()) {
                if (!fullStat && !spec.path.startsWith("mods/")) continue;
                File live = new File(externalRoot, spec.path);
                long expectedSize = "settings.txt".equals(spec.path) ? -1 : spec.size;
                if (!isReadableRegularFile(live.toPath(), expectedSize)) return false;
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static boolean isReadableRegularFile(Path path, long expectedSize)
            throws IOException {
        boolean ok = Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)
                && Files.isReadable(path);
        if (!ok) return false;
        if (expectedSize >= 0 && Files.size(path) != expectedSize) return false;
        return true;
    }

    private static void runWorker(Context appContext, Uri uri) {
        boolean success = false;
        boolean journalWritten = false;
        File stageDir = null;
        String error = null;
        Inventory inv;
        synchronized (LOCK) {
            inv = cachedInventory;
        }
        try {
            File externalRoot = requireExternalRoot(appContext);
            File metaDir = ensureInternalMetaDir(appContext);
            File stageRoot = ensureExternalStageRoot(externalRoot);
            File journalFile = new File(metaDir, JOURNAL_FILE);

            if (isReadyOnDisk(appContext, inv)) {
                // Already proven on disk: only leftovers need cleaning.
                bestEffortCleanup(journalFile, null);
                cleanupStaleStaging(stageRoot);
                success = true;
            } else if (Files.exists(journalFile.toPath(), LinkOption.NOFOLLOW_LINKS)) {
                // Recover an existing journal: verify everything against the APK
                // inventory before moving anything.
                CommitJournal journal = readAndValidateJournal(journalFile, inv);
                File resumeStageDir = new File(stageRoot, journal.stageDirName);
                if (!Files.isDirectory(resumeStageDir.toPath(), LinkOption.NOFOLLOW_LINKS)) {
                    throw new IOException("Interrupted commit cannot be resumed: staging "
                            + "folder is missing (existing files were left untouched)");
                }
                updatePhase("Verifying interrupted commit against APK inventory...", true);
                verifyInterruptedCommit(externalRoot, resumeStageDir, journal, inv);
                updatePhase("Resuming verified game data commit...", true);
                executeCommit(externalRoot, metaDir, resumeStageDir, journal, inv);
                success = true;
            } else if (uri != null) {
                cleanupStaleStaging(stageRoot);
                checkCollisions(externalRoot, inv.topLevels);
                checkFreeSpace(externalRoot, inv.totalBytes);

                String stageName = "stage-" + UUID.randomUUID();
                stageDir = new File(stageRoot, stageName);
                Files.createDirectory(stageDir.toPath());
                updatePhase(null, false);
                streamAndVerifyZip(appContext, uri, inv, stageDir);

                updatePhase("Finalizing game data...", true);
                // Revalidate right before the journal/commit: only a regular
                // settings.txt is tolerated, anything else still blocks.
                Set<String> skipTopLevels = checkCollisions(externalRoot, inv.topLevels);
                CommitJournal journal = new CommitJournal(inv.packageName, inv.digest, stageName,
                        inv.topLevels, skipTopLevels);
                writeJournalAtomic(metaDir, journal);
                journalWritten = true;
                executeCommit(externalRoot, metaDir, stageDir, journal, inv);
                success = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "[RED] Game data operation failed", e);
            error = safeMsg(e);
            if (journalWritten && stageDir != null) {
                try {
                    File ext = appContext.getExternalFilesDir(null);
                    File meta = new File(appContext.getNoBackupFilesDir(), INTERNAL_META_DIR);
                    File journal = new File(meta, JOURNAL_FILE);
                    if (ext != null && Files.isRegularFile(journal.toPath(), LinkOption.NOFOLLOW_LINKS)) {
                        // Move committed top-levels back into staging, then drop
                        // the journal and the staging folder.
                        CommitJournal ownJournal = readAndValidateJournal(journal, inv);
                        undoPartialCommit(ext, stageDir, ownJournal);
                        Files.deleteIfExists(journal.toPath());
                        deleteQuietly(stageDir.toPath());
                    }
                } catch (Exception rollback) {
                    Log.e(TAG, "[RED] Rollback of partial game data commit failed", rollback);
                }
            }
        } finally {
            // Discard this run's staging only when no journal was written. A
            // written journal means the stage may be needed to resume.
            if (!journalWritten && stageDir != null) {
                deleteQuietly(stageDir.toPath());
            }
        }
        synchronized (LOCK) {
            workerRunning = false;
            indeterminate = false;
            currentFile = null;
            phaseMessage = null;
            if (success) {
                readyCached = true;
                errorMessage = null;
            } else if (error != null) {
                errorMessage = error;
            }
        }
        notifyListener();
    }

    private static void streamAndVerifyZip(Context context, Uri uri, Inventory inv, File stageDir)
            throws Exception {
        InputStream raw = context.getContentResolver().openInputStream(uri);
        if (raw == null) throw new IOException("Cannot open selected ZIP");
        byte[] buffer = new byte[STREAM_BUF_BYTES];
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        HashSet<String> seen = new HashSet<>(inv.files.size());
        int processedFiles = 0;
        long processedBytes = 0;
        long lastProgressMs = 0;

        try (ZipInputStream zip = new ZipInputStream(
                new BufferedInputStream(raw, STREAM_BUF_BYTES))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                String name = entry.getName();
                if (entry.isDirectory()) {
                    throw new IOException("ZIP contains disallowed directory entry: " + name);
                }
                validatePathSyntax(name);
                FileSpec expected = inv.files.get(name);
                if (expected == null) {
                    throw new IOException("ZIP contains unexpected file not in APK inventory: " + name);
                }
                if (!seen.add(name)) {
                    throw new IOException("ZIP contains duplicate entry: " + name);
                }
                if (entry.getMethod() != ZipEntry.STORED) {
                    throw new IOException("ZIP entry must use STORED method: " + name);
                }
                long declaredZipSize = entry.getSize();
                if (declaredZipSize != expected.size) {
                    throw new IOException("Size mismatch for " + name + " (expected "
                            + expected.size + ", ZIP has " + declaredZipSize + ")");
                }

                synchronized (LOCK) {
                    currentFile = name;
                }
                long now = SystemClock.uptimeMillis();
                if (now - lastProgressMs >= PROGRESS_INTERVAL_MS) {
                    lastProgressMs = now;
                    notifyListener();
                }

                File target = new File(stageDir, name);
                File parent = target.getParentFile();
                if (parent == null || (!parent.exists() && !parent.mkdirs() && !parent.isDirectory())
                        || Files.isSymbolicLink(parent.toPath())
                        || !Files.isDirectory(parent.toPath(), LinkOption.NOFOLLOW_LINKS)) {
                    throw new IOException("Cannot create safe staging directory for " + name);
                }
                digest.reset();
                long entryBytes = 0;
                try (FileOutputStream out = new FileOutputStream(target)) {
                    for (;;) {
                        int read = zip.read(buffer);
                        if (read == -1) break;
                        entryBytes += read;
                        if (entryBytes > expected.size) {
                            throw new IOException("File exceeds inventory size: " + name);
                        }
                        out.write(buffer, 0, read);
                        digest.update(buffer, 0, read);
                        processedBytes += read;
                        now = SystemClock.uptimeMillis();
                        if (now - lastProgressMs >= PROGRESS_INTERVAL_MS) {
                            lastProgressMs = now;
                            synchronized (LOCK) {
                                doneBytes = processedBytes;
                                doneFiles = processedFiles;
                            }
                            notifyListener();
                        }
                    }
                    // Flush to storage before the entry counts as done.
                    out.getFD().sync();
                }
                zip.closeEntry();
                if (entryBytes != expected.size) {
                    throw new IOException("Truncated file in ZIP: " + name
                            + " (got " + entryBytes + ", expected " + expected.size + ")");
                }
                if (!toLowerHex(digest.digest()).equals(expected.sha256)) {
                    throw new IOException("SHA-256 verification failed for " + name);
                }
                ++processedFiles;
                synchronized (LOCK) {
                    doneFiles = processedFiles;
                    doneBytes = processedBytes;
                }
            }
        }
        if (seen.size() != inv.files.size()) {
            String missing = null;
            for (String path : inv.files.keySet()) {
                if (!seen.contains(path)) {
                    missing = path;
                    break;
                }
            }
            throw new IOException("ZIP is missing " + (inv.files.size() - seen.size())
                    + " required file(s), including " + missing);
        }
    }

    /**
     * Resume safety: finds for every top-level whether it is still staged or
     * already live, then re-checks size and SHA-256 of every inventory file.
     */
    private static void verifyInterruptedCommit(File externalRoot, File stageDir,
            CommitJournal journal, Inventory inv) throws Exception {
        LinkedHashMap<String, File> requiredTopBase = new LinkedHashMap<>();
        for (String top : journal.topLevels) {
            if (journal.skipTopLevels.contains(top)) {
                // Only the preserved settings.txt can be skipped; it must still
                // be a readable regular file.
                if (!isReadableRegularFile(new File(externalRoot, top).toPath(), -1)) {
                    throw new IOException("Preserved settings.txt is missing or unreadable");
                }
                continue;
            }
            boolean staged = Files.exists(new File(stageDir, top).toPath(), LinkOption.NOFOLLOW_LINKS);
            boolean live = Files.exists(new File(externalRoot, top).toPath(), LinkOption.NOFOLLOW_LINKS);
            if (staged && live) {
                throw new IOException("Interrupted commit collision on " + top
                        + " (existing files were left untouched)");
            }
            if (!staged && !live) {
                throw new IOException("Interrupted commit missing " + top
                        + " in both staging and live storage");
            }
            requiredTopBase.put(top, staged ? stageDir : externalRoot);
        }

        byte[] buffer = new byte[STREAM_BUF_BYTES];
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        for (FileSpec spec : inv.files.values()) {
            int slash = spec.path.indexOf('/');
            String top = slash >= 0 ? spec.path.substring(0, slash) : spec.path;
            if (journal.skipTopLevels.contains(top)) continue;
            File base = requiredTopBase.get(top);
            if (base == null) throw new IOException("Missing base directory for " + spec.path);
            File file = new File(base, spec.path);
            if (!isReadableRegularFile(file.toPath(), spec.size)) {
                throw new IOException("Interrupted commit verification failed (missing or size mismatch): " + spec.path);
            }
            digest.reset();
            try (InputStream in = new BufferedInputStream(new FileInputStream(file), STREAM_BUF_BYTES)) {
                for (;;) {
                    int read = in.read(buffer);
                    if (read == -1) break;
                    digest.update(buffer, 0, read);
                }
            }
            if (!toLowerHex(digest.digest()).equals(spec.sha256)) {
                throw new IOException("Interrupted commit SHA-256 mismatch for " + spec.path);
            }
        }
    }

    /**
     * Every listed top-level must be absent from external storage, except an
     * existing regular settings.txt, which is kept as it is. Any other existing
     * name, including an empty directory or a non-regular settings.txt, blocks
     * the import. Returns the tolerated top-levels so the journal records them
     * and the commit skips just those entries.
     */
    private static Set<String> checkCollisions(File externalRoot, List<String> topLevels)
            throws IOException {
        LinkedHashSet<String> skipped = new LinkedHashSet<>();
        ArrayList<String> blocking = new ArrayList<>();
        for (String top : topLevels) {
            Path target = new File(externalRoot, top).toPath();
            if (!Files.exists(target, LinkOption.NOFOLLOW_LINKS)) continue;
            if ("settings.txt".equals(top)
                    && Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS)) {
                skipped.add(top);
            } else {
                blocking.add(top);
            }
        }
        if (!blocking.isEmpty()) {
            throw new IOException("Existing game data found (" + String.join(", ", blocking)
                    + "). First-install import will not overwrite or delete existing data.");
        }
        return skipped;
    }

    private static void checkFreeSpace(File root, long requiredBytes) throws IOException {
        StatFs stat = new StatFs(root.getAbsolutePath());
        long available = stat.getAvailableBytes();
        long needed = requiredBytes > Long.MAX_VALUE - FREE_SPACE_MARGIN
                ? Long.MAX_VALUE : requiredBytes + FREE_SPACE_MARGIN;
        if (available < needed) {
            throw new IOException(String.format(Locale.US,
                    "Not enough free storage: need %s, only %s available",
                    formatBytes(needed), formatBytes(available)));
        }
    }

    private static void executeCommit(File externalRoot, File metaDir, File stageDir,
            CommitJournal journal, Inventory inv) throws Exception {
        for (String top : journal.topLevels) {
            if (journal.skipTopLevels.contains(top)) continue;
            Path source = new File(stageDir, top).toPath();
            Path target = new File(externalRoot, top).toPath();
            boolean sourceExists = Files.exists(source, LinkOption.NOFOLLOW_LINKS);
            boolean targetExists = Files.exists(target, LinkOption.NOFOLLOW_LINKS);
            if (sourceExists && !targetExists) {
                moveSameVolume(source, target);
            } else if (!sourceExists && targetExists) {
                // previously committed move — skip (idempotent resume)
            } else if (sourceExists) {
                throw new IOException("Destination collision while committing " + top);
            } else {
                throw new IOException("Staged entry missing during commit: " + top);
            }
        }
        // READY first, then remove the journal, then remove this run's staging.
        // A crash before READY always keeps the journal.
        writeReadyMarkerAtomic(metaDir, inv);
        bestEffortCleanup(new File(metaDir, JOURNAL_FILE), stageDir);
    }

    /**
     * Removes the journal and staging after READY is published; failures are
     * only logged so they never block already-verified game data.
     */
    private static void bestEffortCleanup(File journalFile, File stageDir) {
        try {
            if (journalFile != null) Files.deleteIfExists(journalFile.toPath());
        } catch (Exception cleanup) {
            Log.w(TAG, "Best-effort journal cleanup failed", cleanup);
        }
        if (stageDir != null) deleteQuietly(stageDir.toPath());
    }

    /** Failed partial commit rollback: moves committed top-levels back into staging. */
    private static void undoPartialCommit(File externalRoot, File stageDir, CommitJournal journal)
            throws IOException {
        for (String top : journal.topLevels) {
            if (journal.skipTopLevels.contains(top)) continue;
            Path source = new File(stageDir, top).toPath();
            Path target = new File(externalRoot, top).toPath();
            if (!Files.exists(source, LinkOption.NOFOLLOW_LINKS)
                    && Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                moveSameVolume(target, source);
            }
        }
    }

    private static void moveSameVolume(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException notAtomic) {
            if (!source.toFile().renameTo(target.toFile())) {
                throw new IOException("Failed to move " + source.getFileName()
                        + " into app storage", notAtomic);
            }
        }
    }

    private static void writeJournalAtomic(File metaDir, CommitJournal journal)
            throws Exception {
        JSONObject json = new JSONObject();
        json.put("schema", SCHEMA_VERSION);
        json.put("package", journal.packageName);
        json.put("inventorySha256", journal.inventorySha256);
        json.put("stageDir", journal.stageDirName);
        json.put("topLevels", new JSONArray(journal.topLevels));
        json.put("skipTopLevels", new JSONArray(journal.skipTopLevels));
        writeInternalFileAtomic(metaDir, JOURNAL_FILE, json.toString());
    }

    private static CommitJournal readAndValidateJournal(File journalFile, Inventory inv)
            throws IOException {
        Path path = journalFile.toPath();
        if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)
                || Files.size(path) > MAX_META_BYTES) {
            throw new IOException("Invalid commit journal (existing files were left untouched)");
        }
        try {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(path),
                    StandardCharsets.UTF_8));
            if (json.optInt("schema", -1) != SCHEMA_VERSION) {
                throw new IOException("Unsupported commit journal schema");
            }
            String packageName = json.optString("package", "");
            String sha = json.optString("inventorySha256", "");
            String stageDirName = json.optString("stageDir", "");
            if (!inv.packageName.equals(packageName) || !inv.digest.equals(sha)) {
                throw new IOException("Found interrupted commit for a different APK "
                        + "version or package; refusing to modify existing data");
            }
            if (!stageDirName.matches("stage-[A-Za-z0-9_-]+")) {
                throw new IOException("Malformed commit journal stageDir");
            }
            List<String> topLevels = readStringArray(json.getJSONArray("topLevels"));
            if (!topLevels.equals(inv.topLevels)) {
                throw new IOException("Commit journal top-level list does not match APK inventory");
            }
            LinkedHashSet<String> skip = new LinkedHashSet<>(
                    readStringArray(json.optJSONArray("skipTopLevels")));
            // Only settings.txt may be skipped, and only if this APK's
            // inventory carries it.
            for (String name : skip) {
                if (!"settings.txt".equals(name) || !inv.topLevels.contains(name)) {
                    throw new IOException("Commit journal has disallowed skip entry: "
                            + name);
                }
            }
            return new CommitJournal(packageName, sha, stageDirName, topLevels, skip);
        } catch (JSONException e) {
            throw new IOException("Malformed commit journal: " + e.getMessage(), e);
        }
    }

    private static List<String> readStringArray(JSONArray array) throws IOException {
        ArrayList<String> values = new ArrayList<>();
        if (array == null) return values;
        for (int index = 0; index < array.length(); ++index) {
            String value = array.optString(index, "");
            if (value.isEmpty()) {
                throw new IOException("Empty entry in commit journal");
            }
            values.add(value);
        }
        return values;
    }

    private static void writeReadyMarkerAtomic(File metaDir, Inventory inv) throws Exception {
        JSONObject json = new JSONObject();
        json.put("schema", SCHEMA_VERSION);
        json.put("package", inv.packageName);
        json.put("inventorySha256", inv.digest);
        json.put("fileCount", inv.files.size());
        json.put("totalBytes", inv.totalBytes);
        writeInternalFileAtomic(metaDir, READY_FILE, json.toString());
    }

    private static void writeInternalFileAtomic(File dir, String fileName, String content)
            throws Exception {
        File temp = new File(dir, fileName + "." + UUID.randomUUID() + ".tmp");
        File target = new File(dir, fileName);
        if (Files.isSymbolicLink(target.toPath())) {
            throw new IOException("Unsafe internal metadata file: " + fileName);
        }
        try {
            try (FileOutputStream out = new FileOutputStream(temp)) {
                out.write(content.getBytes(StandardCharsets.UTF_8));
                out.getFD().sync();
            }
            Os.chmod(temp.getAbsolutePath(), 0600);
            Files.move(temp.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } finally {
            try { Files.deleteIfExists(temp.toPath()); } catch (IOException ignored) {}
        }
    }

    private static File requireExternalRoot(Context context) throws IOException {
        File root = context.getExternalFilesDir(null);
        if (root == null || (!root.exists() && !root.mkdirs() && !root.isDirectory())) {
            throw new IOException("External app files directory is unavailable");
        }
        return root;
    }

    private static File ensureInternalMetaDir(Context context) throws Exception {
        File directory = new File(context.getNoBackupFilesDir(), INTERNAL_META_DIR);
        Path path = directory.toPath();
        if (Files.isSymbolicLink(path)) {
            throw new IOException("Unsafe internal metadata directory");
        }
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            Files.createDirectory(path);
        }
        if (!Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("Unsafe internal metadata directory");
        }
        // Owner-only access for the journal and ready marker.
        Os.chmod(directory.getAbsolutePath(), 0700);
        return directory;
    }

    private static File ensureExternalStageRoot(File externalRoot) throws IOException {
        File root = new File(externalRoot, EXTERNAL_STAGE_ROOT);
        Path path = root.toPath();
        if (Files.isSymbolicLink(path)) {
            throw new IOException("Unsafe staging directory");
        }
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            Files.createDirectory(path);
        }
        if (!Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("Unsafe staging directory");
        }
        return root;
    }

    private static void cleanupStaleStaging(File stageRoot) {
        Path path = stageRoot.toPath();
        if (!Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) return;
        try (DirectoryStream<Path> children = Files.newDirectoryStream(path)) {
            for (Path child : children) {
                if (child.getFileName().toString().startsWith("stage-")) {
                    deleteQuietly(child);
                }
            }
        } catch (IOException ignored) {}
    }

    private static void deleteQuietly(Path path) {
        try {
            if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return;
            if (Files.isSymbolicLink(path) || !Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
                Files.deleteIfExists(path);
                return;
            }
            try (DirectoryStream<Path> children = Files.newDirectoryStream(path)) {
                for (Path child : children) deleteQuietly(child);
            }
            Files.deleteIfExists(path);
        } catch (IOException ignored) {}
    }

    private static void updatePhase(String message, boolean busy) {
        synchronized (LOCK) {
            phaseMessage = message;
            indeterminate = busy;
        }
        notifyListener();
    }

    private static void notifyListener() {
        MAIN.post(() -> {
            Runnable callback;
            synchronized (LOCK) {
                callback = listener.get();
            }
            if (callback != null) callback.run();
        });
    }

    private static String sha256Hex(byte[] bytes) throws Exception {
        return toLowerHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    private static String toLowerHex(byte[] bytes) {
        final char[] digits = "0123456789abcdef".toCharArray();
        char[] chars = new char[bytes.length * 2];
        for (int index = 0; index < bytes.length; ++index) {
            int value = bytes[index] & 0xff;
            chars[index * 2] = digits[value >>> 4];
            chars[index * 2 + 1] = digits[value & 0x0f];
        }
        return new String(chars);
    }

    private static String formatBytes(long bytes) {
        if (bytes >= 1024L * 1024 * 1024) {
            return String.format(Locale.US, "%.2f GiB", bytes / (1024.0 * 1024 * 1024));
        }
        if (bytes >= 1024L * 1024) {
            return String.format(Locale.US, "%.1f MiB", bytes / (1024.0 * 1024));
        }
        if (bytes >= 1024) {
            return String.format(Locale.US, "%.1f KiB", bytes / 1024.0);
        }
        return bytes + " B";
    }

    private static String safeMsg(Throwable e) {
        String message = e.getMessage();
        return message == null || message.isEmpty() ? e.toString() : message;
    }

    static final class Snapshot {
        final boolean paired;
        final boolean ready;
        final boolean busy;
        final boolean invalidInventory;
        final boolean indeterminate;
        final int progressPermille;
        final String statusText;
        final String errorText;

        Snapshot(boolean paired, boolean ready, boolean busy, boolean invalidInventory,
                boolean indeterminate, int progressPermille, String statusText,
                String errorText) {
            this.paired = paired;
            this.ready = ready;
            this.busy = busy;
            this.invalidInventory = invalidInventory;
            this.indeterminate = indeterminate;
            this.progressPermille = progressPermille;
            this.statusText = statusText;
            this.errorText = errorText;
        }
    }

    private static final class Inventory {
        final String packageName;
        final String digest;
        final Map<String, FileSpec> files;
        final List<String> topLevels;
        final long totalBytes;

        Inventory(String packageName, String digest, Map<String, FileSpec> files,
                List<String> topLevels, long totalBytes) {
            this.packageName = packageName;
            this.digest = digest;
            this.files = files;
            this.topLevels = topLevels;
            this.totalBytes = totalBytes;
        }
    }

    private static final class FileSpec {
        final String path;
        final long size;
        final String sha256;

        FileSpec(String path, long size, String sha256) {
            this.path = path;
            this.size = size;
            this.sha256 = sha256;
        }
    }

    private static final class CommitJournal {
        final String packageName;
        final String inventorySha256;
        final String stageDirName;
        final List<String> topLevels;
        final Set<String> skipTopLevels;

        CommitJournal(String packageName, String inventorySha256, String stageDirName,
                List<String> topLevels, Set<String> skipTopLevels) {
            this.packageName = packageName;
            this.inventorySha256 = inventorySha256;
            this.stageDirName = stageDirName;
            this.topLevels = topLevels;
            this.skipTopLevels = skipTopLevels;
        }
    }
}
