/*
 * Drives the home screen's local backup sheet through backup, restore, delete, move and share, and
 * checks the result on disk or in the database after each step. Every test starts from
 * openTheSheet, which resets WorkManager, builds the home activity, waits for its adapter and
 * opens the sheet from the menu. The work runs off the main thread, so each step waits with
 * Screens.waitFor on a visible effect: a file appearing or disappearing, the sheet's currentOp
 * returning to null, or the status text. backUp is the shared first step of most tests and leaves
 * exactly one backup file in AppConstants.dbDir.
 */
package com.dralevan.griddlersplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import unnamed.AppConstants;
import unnamed.PuzzleDatabase;

/** The local backup sheet, opened from the home screen, and the worker behind it. */
@RunWith(RobolectricTestRunner.class)
public class BackupSheetTest {
    private GrFiltersActivity home;
    private BackupRestoreSheet sheet;
    private PuzzleDatabase database;

    /**
     * Lists the backup files in the database folder by their name prefix. File.listFiles returns
     * null when the folder doesn't exist, which is why backUp checks for null before it reads the
     * length.
     */
    private File[] backups() {
        return AppConstants.dbDir.listFiles((dir, name) -> name.startsWith("gridswan.db_"));
    }

    @Before
    public void openTheSheet() throws Exception {
        Screens.restartWorkManager();
        home = Robolectric.buildActivity(GrFiltersActivity.class).setup().visible().get();
        // The adapter is set only once the activity has finished loading, and the database and
        // menu are used only after that.
        Screens.waitFor(() -> home.adapter != null);
        database = home.getGrApplication().getDatabase(true);
        // Clicking the menu item creates home.backupSheet, so the field is read only afterwards.
        shadowOf(home).clickMenuItem(R.id.menu_local_backup);
        sheet = home.backupSheet;
        assertTrue(sheet.isShowing());
    }

    private void backUp() throws Exception {
        sheet.findViewById(R.id.d).performClick();
        // Idling the main looper lets the click create its confirmation dialog before
        // getLatestDialog reads it.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog confirm = ShadowDialog.getLatestDialog();
        Screens.findText(confirm.getWindow().getDecorView(), home.getString(R.string.u)).performClick();
        // The wait needs both a single file and a null currentOp, so that later steps don't start
        // while the worker still holds the sheet.
        Screens.waitFor(() -> backups() != null && backups().length == 1 && sheet.currentOp == null);
    }

    @Test
    public void backsUpTheDatabaseUnderItsTime() throws Exception {
        long before = System.currentTimeMillis();
        backUp();
        String name = backups()[0].getName();
        // The part after the last underscore is read as milliseconds in base 16; a suffix "1a",
        // for example, would give 26. The time must fall between the moments taken before and
        // after the backup.
        long time = Long.parseLong(name.substring(name.lastIndexOf('_') + 1), 16);
        assertTrue(time >= before && time <= System.currentTimeMillis());
        assertTrue(PuzzleDatabase.isIntegrityOk(backups()[0].getAbsolutePath()));
    }

    @Test
    public void restoresABackupOverTheDatabase() throws Exception {
        backUp();
        // This change is made after the backup, which holds favourite 0 for puzzle 1, so the
        // restore must undo it.
        database.setFavourite(1, 1);
        assertEquals(1, database.getPuzzle(1).getFavourite());

        // Reloading lists the new backup in sourceContainer, where findEntry finds its radio
        // button by the file's path.
        sheet.reloadSources(true);
        Screens.findEntry(sheet.sourceContainer, backups()[0].getAbsolutePath()).setChecked(true);
        sheet.startRestore(true);
        Screens.waitFor(() -> sheet.statusText.getText().toString().contains(home.getString(R.string.z8)));
        assertEquals(0, database.getPuzzle(1).getFavourite());
    }

