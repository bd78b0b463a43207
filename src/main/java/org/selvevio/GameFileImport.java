/*
 * Imports the one game file that the game reads from its own folder, game_file/ under the app's
 * external files folder, for a host activity. It opens the system document picker, copies the
 * picked file on a background thread and reports the outcome in dialogs. Static flags track a
 * running copy (importBusy) and an open picker (picking). Result messages are parked in notice and
 * shown by attach, so a message produced while no activity is attached appears on the next
 * attach. The host must forward onResume, onPause and onActivityResult to attach, detach and
 * onActivityResult.
 */
package org.selvevio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.text.format.Formatter;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

final class GameFileImport {
    /**
     * Request code that onActivityResult uses to recognise the picker's reply; it differs from
     * DriverFlow.REQUEST_DRIVER and GameDataImport.REQUEST_GAME_DATA.
     */
    static final int REQUEST_GAME_FILE = 18311;

    private static final String DIR = "game_file";
    private static final String TITLE = "Game File Import";
    private static final String BUSY = "An import is already in progress.";

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * A unit of work run off the main thread; it returns the message to show, or throws to report
     * failure through the exception message.
     */
    private interface Work {
        String run(Context context) throws Exception;
    }

    private interface Done {
        void onDone(String message);
    }

    private static WeakReference<Activity> activity = new WeakReference<>(null);
    /**
     * Message waiting to be shown by attach; null means nothing is pending.
     */
    private static String notice;
    private static boolean importBusy;
    private static boolean picking;

    private GameFileImport() {}

    /**
     * Records the host, then shows a pending notice once and clears it. If the host is finishing
     * or destroyed, the notice stays pending for the next attach.
     */
    static void attach(Activity host) {
        activity = new WeakReference<>(host);
        if (notice == null || host.isFinishing() || host.isDestroyed()) {
            return;
        }
        String message = notice;
        notice = null;
        showMessage(host, TITLE, message);
    }

    /**
     * Clears the reference only when it still points to this host.
     */
    static void detach(Activity host) {
        if (activity.get() == host) {
            activity.clear();
        }
    }

    static boolean isSupported(Context context) {
        return context.getExternalFilesDir(null) != null;
    }

