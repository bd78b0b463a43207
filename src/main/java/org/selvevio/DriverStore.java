/*
 * Keeps a user-imported GPU driver in a private gpu_driver folder and records the chosen driver
 * mode in config.txt. importZip checks a ZIP into a staging folder, renames it to a "slot-" folder
 * and then writes the config; loadLocked reads the config back and falls to DEFAULT unless the
 * named slot and library pass every check. All reads and writes go through the one LOCK, so only
 * one thread at a time touches the folder. pinLaunchSlot keeps the slot in use at launch from
 * being deleted by later cleanups.
 */
package org.selvevio;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.system.Os;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

final class DriverStore {
    enum Mode { DEFAULT, SYSTEM, CUSTOM }

    private static final String DIR = "gpu_driver";
    private static final String CFG = "config.txt";
    /**
     * Caps both the raw bytes read from the chosen source and the unpacked bytes counted during
     * import.
     */
    private static final long MAX_BYTES = 64L * 1024 * 1024;
    private static final int MAX_ENTRIES = 64;
    private static final int MAX_META = 64 * 1024;
    private static final int MAX_CFG = 4 * 1024;
    private static final int RAW_COPY_BUFFER_SIZE = 64 * 1024;
    private static final int ELF_HEADER_SIZE = 64;
    /**
     * hasAdrenotools needs every one of these in the app's native library folder before an import
     * is allowed.
     */
    private static final String[] HOOKS = {
        "libadrenotools.so",
        "libhook_impl.so",
        "libmain_hook.so",
        "libfile_redirect_hook.so",
        "libgsl_alloc_hook.so"
    };

    private static final Object LOCK = new Object();
    /**
     * Set once by the first pinLaunchSlot call; nothing in this class clears it, so the pinned
     * slot stays protected for the life of the process.
     */
    private static boolean launchPinned;
    /**
     * Null when the launch mode was not CUSTOM; cleanupSlots skips any folder with this name.
     */
    private static String pinnedSlot;

    private DriverStore() {}

    /**
     * Returns false as soon as one hook is missing or is not a regular file, and also when the
     * native library folder is unknown.
     */
    static boolean hasAdrenotools(Context context) {
        String nativeLibraryDir = context.getApplicationInfo().nativeLibraryDir;
        if (nativeLibraryDir == null || nativeLibraryDir.isEmpty()) return false;
        File dir = new File(nativeLibraryDir);
        for (String hook : HOOKS) {
            if (!new File(dir, hook).isFile()) return false;
        }
        return true;
    }

    static boolean isLaunchPinned() {
        synchronized (LOCK) {
            return launchPinned;
        }
    }

    /**
     * Only the first call reads the state and pins it; later calls do nothing, and cleanup starts
     * only on that first call.
     */
    static void pinLaunchSlot(Context context) {
        boolean shouldCleanup = false;
        synchronized (LOCK) {
            if (!launchPinned) {
                State state = loadLocked(context);
                pinnedSlot = state.mode == Mode.CUSTOM ? state.slotName : null;
                launchPinned = true;
                shouldCleanup = true;
            }
        }
        // Cleanup runs outside the synchronized block because the worker thread takes LOCK itself.
        if (shouldCleanup) {
            cleanupStaleAsync(context);
        }
    }

