/*
 * Robolectric tests for LaunchActivity, which either starts ImportActivity and finishes or stays
 * open to show game-data status, import errors and buttons. Fixtures.pairBuild turns the build
 * into a paired one using the two-entry data map. Tests then open the launcher, click buttons by
 * label, hand it a ZIP through Fixtures.pick, and check the screen text, whether it finished, and
 * the files under the external files dir and the no-backup game_data_import folder. Two tests seed
 * a commit.json journal and a staged folder to check that an interrupted commit resumes only for
 * the matching inventory hash.
 */
package org.selvevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import org.selvevio.host.Host;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Two entries under two top-level folders; the sizes add up to 13 + 6 = 19 bytes, the "19 B"
     * the status line shows.
     */
    private final Map<String, byte[]> data = new LinkedHashMap<>();
    private File external;

    @Before
    public void setUp() throws Exception {
        Fixtures.resetState();
        data.put("mods/a.bin", "first payload".getBytes(StandardCharsets.UTF_8));
        data.put("RomFS/b.bin", "second".getBytes(StandardCharsets.UTF_8));
        external = app.getExternalFilesDir(null);
        // Registers the external dir with 1 << 20 (1,048,576) total, free and available blocks, so
        // any free-space query on it sees ample room.
        ShadowStatFs.registerStats(external, 1 << 20, 1 << 20, 1 << 20);
    }

    @After
    public void tearDown() throws Exception {
        Host.settle();
    }

    private LaunchActivity open() throws InterruptedException {
        LaunchActivity launcher = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Host.settle();
        return launcher;
    }

    private String screen(LaunchActivity launcher) {
        return Host.text(launcher.getWindow().getDecorView());
    }

    /**
     * Launched means the launcher is finishing and its next started intent targets ImportActivity;
     * getNextStartedActivity consumes that intent.
     */
    private void assertLaunched(LaunchActivity launcher) {
        assertTrue(launcher.isFinishing());
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals("org.selvevio.ImportActivity", started.getComponent().getClassName());
    }

    @Test
    public void unpairedBuildStartsTheGameActivityAndFinishes() throws Exception {
        assertLaunched(open());
    }

    @Test
    public void unstartableTargetShowsTheErrorAndRetryLaunchTriesAgain() throws Exception {
        ActivityInfo self = null;
        // Finds LaunchActivity's own manifest entry so its meta-data can be edited in place; the
        // target class is read from org.selvevio.game_activity.
        for (ActivityInfo info : shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).activities) {
            if (info.name.equals(LaunchActivity.class.getName())) {
                self = info;
            }
        }
        self.metaData = new Bundle();
        self.metaData.putString("org.selvevio.game_activity", "org.selvevio.MissingActivity");
        // Makes starting an activity missing from the manifest throw, so MissingActivity cannot
        // start and the launcher must show its error.
        shadowOf(app).checkActivities(true);

        LaunchActivity launcher = open();
        assertFalse(launcher.isFinishing());
        assertTrue(screen(launcher), screen(launcher).contains("Cannot launch game: "));
        assertTrue(screen(launcher).contains("[Retry Launch]"));

        // Fixed on the same ActivityInfo object, so Retry Launch reads the new value and succeeds.
        self.metaData.putString("org.selvevio.game_activity", "org.selvevio.ImportActivity");
        Fixtures.click(launcher.getWindow().getDecorView(), "Retry Launch");
        assertLaunched(launcher);
    }

    @Test
    public void pairedBuildShowsStatusAndWaitsForTheImport() throws Exception {
        Fixtures.pairBuild(data);
        LaunchActivity launcher = open();
        assertFalse(launcher.isFinishing());
        assertTrue(screen(launcher), screen(launcher)
                .contains("Game data: Not imported (2 files, 19 B required)"));
        assertTrue(screen(launcher).contains("[Import Game Data ZIP]"));
    }

    @Test
    public void invalidInventoryShowsItsErrorAndBlocksTheLaunch() throws Exception {
        // The inventory names a package other than this app's, so it is rejected before any file
        // is looked at.
        Fixtures.writeInventory("{\"schema\":1,\"package\":\"other.app\",\"files\":[]}");
        LaunchActivity launcher = open();
        assertFalse(launcher.isFinishing());
        String screen = screen(launcher);
        assertTrue(screen, screen.contains("Game data: Invalid APK inventory"));
        assertTrue(screen.contains("Game data import error: inventory.json package mismatch"));
        // An invalid inventory offers neither an import nor a retry, so it blocks the launch
        // completely.
        assertFalse(screen.contains("Import Game Data ZIP"));
        assertFalse(screen.contains("Retry Launch"));
    }

    @Test
    public void importedZipIsCommittedAndTheGameLaunches() throws Exception {
        Fixtures.pairBuild(data);
        LaunchActivity launcher = open();
        Fixtures.click(launcher.getWindow().getDecorView(), "Import Game Data ZIP");
        Fixtures.pick(launcher, Fixtures.zip(data, true));

        assertTrue(screen(launcher), screen(launcher).contains("Game data: Ready (2 files, 19 B)"));
        assertLaunched(launcher);
        assertEquals("first payload", Fixtures.read(new File(external, "mods/a.bin")));
        assertEquals("second", Fixtures.read(new File(external, "RomFS/b.bin")));
        // After a commit, ready.json marks the data ready and the commit.json journal is gone.
        assertTrue(new File(metaDir(), "ready.json").isFile());
        assertFalse(new File(metaDir(), "commit.json").exists());
    }

    @Test
    public void wrongZipIsReportedAndWritesNothing() throws Exception {
        Fixtures.pairBuild(data);
        Map<String, byte[]> wrong = new LinkedHashMap<>(data);
        // Same paths, different bytes in one file, so only RomFS/b.bin fails its SHA-256 check.
        wrong.put("RomFS/b.bin", "SECOND".getBytes(StandardCharsets.UTF_8));
        LaunchActivity launcher = open();
        Fixtures.click(launcher.getWindow().getDecorView(), "Import Game Data ZIP");
        Fixtures.pick(launcher, Fixtures.zip(wrong, true));

        assertFalse(launcher.isFinishing());
        assertTrue(screen(launcher), screen(launcher).contains(
                "Game data import error: SHA-256 verification failed for RomFS/b.bin"));
        assertFalse(new File(external, "mods").exists());
        assertFalse(new File(external, "RomFS").exists());
        // The staging folder is kept but emptied, and neither top-level folder reaches the
        // external dir.
        assertEquals(0, new File(external, ".nx2a-data-import").list().length);
        assertFalse(new File(metaDir(), "ready.json").exists());
    }

    @Test
    public void importNeverOverwritesExistingGameData() throws Exception {
        Fixtures.pairBuild(data);
        // A pre-existing top-level folder the import would also write to; the import must refuse
        // instead of merging or replacing it.
        Fixtures.write(new File(external, "mods/old.bin"), new byte[] { 1 });
        LaunchActivity launcher = open();
        Fixtures.click(launcher.getWindow().getDecorView(), "Import Game Data ZIP");
        Fixtures.pick(launcher, Fixtures.zip(data, true));

        assertTrue(screen(launcher), screen(launcher).contains(
                "Game data import error: Existing game data found (mods)."));
        assertFalse(new File(external, "mods/a.bin").exists());
        assertTrue(new File(external, "mods/old.bin").exists());
    }

    @Test
    public void interruptedCommitIsVerifiedAndResumed() throws Exception {
        // pairBuild returns the inventory bytes; their SHA-256 goes into the journal so that it
        // matches this APK.
        byte[] inventory = Fixtures.pairBuild(data);
        // The commit stopped after mods moved into place; RomFS is still staged.
        File stage = new File(external, ".nx2a-data-import/stage-1");
        Fixtures.write(new File(external, "mods/a.bin"), data.get("mods/a.bin"));
        Fixtures.write(new File(stage, "RomFS/b.bin"), data.get("RomFS/b.bin"));
        writeJournal(Fixtures.sha256(inventory));

        LaunchActivity launcher = open();
        assertLaunched(launcher);
        assertEquals("second", Fixtures.read(new File(external, "RomFS/b.bin")));
        // After resuming, the stage folder and the journal are gone, and ready.json marks
        // completion.
        assertFalse(stage.exists());
        assertFalse(new File(metaDir(), "commit.json").exists());
        assertTrue(new File(metaDir(), "ready.json").isFile());
    }

    @Test
    public void journalOfAnotherInventoryIsRefusedAndLeavesTheStage() throws Exception {
        Fixtures.pairBuild(data);
        File staged = new File(external, ".nx2a-data-import/stage-1/RomFS/b.bin");
        Fixtures.write(new File(external, "mods/a.bin"), data.get("mods/a.bin"));
        Fixtures.write(staged, data.get("RomFS/b.bin"));
        // Hash of empty input, which does not match the inventory's hash, so the journal belongs
        // to a different APK.
        writeJournal(Fixtures.sha256(new byte[0]));

        LaunchActivity launcher = open();
        assertFalse(launcher.isFinishing());
        assertTrue(screen(launcher), screen(launcher).contains(
                "Game data import error: Found interrupted commit for a different APK"));
        // On refusal nothing moves: the staged file stays and RomFS is not created.
        assertTrue(staged.isFile());
        assertFalse(new File(external, "RomFS").exists());
    }

    private File metaDir() {
        return new File(app.getNoBackupFilesDir(), "game_data_import");
    }

    /**
     * The journal names the package, the inventory hash, the stage folder under .nx2a-data-import,
     * the top-level folders in commit order, and no skipped top levels.
     */
    private void writeJournal(String inventorySha256) throws Exception {
        Fixtures.write(new File(metaDir(), "commit.json"), ("{\"schema\":1,\"package\":\"org.selvevio\","
                + "\"inventorySha256\":\"" + inventorySha256 + "\",\"stageDir\":\"stage-1\","
                + "\"topLevels\":[\"mods\",\"RomFS\"],\"skipTopLevels\":[]}")
                .getBytes(StandardCharsets.UTF_8));
    }
}
