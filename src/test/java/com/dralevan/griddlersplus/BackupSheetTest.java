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

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    private static View findText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static RadioButton findEntry(View view, String path) {
        if (view instanceof RadioButton && path.equals(String.valueOf(view.getTag())))
            return (RadioButton) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RadioButton found = findEntry(((ViewGroup) view).getChildAt(i), path);
                if (found != null)
                    return found;
            }
        return null;
    }

    private File[] backups() {
        return AppConstants.dbDir.listFiles((dir, name) -> name.startsWith("gridswan.db_"));
    }

    @Before
    public void openTheSheet() throws Exception {
        // Each test has its own application, so WorkManager starts again for it.
        for (String field : new String[]{"sDefaultInstance", "sDelegatedInstance"}) {
            java.lang.reflect.Field instance = androidx.work.impl.WorkManagerImpl.class.getDeclaredField(field);
            instance.setAccessible(true);
            instance.set(null, null);
        }
        home = Robolectric.buildActivity(GrFiltersActivity.class).setup().visible().get();
        waitFor(() -> home.adapter != null);
        database = home.getGrApplication().getDatabase(true);
        shadowOf(home).clickMenuItem(R.id.menu_local_backup);
        sheet = home.backupSheet;
        assertTrue(sheet.isShowing());
    }

    private void backUp() throws Exception {
        sheet.findViewById(R.id.d).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog confirm = ShadowDialog.getLatestDialog();
        findText(confirm.getWindow().getDecorView(), home.getString(R.string.u)).performClick();
        waitFor(() -> backups() != null && backups().length == 1 && sheet.currentOp == null);
    }

    @Test
    public void backsUpTheDatabaseUnderItsTime() throws Exception {
        long before = System.currentTimeMillis();
        backUp();
        String name = backups()[0].getName();
        long time = Long.parseLong(name.substring(name.lastIndexOf('_') + 1), 16);
        assertTrue(time >= before && time <= System.currentTimeMillis());
        assertTrue(PuzzleDatabase.isIntegrityOk(backups()[0].getAbsolutePath()));
    }

    @Test
    public void restoresABackupOverTheDatabase() throws Exception {
        backUp();
        database.setFavourite(1, 1);
        assertEquals(1, database.getPuzzle(1).getFavourite());

        sheet.reloadSources(true);
        findEntry(sheet.sourceContainer, backups()[0].getAbsolutePath()).setChecked(true);
        sheet.startRestore(true);
        waitFor(() -> sheet.statusText.getText().toString().contains(home.getString(R.string.z8)));
        assertEquals(0, database.getPuzzle(1).getFavourite());
    }

    @Test
    public void deletesABackup() throws Exception {
        backUp();
        sheet.reloadSources(true);
        findEntry(sheet.sourceContainer, backups()[0].getAbsolutePath()).setChecked(true);
        sheet.startDelete();
        waitFor(() -> backups().length == 0);
    }

    private void clickInLatestDialog(int text) throws Exception {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), home.getString(text)) != null);
        findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), home.getString(text)).performClick();
    }

    private void moveToThePickedFolder(File folder) throws Exception {
        sheet.setBackupPath(folder.getAbsolutePath());
        sheet.reloadSources(true);
        ViewGroup row = (ViewGroup) findEntry(sheet.sourceContainer, backups()[0].getAbsolutePath()).getParent();
        row.getChildAt(1).performClick();
    }

    @Test
    public void movesABackupToThePickedFolder() throws Exception {
        backUp();
        File folder = Files.createTempDirectory("picked").toFile();
        String name = backups()[0].getName();
        moveToThePickedFolder(folder);
        clickInLatestDialog(R.string.S);
        waitFor(() -> new File(new File(folder, "db_backups"), name).exists() && backups().length == 0);
    }

    @Test
    public void asksBeforeAMoveOverwritesADatabaseOfTheSameName() throws Exception {
        backUp();
        File folder = Files.createTempDirectory("picked").toFile();
        File existing = new File(new File(folder, "db_backups"), backups()[0].getName());
        existing.getParentFile().mkdirs();
        Files.write(existing.toPath(), new byte[]{1});
        moveToThePickedFolder(folder);
        clickInLatestDialog(R.string.p0);
        clickInLatestDialog(R.string.S);
        waitFor(() -> existing.length() > 1 && backups().length == 0);
    }

    @Test
    public void restoresADamagedFileOnlyWhenOverwritingIsOn() throws Exception {
        File damaged = new File(AppConstants.dbDir, "gridswan.db_1");
        Files.write(damaged.toPath(), "SQLite format 3\0 but not a database".getBytes());
        sheet.reloadSources(true);
        findEntry(sheet.sourceContainer, damaged.getAbsolutePath()).setChecked(true);
        sheet.startRestore(false);
        waitFor(() -> sheet.statusText.getText().toString().contains(home.getString(R.string.A8, "")));
        assertEquals(7, database.countAllPuzzles());
    }

    @Test
    public void sharesABackupThroughTheFileProvider() throws Exception {
        backUp();
        sheet.reloadSources(true);
        RadioButton entry = findEntry(sheet.sourceContainer, backups()[0].getAbsolutePath());
        ViewGroup row = (ViewGroup) entry.getParent();
        row.getChildAt(row.getChildCount() - 1).performClick();
        Intent chooser = shadowOf(home.getApplication()).getNextStartedActivity();
        assertNotNull(chooser);
        Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.dralevan.griddlersplus.provider", shared.getAuthority());
        assertFalse(shared.getPath().isEmpty());
    }
}