    /**
     * Opens the picker on the UI thread unless storage is unavailable or an import, a pick or a
     * driver action is running; picking stays set until onActivityResult clears it.
     */
    static void openImport(Activity host) {
        host.runOnUiThread(() -> {
            if (host.isFinishing() || host.isDestroyed()) {
                return;
            }
            if (!isSupported(host)) {
                showMessage(host, TITLE, "App storage is unavailable, so no game file can be imported.");
                return;
            }
            if (importBusy || picking || DriverFlow.isBusy()) {
                showMessage(host, TITLE, BUSY);
                return;
            }
            picking = true;
            try {
                host.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("*/*"), REQUEST_GAME_FILE);
            } catch (RuntimeException e) {
                picking = false;
                showNotice("Cannot open the file picker: " + e.getMessage());
            }
        });
    }

    /**
     * Ignores other request codes. A cancelled pick only clears picking; a picked file is copied
     * on a worker thread and the outcome is shown as a notice.
     */
    static void onActivityResult(Activity host, int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_GAME_FILE) {
            return;
        }
        picking = false;
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Uri uri = data.getData();
        runAsync(host, context -> copyIn(context, uri), "Import failed: ",
                GameFileImport::showNotice);
    }

    /**
     * Shows the imported file with its size, or that none is imported; Remove asks first, then
     * deletes the file and reopens this dialog with the outcome.
     */
    static void openManage(Activity host) {
        host.runOnUiThread(() -> {
            if (host.isFinishing() || host.isDestroyed()) {
                return;
            }
            if (importBusy || picking) {
                showMessage(host, "Game File", BUSY);
                return;
            }
            showManage(host, null);
        });
    }

    /**
     * The game keeps its default folder when this returns null.
     */
    static String resolveStartupAocDir(Context context) {
        File file = importedFile(context);
        return file == null ? null : file.getParentFile().getAbsolutePath();
    }

    private static void showManage(Activity host, String extraMessage) {
        if (host.isFinishing() || host.isDestroyed()) {
            return;
        }
        File file = importedFile(host);
        String message = file == null ? "No game file is imported."
                : "Imported game file: " + describe(host, file);
        if (extraMessage != null) {
            message += "\n\n" + extraMessage;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(host)
                .setTitle("Game File")
                .setMessage(message)
                .setPositiveButton("Done", null);
        if (file != null) {
            builder.setNeutralButton("Remove", (dialog, which) -> new AlertDialog.Builder(host)
                    .setTitle("Remove game file")
                    .setMessage("Remove " + file.getName() + "?")
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Remove", (d, w) -> runAsync(host, context -> {
                        Files.deleteIfExists(file.toPath());
                        return "Game file removed.";
                    }, "Remove failed: ", result -> showManage(host, result)))
                    .show());
        }
        builder.show();
    }

    /**
     * Copies into a temporary file beside game_file/, then moves it into place and removes the
     * file imported before, so the folder only ever holds a complete file. On failure the
     * temporary file is removed and the earlier file stays.
     */
    private static String copyIn(Context context, Uri uri) throws Exception {
        String name = displayName(context, uri);
        if (name == null || name.isEmpty() || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0
                || name.equals(".") || name.equals("..")) {
            throw new IOException("Invalid file name: " + name);
        }
        File root = context.getExternalFilesDir(null);
        if (root == null) {
            throw new IOException("App storage is unavailable");
        }
        File temporary = new File(root, "." + DIR + "-" + UUID.randomUUID() + ".tmp");
        try {
            try (InputStream input = context.getContentResolver().openInputStream(uri);
                 FileOutputStream output = new FileOutputStream(temporary)) {
                if (input == null) {
                    throw new IOException("Cannot open the selected file");
                }
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                }
                output.getFD().sync();
            }
            File dir = new File(root, DIR);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + DIR);
            }
            File target = new File(dir, name);
            Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            File[] files = dir.listFiles();
            for (File other : files == null ? new File[0] : files) {
                if (!other.equals(target)) {
                    Files.deleteIfExists(other.toPath());
                }
            }
            return "Imported: " + describe(context, target);
        } finally {
            Files.deleteIfExists(temporary.toPath());
        }
    }

    /**
     * The provider's display name, else the last segment of the URI's path.
     */
    private static String displayName(Context context, Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
        } catch (RuntimeException e) {
            Log.w("nx2a", "Cannot query the picked file's name", e);
        }
        return uri.getLastPathSegment();
    }

    private static File importedFile(Context context) {
        File root = context.getExternalFilesDir(null);
        File[] files = root == null ? null : new File(root, DIR).listFiles(File::isFile);
        return files == null || files.length == 0 ? null : files[0];
    }

    private static String describe(Context context, File file) {
        return file.getName() + " (" + Formatter.formatFileSize(context, file.length()) + ")";
    }

    /**
     * importBusy is set until the main thread has handled the outcome; the worker gets the
     * application context, so the thread holds no reference to the activity.
     */
    private static void runAsync(Activity host, Work work, String failurePrefix, Done done) {
        importBusy = true;
        Context appContext = host.getApplicationContext();
        new Thread(() -> {
            String message;
            try {
                message = work.run(appContext);
            } catch (Exception e) {
                Log.e("nx2a", "[RED] Game file action failed", e);
                String msg = e.getMessage();
                message = failurePrefix + (msg == null || msg.isEmpty() ? e.toString() : msg);
            }
            String result = message;
            MAIN.post(() -> {
                importBusy = false;
                done.onDone(result);
            });
        }, "game-file-import").start();
    }

    private static void showMessage(Activity host, String title, String message) {
        new AlertDialog.Builder(host)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * Stores the message and shows it right away if an activity is attached; otherwise attach
     * shows it later.
     */
    private static void showNotice(String message) {
        notice = message;
        Activity host = activity.get();
        if (host != null) {
            attach(host);
        }
    }
}
