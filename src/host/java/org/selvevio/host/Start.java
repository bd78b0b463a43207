/*
 * The start: runs the app the way Android does, with Robolectric as the device. It opens the
 * launcher (LaunchActivity, MAIN/LAUNCHER), starts the game activity that the launcher starts,
 * and prints what each screen shows. Given a game data ZIP, it first presses the launcher's
 * Import Game Data ZIP button and answers its document picker with the ZIP. Given files, it then
 * does the native game's part: it calls the game activity's public methods, answers each
 * document picker with the given file, and prints the dialogs that come back.
 *
 * Usage: Start [--game-data DATA.zip] [--driver DRIVER.zip] [--game-file FILE]
 */
package org.selvevio.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import java.io.File;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import org.selvevio.ImportActivity;
import org.selvevio.LaunchActivity;

public final class Start {
    private static final String ARGS = "org.selvevio.host.args";

    private Start() {}

    public static void main(String[] args) {
        // The session runs in Robolectric's own class loader, so the arguments travel as a
        // system property.
        System.setProperty(ARGS, String.join("\n", args));
        Result result = new JUnitCore().run(Session.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        @Test
        public void run() throws Exception {
            String gameData = null;
            String driver = null;
            String gameFile = null;
            String[] args = System.getProperty(ARGS, "").split("\n");
            for (int i = 0; i + 1 < args.length; i += 2) {
                if (args[i].equals("--game-data")) {
                    gameData = args[i + 1];
                } else if (args[i].equals("--driver")) {
                    driver = args[i + 1];
                } else if (args[i].equals("--game-file")) {
                    gameFile = args[i + 1];
                } else {
                    throw new IllegalArgumentException("Unknown argument: " + args[i]);
                }
            }

            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            Application app = RuntimeEnvironment.getApplication();
            Host.installNativeLibraries(app);
            Host.reportFreeSpace(app);
            Host.checkActivities(app);
            LaunchActivity launcher = Robolectric.buildActivity(LaunchActivity.class, main)
                    .setup().get();
            Host.settle();
            printLauncher(launcher);
            if (gameData != null) {
                // Only a click opens the picker; with no button shown, the launcher stays as
                // printed.
                if (click(launcher.getWindow().getDecorView(), "Import Game Data ZIP")) {
                    answerPicker(launcher, gameData);
                    printLauncher(launcher);
                }
            }
            Intent next = shadowOf(launcher).getNextStartedActivity();
            if (next == null) {
                System.out.println("No game activity was started.");
                return;
            }
            Class<? extends Activity> target = Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(target, next).setup().get();
            Host.settle();
            print(target.getSimpleName(), activity.getWindow().getDecorView());
            if (!(activity instanceof ImportActivity)) {
                return;
            }

            ImportActivity game = (ImportActivity) activity;
            String active = "Build default (bundled or system)";
            if (driver != null) {
                System.out.println("hasDriverImport() = " + game.hasDriverImport());
                System.out.println("importDriverZip(\"" + active + "\")");
                game.importDriverZip(active);
                answerPicker(game, driver);
                System.out.println("manageDrivers(\"" + active + "\")");
                game.manageDrivers(active);
                printDialogs();
            }
            if (gameFile != null) {
                System.out.println("hasGameFileImport() = " + game.hasGameFileImport());
                System.out.println("importGameFile()");
                game.importGameFile();
                answerPicker(game, gameFile);
                System.out.println("manageGameFile()");
                game.manageGameFile();
                printDialogs();
                System.out.println("resolveGameFileAocDir() = " + game.resolveGameFileAocDir());
            }
        }

        /**
         * Clicks the button that the screen shows with the text, as a user would, and tells
         * whether there was one to click.
         */
        private static boolean click(View screen, String text) {
            Button button = Host.button(screen, text);
            if (button == null || !button.isShown() || !button.isEnabled()) {
                System.out.println("No [" + text + "] button to click.");
                return false;
            }
            System.out.println("click [" + text + "]");
            button.performClick();
            return true;
        }

        private static void printLauncher(LaunchActivity launcher) {
            print("LaunchActivity" + (launcher.isFinishing() ? " (finished)" : ""),
                    launcher.getWindow().getDecorView());
        }

        /**
         * Answers an open document picker with the file, then prints the dialogs that follow.
         */
        private static void answerPicker(Activity host, String path) throws Exception {
            ShadowActivity.IntentForResult picker =
                    shadowOf(host).getNextStartedActivityForResult();
            if (picker != null) {
                // The picker is also the next started activity; it is answered here.
                shadowOf(host).getNextStartedActivity();
                System.out.println("document picker -> " + path);
                shadowOf(host).receiveResult(picker.intent, Activity.RESULT_OK,
                        new Intent().setData(Uri.fromFile(new File(path).getAbsoluteFile())));
            }
            Host.settle();
            printDialogs();
        }

        private static void printDialogs() {
            for (String dialog : Host.newDialogs()) {
                print("Dialog", null);
                System.out.print(dialog.replaceAll("(?m)^", "  "));
            }
        }

        private static void print(String title, View view) {
            System.out.println("== " + title);
            if (view != null) {
                System.out.print(Host.text(view).replaceAll("(?m)^", "  "));
            }
        }
    }
}
