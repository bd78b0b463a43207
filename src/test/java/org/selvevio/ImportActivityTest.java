/*
 * Robolectric tests drive ImportActivity through its public entry points and check the files left
 * under the app's gpu_driver folder and the external game_file folder. Each test resets fixtures,
 * installs native libraries, builds the activity with start, calls an entry point such as
 * importDriverZip, manageDrivers or importGameFile, and answers it through Fixtures.pick or dialog
 * clicks. Results are read back from the last dialog's text and from disk. The slot-a helper and
 * driverZip give the driver tests one shared config.txt layout.
 */
package org.selvevio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import org.selvevio.host.Host;

/** The game activity's jobs: launch slot pin, GPU driver import and manage, game file import. */
@RunWith(RobolectricTestRunner.class)
public class ImportActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds config.txt and the slot folders side by side; set in setUp for each test.
     */
    private File drivers;

    @Before
    public void setUp() throws Exception {
        Fixtures.resetState();
        // Runs for every test because apkWithoutHooks deletes libgsl_alloc_hook.so from
        // nativeLibraryDir, while other tests expect hasDriverImport to be true.
        Host.installNativeLibraries(app);
        drivers = new File(app.getFilesDir(), "gpu_driver");
    }

    @After
    public void tearDown() throws Exception {
        Host.settle();
    }

    /**
     * Intent is null for a direct start, or the intent the launcher actually sent; settling before
     * returning lets assertions see the activity after its start-up work.
     */
    private static ImportActivity start(Intent intent) throws InterruptedException {
        ImportActivity game = Robolectric.buildActivity(ImportActivity.class, intent).setup().get();
        Host.settle();
        return game;
    }

    /** An imported driver "A" in slot-a, selected in config.txt, as an earlier import leaves it. */
    private void selectDriverInSlotA() throws Exception {
        File library = new File(drivers, "slot-a/libx.so");
        Fixtures.write(library, Fixtures.arm64Library());
        // Write permission is cleared for everyone, matching the read-only state a driver library
        // is checked for; the test fails here if the file system refuses.
        assertTrue(library.setWritable(false, false));
        // Line order is mode, slot, lib, name; the import test later takes the slot from the
        // second line of this same layout.
        Fixtures.write(new File(drivers, "config.txt"),
                "mode=custom\nslot=slot-a\nlib=libx.so\nname=A\n".getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Null, not an empty string, when config.txt is absent, which is how the tests see that Build
     * Default is selected.
     */
    private String config() throws Exception {
        File file = new File(drivers, "config.txt");
        return file.exists() ? Fixtures.read(file) : null;
    }

    /**
     * A fresh mutable map each call, so a test can remove meta.json without affecting others;
     * meta.json's libraryName names the second entry.
     */
    private static Map<String, byte[]> driverZip() {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("meta.json", ("{\"schemaVersion\":1,\"name\":\"Test Driver\","
                + "\"libraryName\":\"libvulkan_x.so\"}").getBytes(StandardCharsets.UTF_8));
        entries.put("libvulkan_x.so", Fixtures.arm64Library());
        return entries;
    }

    @Test
    public void launchPinsTheSelectedSlotAndCleanupRemovesOnlyStaleFolders() throws Exception {
        selectDriverInSlotA();
        // slot-b is a slot no config names and .stage-x a leftover staging folder; both must be
        // gone after launch, while config.txt and the selected slot-a remain.
        new File(drivers, "slot-b").mkdirs();
        new File(drivers, ".stage-x").mkdirs();

        LaunchActivity launcher = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Host.settle();
        // Starts ImportActivity from the exact intent the launcher sent, so the launch path that
        // pins slot-a is the one under test.
        start(shadowOf(launcher).getNextStartedActivity());

        assertTrue(DriverStore.isLaunchPinned());
        String[] left = drivers.list();
        // File.list gives no fixed order, so the names are sorted before the array compare.
        Arrays.sort(left);
        assertArrayEquals(new String[] { "config.txt", "slot-a" }, left);
    }

    @Test
    public void importedDriverIsSelectedForNextLaunchAndThePinnedSlotStays() throws Exception {
        selectDriverInSlotA();
        ImportActivity game = start(null);
        assertTrue(game.hasDriverImport());

        game.importDriverZip("Build Default");
        Fixtures.pick(game, Fixtures.zip(driverZip(), false));

        assertTrue(Fixtures.lastDialog(), Fixtures.lastDialog().contains(
                "Selected for next launch:\nImported: Test Driver (libvulkan_x.so)"));
        assertTrue(Fixtures.lastDialog().contains("[Manage Drivers]"));
        String config = config();
        // The new slot's name is generated, so only its "slot-" prefix is checked.
        assertTrue(config, config.startsWith("mode=custom\nslot=slot-"));
        assertTrue(config.endsWith("\nlib=libvulkan_x.so\nname=Test Driver\n"));
        // substring(5) drops "slot=" from the second line, e.g. "slot=slot-q" gives "slot-q".
        String slot = config.split("\n")[1].substring(5);
        assertTrue(new File(drivers, slot + "/libvulkan_x.so").isFile());
        // The running launch still uses slot-a, so the import keeps it.
        assertTrue(new File(drivers, "slot-a/libx.so").isFile());
    }

    @Test
    public void badDriverZipFailsAndKeepsTheSelection() throws Exception {
        ImportActivity game = start(null);
        Map<String, byte[]> noMeta = driverZip();
        noMeta.remove("meta.json");

        game.importDriverZip("Build Default");
        Fixtures.pick(game, Fixtures.zip(noMeta, false));

        assertTrue(Fixtures.lastDialog(), Fixtures.lastDialog().contains(
                "Import failed: Driver ZIP is missing meta.json"));
        assertNull(config());
        // drivers.list() would be null if the folder were missing, so this also requires the
        // folder to exist yet hold no slot or staging folder.
        assertEquals(0, drivers.list().length);
    }

    @Test
    public void apkWithoutHooksSaysSoInsteadOfOpeningThePicker() throws Exception {
        ImportActivity game = start(null);
        // Deleted after the activity is created, so hasDriverImport must answer from the current
        // contents of nativeLibraryDir.
        new File(app.getApplicationInfo().nativeLibraryDir, "libgsl_alloc_hook.so").delete();

        assertFalse(game.hasDriverImport());
        game.importDriverZip("Build Default");
        Host.settle();

        assertTrue(Fixtures.lastDialog(), Fixtures.lastDialog().contains(
                "This APK does not include libadrenotools hooks."));
        // No activity was started for a result, meaning the file picker never opened.
        assertNull(shadowOf(game).getNextStartedActivityForResult());
    }

    @Test
    public void manageDriversRemovesThenSelectsSystemThenBuildDefault() throws Exception {
        selectDriverInSlotA();
        ImportActivity game = start(null);

        game.manageDrivers("A");
        Host.settle();
        assertTrue(Fixtures.lastDialog(), Fixtures.lastDialog().contains("(x) Imported: A (libx.so)"));
        // Remove is clicked twice before config.txt disappears; the test depends on that two-step
        // sequence.
        Fixtures.clickInDialog("Remove");
        Fixtures.clickInDialog("Remove");
        assertNull(config());
        assertTrue(Fixtures.lastDialog(), Fixtures.lastDialog().contains(
                "Imported driver removed. Build Default will be used on the next app launch."));
        assertTrue(Fixtures.lastDialog().contains("(x) Build Default"));

        Fixtures.clickInDialog("System Driver");
        // System Driver is stored as the single line "mode=system", while Build Default is stored
        // as no config.txt at all.
        assertEquals("mode=system\n", config());
        assertTrue(Fixtures.lastDialog(), Fixtures.lastDialog().contains(
                "System Driver selected for next launch."));
        assertTrue(Fixtures.lastDialog().contains("(x) System Driver"));

        Fixtures.clickInDialog("Build Default");
        assertNull(config());
        assertTrue(Fixtures.lastDialog(), Fixtures.lastDialog().contains(
                "Build Default selected for next launch."));
        // The launch pinned slot-a, so neither change removed it.
        assertTrue(new File(drivers, "slot-a/libx.so").isFile());
    }

    @Test
    public void secondGameFileReplacesTheFirstAndIsResolved() throws Exception {
        ImportActivity game = start(null);
        assertTrue(game.hasGameFileImport());
        File folder = new File(app.getExternalFilesDir(null), "game_file");

        game.importGameFile();
        Fixtures.pick(game, file("first.bin", "one"));
        game.importGameFile();
        Fixtures.pick(game, file("second.bin", "two!"));

        // "two!" is 4 bytes in UTF-8, hence "4 B".
        assertTrue(Fixtures.lastDialog(), Fixtures.lastDialog().contains("Imported: second.bin (4 B)"));
        // Only the second file remains, so an import replaces the folder's contents rather than
        // adding to them.
        assertArrayEquals(new String[] { "second.bin" }, folder.list());
        assertEquals("two!", Fixtures.read(new File(folder, "second.bin")));
        assertEquals(folder.getAbsolutePath(), game.resolveGameFileAocDir());
    }

    @Test
    public void cancelledPickAndUnreadableFileLeaveNothingBehind() throws Exception {
        ImportActivity game = start(null);

        game.importGameFile();
        Fixtures.pick(game, null);
        game.importGameFile();
        // Never written, so reading it fails and the import must clean up after itself.
        Fixtures.pick(game, new File(app.getCacheDir(), "missing.bin"));

        assertTrue(Fixtures.lastDialog(), Fixtures.lastDialog().contains("Import failed: "));
        File folder = new File(app.getExternalFilesDir(null), "game_file");
        // The folder may or may not exist after two failed picks; either way it holds nothing.
        assertTrue(!folder.exists() || folder.list().length == 0);
        // No temporary copy may be left in the external files dir itself.
        for (String name : app.getExternalFilesDir(null).list()) {
            assertFalse(name, name.endsWith(".tmp"));
        }
        assertNull(game.resolveGameFileAocDir());
    }

    @Test
    public void removingTheGameFileEmptiesItsFolder() throws Exception {
        ImportActivity game = start(null);
        game.importGameFile();
        Fixtures.pick(game, file("dlc.bin", "content"));

        game.manageGameFile();
        Host.settle();
        // "content" is 7 bytes, hence "7 B".
        assertTrue(Fixtures.lastDialog(), Fixtures.lastDialog().contains(
                "Imported game file: dlc.bin (7 B)"));
        Fixtures.clickInDialog("Remove");
        Fixtures.clickInDialog("Remove");

        assertTrue(Fixtures.lastDialog(), Fixtures.lastDialog().contains("Game file removed."));
        assertTrue(Fixtures.lastDialog().contains("No game file is imported."));
        // The folder stays but is empty; list() would be null if it had been deleted.
        assertEquals(0, new File(app.getExternalFilesDir(null), "game_file").list().length);
        assertNull(game.resolveGameFileAocDir());
    }

    /**
     * Source files go in the cache dir, outside the game_file folder the import copies into.
     */
    private File file(String name, String content) throws Exception {
        File file = new File(app.getCacheDir(), name);
        Fixtures.write(file, content.getBytes(StandardCharsets.UTF_8));
        return file;
    }
}