    /**
     * Holds LOCK on a separate thread so that disk deletion does not block the caller, and ignores
     * every failure.
     */
    static void cleanupStaleAsync(Context context) {
        Context appContext = context.getApplicationContext();
        // The application context is captured so the thread keeps no reference to a shorter-lived
        // caller context.
        new Thread(() -> {
            synchronized (LOCK) {
                try {
                    Path root = appContext.getFilesDir().toPath().resolve(DIR);
                    if (!Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS)) return;
                    State state = loadLocked(appContext);
                    // Keeps the configured slot and, through cleanupSlots, the pinned slot; stage
                    // folders and all other slots are removed.
                    cleanupSlots(root, state.mode == Mode.CUSTOM ? state.slotName : null);
                } catch (Exception ignored) {}
            }
        }, "gpu-driver-cleanup").start();
    }

    static State load(Context context) {
        synchronized (LOCK) {
            return loadLocked(context);
        }
    }

    /**
     * Callers must hold LOCK. Any exception, missing file or failed check yields DEFAULT, so a
     * broken folder never stops the caller.
     */
    private static State loadLocked(Context context) {
        try {
            Path root = context.getFilesDir().toPath().resolve(DIR);
            Path cfg = root.resolve(CFG);
            // The size check runs after isRegularFile with NOFOLLOW_LINKS, so a symlinked config
            // is treated as absent.
            if (!Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS) || !Files.isRegularFile(cfg, LinkOption.NOFOLLOW_LINKS) || Files.size(cfg) > MAX_CFG)
                return new State(Mode.DEFAULT, null, null, null);

            byte[] data;
            try (InputStream input = Files.newInputStream(cfg, LinkOption.NOFOLLOW_LINKS)) {
                data = readBounded(input, MAX_CFG, "Driver config too large");
            }
            String mode = "";
            String slot = "";
            String lib = "";
            String name = "";
            // Keys may come in any order; a repeated key keeps its last value, and unknown lines
            // are ignored.
            for (String line : new String(data, StandardCharsets.UTF_8).split("\n")) {
                line = line.trim();
                if (line.startsWith("mode="))      mode = line.substring(5);
                else if (line.startsWith("slot=")) slot = line.substring(5);
                else if (line.startsWith("lib="))  lib  = line.substring(4);
                else if (line.startsWith("name=")) name = line.substring(5);
            }

            // "mode=system" wins regardless of any slot or lib lines.
            if ("system".equals(mode)) return new State(Mode.SYSTEM, null, null, null);
            // Example: "mode=custom\nslot=slot-ab12\nlib=libx.so\nname=My" gives CUSTOM only if
            // gpu_driver/slot-ab12 is a real folder holding a real libx.so with no write bits.
            if ("custom".equals(mode) && validSlot(slot) && validLib(lib)) {
                Path soPath = root.resolve(slot).resolve(lib);
                // The imported library must not carry any write permission bits.
                if (Files.isDirectory(root.resolve(slot), LinkOption.NOFOLLOW_LINKS)
                    && Files.isRegularFile(soPath, LinkOption.NOFOLLOW_LINKS)
                    && (Os.lstat(soPath.toString()).st_mode & 0222) == 0)
                    return new State(Mode.CUSTOM, lib, cleanName(name, lib), slot);
            }
        } catch (Exception ignored) {}
        return new State(Mode.DEFAULT, null, null, null);
    }

    /**
     * Writes the config before removing slots, so a failed write leaves the old slots in place;
     * only the pinned slot survives.
     */
    static State setSystem(Context context) throws Exception {
        synchronized (LOCK) {
            Path root = ensureRoot(context);
            writeConfigAtomic(root, "mode=system\n");
            cleanupSlots(root, null);
            return new State(Mode.SYSTEM, null, null, null);
        }
    }

    /**
     * Never creates the root folder; when it is absent there is nothing to remove. A symlinked
     * config is left alone rather than deleted through.
     */
    static State resetDefault(Context context) throws Exception {
        synchronized (LOCK) {
            Path root = context.getFilesDir().toPath().resolve(DIR);
            if (Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS)) {
                Path cfg = root.resolve(CFG);
                if (!Files.isSymbolicLink(cfg)) Files.deleteIfExists(cfg);
                cleanupSlots(root, null);
            }
            return new State(Mode.DEFAULT, null, null, null);
        }
    }

    /**
     * Order matters: stage, check, make read-only, rename, write config, then clean up. The
     * finally block undoes the rename if the config write fails, so config.txt never names a slot
     * that was removed.
     */
    static State importZip(Context context, Uri uri) throws Exception {
        synchronized (LOCK) {
            if (!hasAdrenotools(context)) throw new IOException("This APK does not include libadrenotools hooks");

            Path root = ensureRoot(context);
            // A random id keeps the staging and slot names from clashing with earlier imports, and
            // the final name passes validSlot.
            String id = UUID.randomUUID().toString();
            String slot = "slot-" + id;
            Path staging = root.resolve(".stage-" + id);
            Path finalSlot = root.resolve(slot);
            Files.createDirectory(staging);
            Os.chmod(staging.toString(), 0700);

            boolean completed = false;
            boolean renamed = false;
            try {
                byte[] meta = null;
                String libraryName = null;
                Path libraryPath = null;
                String libraryParent = null;
                String metaParent = null;
                int entryCount = 0;
                long totalBytes = 0L;
                byte[] libraryHeader = new byte[ELF_HEADER_SIZE];
                int libraryHeaderSize = 0;
                byte[] buffer = new byte[RAW_COPY_BUFFER_SIZE];
                HashSet<String> paths = new HashSet<>();

                // The stream is closed through the zip wrapper in the try-with-resources below; a
                // null result is reported as an unreadable ZIP.
                InputStream raw = context.getContentResolver().openInputStream(uri);
                if (raw == null) throw new IOException("Cannot open selected ZIP");
                // Counts bytes pulled from the source, which limits the compressed size;
                // totalBytes below limits the unpacked size.
                InputStream limited = new FilterInputStream(raw) {
                    private long count;

                    @Override
                    public int read() throws IOException {
                        int value = in.read();
                        if (value >= 0 && ++count > MAX_BYTES)
                            throw new IOException("Driver ZIP exceeds 64 MiB limit");
                        return value;
                    }

                    @Override
                    public int read(byte[] bytes, int offset, int length) throws IOException {
                        int read = in.read(bytes, offset, length);
                        if (read > 0 && (count += read) > MAX_BYTES)
                            throw new IOException("Driver ZIP exceeds 64 MiB limit");
                        return read;
                    }
                };

                // Entries are checked one at a time as they stream in; nothing is written outside
                // the staging folder.
                try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(limited, RAW_COPY_BUFFER_SIZE))) {
                    ZipEntry entry;
                    while ((entry = zip.getNextEntry()) != null) {
                        entryCount++;
                        if (entryCount > MAX_ENTRIES)
                            throw new IOException("Driver ZIP has too many entries");
                        // Rejects unsafe or repeated names before any data is read and returns the
                        // name without a trailing slash.
                        String path = checkZipPath(entry, paths);

                        if (entry.isDirectory()) {
                            // A directory entry that still yields a byte is rejected rather than
                            // silently skipped.
                            if (zip.read() != -1) throw new IOException("ZIP directory entry contains data");
                            zip.closeEntry();
                            continue;
                        }

                        int slashIndex = path.lastIndexOf('/');
                        String parent = slashIndex >= 0 ? path.substring(0, slashIndex) : "";
                        String fileName = slashIndex >= 0 ? path.substring(slashIndex + 1) : path;
                        // Example: "meta.json" gives depth 1, "drv/meta.json" depth 2 and
                        // "a/b/meta.json" depth 3, which is rejected for meta.json and for the
                        // library.
                        int depth = slashIndex < 0 ? 1 : path.split("/", -1).length;

                        if (fileName.equals("meta.json")) {
                            if (depth > 2) throw new IOException("meta.json must be at ZIP root or in one folder");
                            if (meta != null) throw new IOException("ZIP contains multiple meta.json files");
                            meta = readBounded(zip, MAX_META, "meta.json exceeds 64 KiB limit");
                            metaParent = parent;
                            // meta.json counts toward the same unpacked total as every other
                            // entry.
                            totalBytes += meta.length;
                            if (totalBytes > MAX_BYTES)
                                throw new IOException("Driver ZIP exceeds 64 MiB limit");
                            zip.closeEntry();
                            continue;
                        }

                        if (fileName.endsWith(".so")) {
                            if (depth > 2) throw new IOException("Driver .so must be at ZIP root or in one folder");
                            if (libraryName != null) throw new IOException("ZIP contains multiple .so libraries");
                            libraryName = fileName;
                            libraryParent = parent;
                            // The name is checked before the file is created, so it cannot leave
                            // the staging folder.
                            if (!validLib(libraryName)) throw new IOException("Invalid driver library name: " + libraryName);
                            libraryPath = staging.resolve(libraryName);
                            try (FileOutputStream output = new FileOutputStream(libraryPath.toFile())) {
                                int read;
                                while ((read = zip.read(buffer)) != -1) {
                                    totalBytes += read;
                                    if (totalBytes > MAX_BYTES)
                                        throw new IOException("Driver library exceeds 64 MiB limit");
                                    // Keep the first bytes for the ELF header check.
                                    if (libraryHeaderSize < ELF_HEADER_SIZE) {
                                        // Only the first 64 bytes across all reads are kept; a
                                        // first read of 10 bytes and a second of 100 fill 10 and
                                        // then 54.
                                        int copyCount = Math.min(read, ELF_HEADER_SIZE - libraryHeaderSize);
                                        System.arraycopy(buffer, 0, libraryHeader, libraryHeaderSize, copyCount);
                                        libraryHeaderSize += copyCount;
                                    }
                                    output.write(buffer, 0, read);
                                }
                                // Syncs the file to disk before it can be renamed into place and
                                // named in the config.
                                output.getFD().sync();
                            }
                            zip.closeEntry();
                            continue;
                        }

                        // Any other entry is read to its end so the size limit also covers it, but
                        // its data is thrown away.
                        int read;
                        while ((read = zip.read(buffer)) != -1) {
                            totalBytes += read;
                            if (totalBytes > MAX_BYTES)
                                throw new IOException("Driver ZIP exceeds 64 MiB limit");
                        }
                        zip.closeEntry();
                    }
                }

                if (entryCount == 0) throw new IOException("Selected file is not a valid ZIP or is empty");
                if (meta == null) throw new IOException("Driver ZIP is missing meta.json");
                if (libraryName == null || libraryPath == null) throw new IOException("Driver ZIP has no .so library");
                // Both must share a parent: both at the root ("" and "") or both in the same
                // single folder.
                if (!metaParent.equals(libraryParent)) throw new IOException("meta.json and " + libraryName + " must be in the same folder");
                // The ELF header is checked from the saved bytes, so the library is not read a
                // second time.
                checkArm64Elf(libraryHeader, libraryHeaderSize);

                JSONObject json;
                try {
                    json = new JSONObject(new String(meta, StandardCharsets.UTF_8));
                } catch (JSONException error) {
                    throw new IOException("Malformed meta.json: " + error.getMessage());
                }
                // schemaVersion is optional, but when present it must be the integer 1.
                if (json.has("schemaVersion")) {
                    Object version = json.opt("schemaVersion");
                    if (!(version instanceof Integer) || (Integer) version != 1)
                        throw new IOException("Unsupported meta.json schemaVersion");
                }
                // The library name declared in meta.json must match the .so file actually found,
                // after trimming.
                String declaredLibrary = json.optString("libraryName", "").trim();
                if (!validLib(declaredLibrary) || !declaredLibrary.equals(libraryName))
                    throw new IOException("meta.json libraryName does not match " + libraryName);
                // minApi is optional; when present it must be an integer no greater than the
                // device's SDK_INT.
                if (json.has("minApi")) {
                    Object api = json.opt("minApi");
                    if (!(api instanceof Integer))
                        throw new IOException("Invalid minApi in meta.json");
                    if (Build.VERSION.SDK_INT < (Integer) api)
                        throw new IOException("Driver requires Android API " + api + " (device is API " + Build.VERSION.SDK_INT + ")");
                }
                String displayName = cleanName(json.optString("name", ""), libraryName);

                // Removing every write bit is what the loadLocked check requires; a library with
                // write bits would make the slot load as DEFAULT.
                Os.chmod(libraryPath.toString(), 0400);
                Os.rename(staging.toString(), finalSlot.toString());
                renamed = true;
                // The display name has been through cleanName, so it cannot contain a newline that
                // would add extra keys to the config.
                writeConfigAtomic(root, "mode=custom\nslot=" + slot + "\nlib=" + libraryName + "\nname=" + displayName + "\n");
                completed = true;
                // Runs only after the config points at the new slot, so the previous slot is
                // removed only once it is no longer named.
                cleanupSlots(root, slot);
                return new State(Mode.CUSTOM, libraryName, displayName, slot);
            } finally {
                if (!completed) {
                    if (renamed) deleteQuietly(finalSlot);
                    deleteQuietly(staging);
                }
            }
        }
    }

    /**
     * Refuses a symlinked or non-folder root and resets the root to owner-only access on each
     * call.
     */
    private static Path ensureRoot(Context context) throws Exception {
        Path root = context.getFilesDir().toPath().resolve(DIR);
        if (Files.isSymbolicLink(root)) throw new IOException("Unsafe private GPU driver directory");
        if (!Files.exists(root, LinkOption.NOFOLLOW_LINKS)) Files.createDirectory(root);
        if (!Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS)) throw new IOException("Unsafe private GPU driver directory");
        Os.chmod(root.toString(), 0700);
        return root;
    }

    /**
     * Writes and syncs a randomly named temporary file and then moves it over config.txt
     * atomically, so a reader sees either the old or the new content in full.
     */
    private static void writeConfigAtomic(Path root, String content) throws Exception {
        Path target = root.resolve(CFG);
        Path temporary = root.resolve("config." + UUID.randomUUID() + ".tmp");
        if (Files.isSymbolicLink(target)) throw new IOException("Unsafe private GPU driver config");
        try {
            try (FileOutputStream output = new FileOutputStream(temporary.toFile())) {
                output.write(content.getBytes(StandardCharsets.UTF_8));
                output.getFD().sync();
            }
            Os.chmod(temporary.toString(), 0600);
            Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the temporary file is gone and this does nothing; after a
            // failure it removes the partial file.
            try { Files.deleteIfExists(temporary); } catch (IOException ignored) {}
        }
    }

    /**
     * Removes every ".stage-" folder and every "slot-" entry except the active and pinned ones;
     * callers must hold LOCK so no import is staging at the same time.
     */
    private static void cleanupSlots(Path root, String active) {
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(root)) {
            for (Path path : stream) {
                String name = path.getFileName().toString();
                if (name.startsWith(".stage-")) deleteQuietly(path);
                else if (name.startsWith("slot-") && !name.equals(active) && !name.equals(pinnedSlot)) deleteQuietly(path);
            }
        } catch (IOException ignored) {}
    }

    /**
     * Rejects empty, absolute, drive-letter, backslash and NUL names, and any empty, "." or ".."
     * segment. "drv/" becomes "drv", so a folder and a file with the same name count as
     * duplicates.
     */
    private static String checkZipPath(ZipEntry entry, Set<String> paths) throws IOException {
        String name = entry.getName();
        if (name == null || name.isEmpty() || name.startsWith("/") || name.matches("^[A-Za-z]:.*")
            || name.indexOf('\\') >= 0 || name.indexOf('\0') >= 0) throw new IOException("Invalid ZIP path");
        if (entry.isDirectory()) name = name.substring(0, name.length() - 1);
        if (name.isEmpty()) throw new IOException("Invalid ZIP path");
        for (String part : name.split("/", -1))
            if (part.isEmpty() || part.equals(".") || part.equals("..")) throw new IOException("Invalid ZIP path");
        if (!paths.add(name)) throw new IOException("Duplicate ZIP entry: " + name);
        return name;
    }

    /**
     * Allows exactly max bytes and throws once one more would be added; an empty stream returns an
     * empty array.
     */
    private static byte[] readBounded(InputStream input, int max, String error) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
            if (output.size() + read > max) throw new IOException(error);
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    private static void checkArm64Elf(byte[] header, int size) throws IOException {
        // Bytes 16–17 and 18–19 are read as little-endian 16-bit values; headers shorter than 20
        // bytes get 0, which then fails the check.
        int type = size >= 20 ? (header[16] & 0xff) | ((header[17] & 0xff) << 8) : 0;
        int machine = size >= 20 ? (header[18] & 0xff) | ((header[19] & 0xff) << 8) : 0;
        // Requires a full 64-byte header, the ELF magic, and the listed class, byte-order, machine
        // and type values.
        if (size < ELF_HEADER_SIZE || header[0] != 0x7f || header[1] != 'E' || header[2] != 'L' || header[3] != 'F'
            || header[4] != 2 || header[5] != 1 || machine != 183 || type != 3)
            throw new IOException("Driver library is not an ARM64 Android shared library (.so)");
    }

    private static boolean validLib(String name) {
        // Needs a letter or digit first, then only letters, digits, '.', '_' or '-', ending in
        // ".so"; "a.so" is the shortest name allowed, at 4 characters.
        return name != null && name.length() >= 4 && name.length() <= 128 && !name.contains("..") && name.matches("[A-Za-z0-9][A-Za-z0-9._-]*\\.so");
    }

    private static boolean validSlot(String value) {
        // A generated name is "slot-" plus a 36-character UUID, 41 characters in all, within the
        // 80-character cap.
        return value != null && value.length() <= 80 && value.matches("slot-[A-Za-z0-9_-]+");
    }

    /**
     * Drops control characters below 32 and DEL, keeps at most 120 characters, then trims; "\tMy
     * Driver\n" becomes "My Driver", and an empty result falls back.
     */
    private static String cleanName(String value, String fallback) {
        if (value == null) return fallback;
        StringBuilder clean = new StringBuilder();
        for (int i = 0; i < value.length() && clean.length() < 120; i++) {
            char character = value.charAt(i);
            if (character >= 32 && character != 127) clean.append(character);
        }
        String result = clean.toString().trim();
        return result.isEmpty() ? fallback : result;
    }

    /**
     * Deletes a symlink itself rather than its target and recurses only into real folders; errors
     * are ignored, so a partly deleted tree may remain.
     */
    private static void deleteQuietly(Path path) {
        try {
            if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return;
            if (Files.isSymbolicLink(path) || !Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
                Files.deleteIfExists(path);
                return;
            }
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(path)) {
                for (Path entry : stream) deleteQuietly(entry);
            }
            Files.deleteIfExists(path);
        } catch (IOException ignored) {}
    }

    /**
     * Only a CUSTOM state carries a library, display name and slot; the other modes leave all
     * three null.
     */
    static final class State {
        final Mode mode;
        final String libraryName;
        final String displayName;
        final String slotName;

        State(Mode mode, String libraryName, String displayName, String slotName) {
            this.mode = mode;
            this.libraryName = libraryName;
            this.displayName = displayName;
            this.slotName = slotName;
        }

        /**
         * Shows the library name separately only when the display name differs from it.
         */
        String summary() {
            if (mode == Mode.SYSTEM) return "System GPU driver (override)";
            if (mode == Mode.CUSTOM) return displayName != null && !displayName.equals(libraryName)
                ? "Imported: " + displayName + " (" + libraryName + ")"
                : "Imported: " + libraryName;
            return "Build default (bundled or system)";
        }
    }
}
