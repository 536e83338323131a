/*
 * Checks the cloud backup of puzzle progress for a signed-in user, with Firebase data kept in a
 * temporary folder named by system properties. play changes a puzzle's progress and modify time as
 * a game would. openCloudSheet opens the sheet and waits until it lists all seven puzzles. The
 * first test then starts a backup and a restore, waiting for the effect in the files, in Firestore
 * or in the database. The second test plays a puzzle on the play screen and checks only that
 * leaving it queues the unique cloud backup work.
 */
package com.dralevan.griddlersplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.dralevan.griddlersplus.db.GrGriddlersTableData;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import unnamed.PuzzleDatabase;

/** The cloud backup of puzzle progress, for a local user that the Auth setting names. */
@RunWith(RobolectricTestRunner.class)
public class CloudBackupTest {
    private File store;
    private GrFiltersActivity home;
    private PuzzleDatabase database;

    private void play(long id, int progress) {
        GrGriddlersTableData puzzle = database.getPuzzle(id);
        puzzle.setProgress(progress);
        // A fresh modify time marks the puzzle as changed since its last backup.
        puzzle.setModifyTime(System.currentTimeMillis());
        database.savePuzzle(puzzle, Enums.ColumnSet.USER_DATA);
    }

    private BackupRestoreSheet openCloudSheet() throws Exception {
        shadowOf(home).clickMenuItem(R.id.menu_cloud_backup);
        BackupRestoreSheet sheet = home.backupSheet;
        // The sheet loads its list in a task, and it is ready once runningTask is null and all
        // seven puzzles are listed.
        Screens.waitFor(() -> sheet.runningTask == null && sheet.adapter.getCount() == 7);
        return sheet;
    }

    @Before
    public void signInAndOpenTheHomeScreen() throws Exception {
        Screens.restartWorkManager();
        store = Files.createTempDirectory("firebase-stub").toFile();
        // Each test gets a new empty folder, so it never sees a backup left by another test.
        System.setProperty("firebase.stub.dir", store.getPath());
        System.setProperty("firebase.stub.user", "player");
        home = Robolectric.buildActivity(GrFiltersActivity.class).setup().visible().get();
        Screens.waitFor(() -> home.adapter != null);
        database = home.getGrApplication().getDatabase(true);
    }

    @After
    public void signOut() {
        // Clearing the user keeps later tests in the same JVM from running signed in.
        System.clearProperty("firebase.stub.user");
    }

    @Test
    public void backsUpAPuzzleAndRestoresIt() throws Exception {
        play(1, 40);
        BackupRestoreSheet sheet = openCloudSheet();
        sheet.startBackup(false);
        // The backup is the puzzle's file, named 1.grp after its id, under the user's Backups
        // folder in storage.
        File backup = new File(store, "storage/YOUR_PROJECT_ID.appspot.com/GriddlersPlus/Users/player/Backups/1.grp");
        Screens.waitFor(() -> sheet.statusText.getText().toString().contains(home.getString(R.string.q5)));
        assertTrue(backup.exists());
        Screens.waitFor(() -> {
            try {
                // The Firestore user document records the backup under backups.1. A get that fails
                // or hasn't finished yet counts as not yet.
                return FirebaseFirestore.getInstance().collection("users").document("player").get().getResult().get("backups.1") != null;
            } catch (Exception e) {
                return false;
            }
        });

        // As on a second install of the same user: changed, and never backed up from there.
        play(1, 90);
        // A backup time of 0 makes puzzle 1 look never backed up, so the restore brings back the
        // stored progress 40 in place of 90.
        database.updateBackupTime(1, 0);
        sheet.dismiss();
        BackupRestoreSheet again = openCloudSheet();
        again.startRestore(true);
        Screens.waitFor(() -> database.getPuzzle(1).getProgress() == 40);
    }

    @Test
    public void backsUpAPlayedPuzzleWhenLeavingIt() throws Exception {
        // Turns on the setting R.string.m4 before the puzzle opens.
        database.putSetting(R.string.m4, true);
        org.robolectric.android.controller.ActivityController<GridActivity> controller =
                Screens.openPuzzle(new android.content.Intent(home, GridActivity.class).putExtra("id", 1L));
        GridState board = controller.get().gridState;
        // Fills cell (0,0) with the cross palette of cell (3,3), a single move that changes the
        // board.
        board.setCell(0, 0, board.getCell(3, 3).getCrossPalette());
        shadowOf(controller.get()).clickMenuItem(R.id.T1);
        controller.pause().stop().destroy();
        // It waits for a network, which this machine's tests don't report; the sheet's backup above runs the worker.
        java.util.List<androidx.work.WorkInfo> queued = androidx.work.WorkManager.getInstance(home).getWorkInfosForUniqueWork(
                GriddlerUtils.buildEnumKey(Enums.StorageType.CLOUD, BackupRestoreSheet.BackupOperation.BACKUP)).get();
        // Exactly one work entry must sit under the key built from CLOUD and BACKUP, and it must
        // carry the BACKUP tag.
        assertEquals(1, queued.size());
        assertTrue(queued.get(0).getTags().contains(BackupRestoreSheet.BackupOperation.BACKUP.name()));
    }
}
