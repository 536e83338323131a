/*
 * Checks, off the UI thread, whether an entry already exists in a backup source. Back on the UI
 * thread, it shows the given dialog directly, or first a warning sheet whose second button opens
 * it.
 */
package com.dralevan.griddlersplus;

import android.util.Log;

import com.dralevan.griddlersplus.BackupRestoreSheet.BackupSource;


public class VerifyThread extends Thread {
    public final String entry;
    public final BackupSource source;
    public final BottomSheetBuilder dialog;
    public final BackupRestoreSheet sheet;


    public VerifyThread(BackupRestoreSheet sheet, BackupSource source, String entry, BottomSheetBuilder dialog) {
        this.source = source;
        this.entry = entry;
        this.dialog = dialog;
        this.sheet = sheet;
    }

    @Override
    public void run() {
        try {
            // Despite its name, error is true when the entry exists. If the check throws, the
            // failure is only logged and no dialog appears.
            final boolean error = source.entryExists(entry);
            sheet.activity.runOnUiThread(() -> {
                if (error) {
                    new BottomSheetBuilder(sheet.getContext())
                            .setTitle(R.string.P5)
                            .addButton(R.string.T)
                            .addButton(R.string.p0, v -> dialog.show())
                            .show();
                }
                else dialog.show();
            });
        }
        catch (Exception error) {
            Log.e(BackupRestoreSheet.logTag, error.getLocalizedMessage(), error);
        }
    }
}
