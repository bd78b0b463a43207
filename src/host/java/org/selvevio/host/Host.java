/*
 * What the Android device does around the app when Robolectric hosts it: it installs the APK's
 * native libraries, reports the free space of the disk, offers a document picker, lets the
 * app's worker threads finish and runs what they post to the main thread, and reads what a
 * screen or dialog shows as text.
 */
package org.selvevio.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;

public final class Host {
    /**
     * The native libraries the APK carries: the game and the GPU driver hooks that the driver
     * import needs. Here they are empty stand-ins, as the native game itself is one.
     */
    public static final List<String> NATIVE_LIBRARIES = Arrays.asList("libmain.so",
            "libadrenotools.so", "libhook_impl.so", "libmain_hook.so",
            "libfile_redirect_hook.so", "libgsl_alloc_hook.so");

    private static final List<String> WORKERS = Arrays.asList("gpu-driver-op",
            "gpu-driver-cleanup", "game-data-import", "game-data-recover", "game-file-import");

    private static int dialogsRead;

    private Host() {}

    /**
     * Puts the APK's native libraries in the app's native library folder, as an install would.
     */
    public static void installNativeLibraries(Context context) throws IOException {
        ApplicationInfo info = context.getApplicationInfo();
        File dir = new File(context.getDataDir(), "lib");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        for (String library : NATIVE_LIBRARIES) {
            new File(dir, library).createNewFile();
        }
        info.nativeLibraryDir = dir.getAbsolutePath();
    }

    /**
     * Has the app's external files folder report the free space of the disk that holds it.
     */
    public static void reportFreeSpace(Context context) {
        File external = context.getExternalFilesDir(null);
        ShadowStatFs.registerStats(external, blocks(external.getTotalSpace()),
                blocks(external.getFreeSpace()), blocks(external.getUsableSpace()));
    }

    /**
     * Has starting an activity fail, as on a device, when no activity takes the intent. The
     * device's document picker takes the app's open-document intents.
     */
    public static void checkActivities(Application app) throws Exception {
        ComponentName picker = new ComponentName("org.selvevio.host", "DocumentPicker");
        IntentFilter filter = new IntentFilter(Intent.ACTION_OPEN_DOCUMENT, "*/*");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_OPENABLE);
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        packageManager.addActivityIfNotPresent(picker);
        packageManager.addIntentFilterForActivity(picker, filter);
        shadowOf(app).checkActivities(true);
    }

    private static int blocks(long bytes) {
        return (int) Math.min(Integer.MAX_VALUE, bytes / ShadowStatFs.BLOCK_SIZE);
    }

    /**
     * Waits for the app's worker threads and runs the main thread's queue until no worker is
     * left and nothing is queued, since a result on the main thread may start the next worker
     * and a worker may post its result just before it ends.
     */
    public static void settle() throws InterruptedException {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            List<Thread> running = new ArrayList<>();
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (WORKERS.contains(thread.getName())) {
                    running.add(thread);
                }
            }
            if (running.isEmpty() && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
            for (Thread thread : running) {
                thread.join();
            }
        }
    }

    /**
     * The visible text of a view tree, a line a text: buttons in brackets, check boxes and radio
     * buttons with their state.
     */
    public static String text(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    /**
     * The first button or radio button in the view tree that reads exactly the text, or null.
     */
    public static Button button(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
                return (Button) view;
            }
        }
        return null;
    }

    /**
     * The dialogs shown since the last call, each as its visible text.
     */
    public static List<String> newDialogs() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        List<String> texts = new ArrayList<>();
        for (; dialogsRead < shown.size(); dialogsRead++) {
            texts.add(text(shown.get(dialogsRead).getWindow().getDecorView()));
        }
        return texts;
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String text = ((TextView) view).getText().toString();
            if (view instanceof CompoundButton) {
                text = (((CompoundButton) view).isChecked() ? "(x) " : "( ) ") + text;
            } else if (view instanceof Button) {
                text = "[" + text + "]" + (view.isEnabled() ? "" : " (disabled)");
            }
            out.append(text).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