    @Test
    public void deletesABackup() throws Exception {
        backUp();
        sheet.reloadSources(true);
        Screens.findEntry(sheet.sourceContainer, backups()[0].getAbsolutePath()).setChecked(true);
        sheet.startDelete();
        Screens.waitFor(() -> backups().length == 0);
    }

    private void moveToThePickedFolder(File folder) throws Exception {
        sheet.setBackupPath(folder.getAbsolutePath());
        sheet.reloadSources(true);
        // The entry's parent row also holds the row's buttons, and its second child is the one
        // that starts the move.
        ViewGroup row = (ViewGroup) Screens.findEntry(sheet.sourceContainer, backups()[0].getAbsolutePath()).getParent();
        row.getChildAt(1).performClick();
    }

    @Test
    public void movesABackupToThePickedFolder() throws Exception {
        backUp();
        File folder = Files.createTempDirectory("picked").toFile();
        String name = backups()[0].getName();
        moveToThePickedFolder(folder);
        Screens.clickInLatestDialog(home.getString(R.string.S));
        // After the move, the file sits in a db_backups folder under the picked folder, and no
        // backup is left in the database folder.
        Screens.waitFor(() -> new File(new File(folder, "db_backups"), name).exists() && backups().length == 0);
    }

    @Test
    public void asksBeforeAMoveOverwritesADatabaseOfTheSameName() throws Exception {
        backUp();
        File folder = Files.createTempDirectory("picked").toFile();
        File existing = new File(new File(folder, "db_backups"), backups()[0].getName());
        existing.getParentFile().mkdirs();
        // A one-byte file with the backup's name makes the move ask before it replaces that file.
        Files.write(existing.toPath(), new byte[]{1});
        moveToThePickedFolder(folder);
        Screens.clickInLatestDialog(home.getString(R.string.p0));
        Screens.clickInLatestDialog(home.getString(R.string.S));
        // A length over one byte shows that the real backup has replaced the one-byte file.
        Screens.waitFor(() -> existing.length() > 1 && backups().length == 0);
    }

    @Test
    public void restoresADamagedFileOnlyWhenOverwritingIsOn() throws Exception {
        File damaged = new File(AppConstants.dbDir, "gridswan.db_1");
        // The bytes start like an SQLite file header but hold no database.
        Files.write(damaged.toPath(), "SQLite format 3\0 but not a database".getBytes());
        sheet.reloadSources(true);
        Screens.findEntry(sheet.sourceContainer, damaged.getAbsolutePath()).setChecked(true);
        // With overwriting off, the status text must hold R.string.A8 formatted with an empty
        // argument, and the database keeps its seven puzzles.
        sheet.startRestore(false);
        Screens.waitFor(() -> sheet.statusText.getText().toString().contains(home.getString(R.string.A8, "")));
        assertEquals(7, database.countAllPuzzles());
    }

    @Test
    public void sharesABackupThroughTheFileProvider() throws Exception {
        backUp();
        // A backup in the picked folder, which the sheet lists as a plain file.
        File folder = Files.createTempDirectory("picked").toFile();
        File moved = new File(new File(folder, "db_backups"), backups()[0].getName());
        moveToThePickedFolder(folder);
        Screens.clickInLatestDialog(home.getString(R.string.S));
        Screens.waitFor(() -> moved.exists() && backups().length == 0);
        sheet.reloadSources(true);
        RadioButton entry = Screens.findEntry(sheet.sourceContainer, moved.getAbsolutePath());
        ViewGroup row = (ViewGroup) entry.getParent();
        // The last child of the row is the one that shares the file.
        row.getChildAt(row.getChildCount() - 1).performClick();
        Intent chooser = shadowOf(home.getApplication()).getNextStartedActivity();
        assertNotNull(chooser);
        // The started activity is a chooser, and the intent it wraps carries the file as a content
        // URI in EXTRA_STREAM.
        Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.dralevan.griddlersplus.provider", shared.getAuthority());
        assertFalse(shared.getPath().isEmpty());
    }
}
