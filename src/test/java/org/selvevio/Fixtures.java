/*
 * Test helpers: resets the app's static state between tests, places a paired build's inventory
 * in the APK assets, makes ZIPs, answers the document picker, clicks buttons and reads dialogs.
 */
package org.selvevio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import org.selvevio.host.Host;

final class Fixtures {
    private Fixtures() {}

    /** Puts every static field of the app's flows back to its first value. */
    static void resetState() throws Exception {
        for (Class<?> type : new Class<?>[] { LaunchActivity.class, DriverFlow.class,
                DriverStore.class, GameDataImport.class, GameFileImport.class }) {
            for (Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (!Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)) {
                    continue;
                }
                field.setAccessible(true);
                Class<?> kind = field.getType();
                field.set(null, kind == boolean.class ? Boolean.FALSE
                        : kind == int.class ? Integer.valueOf(0)
                        : kind == long.class ? Long.valueOf(0)
                        : kind == WeakReference.class ? new WeakReference<>(null) : null);
            }
        }
    }

    /** Makes this a paired build whose inventory lists the files. */
    static byte[] pairBuild(Map<String, byte[]> files) throws Exception {
        StringBuilder json = new StringBuilder("{\"schema\":1,\"package\":\"org.selvevio\",\"files\":[");
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            json.append(json.charAt(json.length() - 1) == '[' ? "" : ",")
                    .append("{\"path\":\"").append(file.getKey())
                    .append("\",\"size\":").append(file.getValue().length)
                    .append(",\"sha256\":\"").append(sha256(file.getValue())).append("\"}");
        }
        return writeInventory(json.append("]}").toString());
    }

    /** Adds an asset APK holding game-data/inventory.json to the app, as a paired build has. */
    @SuppressWarnings("deprecation")
    static byte[] writeInventory(String json) throws IOException {
        byte[] inventory = json.getBytes(StandardCharsets.UTF_8);
        File apk = zip(Map.of("assets/game-data/inventory.json", inventory), false);
        RuntimeEnvironment.getApplication().getAssets().addAssetPath(apk.getPath());
        return inventory;
    }

    static void write(File file, byte[] content) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** A ZIP holding the entries, STORED when stored is true. */
    static File zip(Map<String, byte[]> entries, boolean stored) throws IOException {
        File file = File.createTempFile("test", ".zip", RuntimeEnvironment.getApplication()
                .getCacheDir());
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                ZipEntry zipEntry = new ZipEntry(entry.getKey());
                if (stored) {
                    CRC32 crc = new CRC32();
                    crc.update(entry.getValue());
                    zipEntry.setMethod(ZipEntry.STORED);
                    zipEntry.setSize(entry.getValue().length);
                    zipEntry.setCrc(crc.getValue());
                }
                out.putNextEntry(zipEntry);
                out.write(entry.getValue());
                out.closeEntry();
            }
        }
        return file;
    }

    /** A 64-byte header of an ARM64 ELF shared library. */
    static byte[] arm64Library() {
        byte[] header = new byte[64];
        header[0] = 0x7f;
        header[1] = 'E';
        header[2] = 'L';
        header[3] = 'F';
        header[4] = 2;
        header[5] = 1;
        header[16] = 3;
        header[18] = (byte) 183;
        return header;
    }

    /** Answers the picker the activity opened with the file, or cancels it when file is null. */
    static void pick(Activity host, File file) throws InterruptedException {
        ShadowActivity.IntentForResult picker = shadowOf(host).getNextStartedActivityForResult();
        if (picker == null) {
            throw new AssertionError("No document picker was opened");
        }
        shadowOf(host).receiveResult(picker.intent,
                file == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                file == null ? null : new Intent().setData(Uri.fromFile(file)));
        Host.settle();
    }

    /** The text of the dialog shown last. */
    static String lastDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? "" : Host.text(dialog.getWindow().getDecorView());
    }

    /** Clicks the button or radio that reads exactly the text, in the view tree. */
    static void click(View root, String text) throws InterruptedException {
        Button button = Host.button(root, text);
        if (button == null) {
            throw new AssertionError("No " + text + " in\n" + Host.text(root));
        }
        button.performClick();
        Host.settle();
    }

    /** Clicks the button that reads exactly the text in the dialog shown last. */
    static void clickInDialog(String text) throws InterruptedException {
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }
}
