/*
 * Fills the backup sheet's list on a background thread in two passes. First, each
 * application-sourced puzzle row is published to the UI thread and added to the adapter. Then
 * backup times are fetched and matched to those items by id: from a Firestore user document when
 * the sheet has a Firestore instance, and otherwise from a listing of the user's storage folder.
 * Progress callbacks act on the type of their first argument. Completion builds a colored summary
 * of counts per status and re-sorts the list, and a failure's message becomes the result string.
 */
package com.dralevan.griddlersplus;

import android.database.Cursor;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;

import com.dralevan.griddlersplus.db.GrGriddlersTableData;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.firestore.DocumentSnapshot;

import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.ListResult;


public class BackupListTask extends BackgroundTask<Void, Object, String> {

    public final BackupRestoreSheet sheet;


    public BackupListTask(BackupRestoreSheet sheet) {
        this.sheet = sheet;
    }

    @Override
    public void onPreExecute() {
        // The controls stay disabled until updateView turns them back on, on both finish and
        // cancel.
        sheet.setControlsEnabled(false);
        sheet.adapter.clearItems(true);
        sheet.progressBar.setProgress(0);
        sheet.progressBar.setIndeterminate(true);
        sheet.statusText.setText(R.string.Y8);
    }

    @Override
    public String doInBackground(Object... none) {
        try {
            try (Cursor cursor = sheet.settings.queryPuzzles("source = " + Enums.SourceEnum.APPLICATION.ordinal(),
                    "progress DESC, finished DESC", Enums.ColumnSet.USER_DATA_MIN)) {
                if (cursor.moveToFirst()) {
                    do {
                        if (isCancelled()) break;
                        publishProgress(new GrGriddlersTableData(cursor, Enums.ColumnSet.USER_DATA_MIN));
                    }
                    while (cursor.moveToNext());
                }
                // The remote pass looks items up in the adapter. The condition stays true while
                // the adapter holds fewer or more items than the cursor has rows, so this waits
                // for the UI thread to add every published row.
                GriddlerUtils.sleepForever(() -> cursor.getCount() != sheet.adapter.getCount());
            }

            if (isCancelled()) return sheet.getContext().getString(R.string.G5);

            if (sheet.firestore != null) {
                DocumentSnapshot document = Tasks.await(sheet.firestore.collection("users")
                        .document(sheet.userId).get(), 240, TimeUnit.SECONDS);
                if (document != null && document.exists()) {
                    HashMap<String, Object> backups = (HashMap<String, Object>) document.get("backups");

                    if (backups != null) {
                        // A TreeSet orders the ids as strings, so "10" comes before "9". A key
                        // that is not a whole number makes parseLong throw, which ends the task
                        // through the catch block.
                        Set<String> ids = new TreeSet<>(backups.keySet());
                        for (String id : ids) {
                            if (isCancelled()) break;
                            long backupId = Long.parseLong(id);
                            if (sheet.adapter.getItemById(backupId) != null) {
                                publishProgress(backupId, backups.get(id));
                            }
                        }
                    }
                }
            }
            else {
                ListResult result = Tasks.await(sheet.storage.getReferenceFromUrl("gs://backup-store.example/GriddlersPlus")
                        .child("Users").child(sheet.userId).child("Backups").listAll());

                for (final StorageReference item : result.getItems()) {
                    String name = item.getName();
                    // Only .grp objects count. The id is the part of the name before its first
                    // dot, so "123.grp" gives 123, and the object's last-update time is used as
                    // the backup time. A failed metadata request is skipped, not thrown.
                    if (name.endsWith(".grp")) {
                        Tasks.await(item.getMetadata().continueWith(task -> {
                            if (task.isSuccessful())
                                publishProgress(Long.parseLong(item.getName().substring(0, item.getName().indexOf("."))),
                                        task.getResult().getUpdatedTimeMillis());
                            return null;
                        }));
                    }
                }
            }

            return null;
        }
        catch (Exception error) {
            // Any failure, including the 240-second Firestore wait running out, is returned as its
            // message. When the message is null, the exception's simple class name is returned
            // instead.
            String message = error.getMessage();
            return message == null ? error.getClass().getSimpleName() : message;
        }
    }

    @Override
    public void onProgressUpdate(Object... data) {
        // An Integer resets the bar to a determinate range of that size. A table row adds a list
        // item. A Long comes paired with a backup time.
        if (data[0] instanceof Integer) {
            sheet.progressBar.setIndeterminate(false);
            sheet.progressBar.setMax((Integer) data[0]);
            sheet.progressBar.setProgress(0);
        }
        else if (data[0] instanceof GrGriddlersTableData) {
            sheet.adapter.addItem((GrGriddlersTableData) data[0], true);
            sheet.statusText.setText(String.format(Locale.getDefault(), "%s (%d)...",
                    ((GrGriddlersTableData) data[0]).getDefaultName(sheet.nameLanguage.getLanguageCode()),
                    ((GrGriddlersTableData) data[0]).getId()));
        }
        else if (data[0] instanceof Long) {
            long storageId = (long) data[0];
            long backupTime = (long) data[1];
            if (sheet.adapter.getItemById(storageId) != null)
                sheet.adapter.updateSyncTime(storageId, backupTime);
            sheet.adapter.notifyDataSetChanged();
            sheet.statusText.setText(String.format(Locale.getDefault(), "%d...", storageId));
            sheet.progressBar.incrementProgressBy(1);
        }
    }

    @Override
    public void onCancelledWithResult(String message) {
        updateView(String.format("%s %s", sheet.getContext().getString(R.string.B5),
                sheet.getContext().getString(R.string.F5)));
    }

    @Override
    public void onPostExecute(String message) {
        StringBuilder builder = new StringBuilder();
        builder.append(sheet.getContext().getString(R.string.F5));
        builder.append(" ");
        builder.append(message != null ? message + "!" :
                sheet.getContext().getString(R.string.H5, sheet.adapter.getTotalCount()));
        builder.append(" ");

        Spanned result = new SpannedString(builder.toString());
        // Each status in the adapter's counts becomes one "label: count" segment, with the status
        // color as its background. A trailing ellipsis is dropped from the label, and segments are
        // joined by ", " with none after the last, for example "A: 3, B: 5".
        SyncStatus[] keys = sheet.adapter.statusCounts.keySet().toArray(new SyncStatus[0]);
        for (int i = 0; i < keys.length; i++) {
            String status = keys[i].getLabel(sheet.getContext());
            builder = new StringBuilder();
            builder.append(String.format(Locale.getDefault(), "%s: %d", status.endsWith("…") ?
                    status.substring(0, status.length() - 1) : status, sheet.adapter.statusCounts.get(keys[i])));

            SpannableString spannable = new SpannableString(builder.toString());
            int color = keys[i].getColor();
            spannable.setSpan(new BackgroundColorSpan(color), 0, spannable.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            result = (Spanned) TextUtils.concat(result, spannable, i == keys.length - 1 ? "" : ", ");
        }
        updateView(result);

        // updateView has just enabled the controls, so this second call leaves them disabled after
        // a failed run.
        if (message != null) {
            sheet.setControlsEnabled(false);
        }

        sheet.runningTask = null;
    }

    public final void updateView(CharSequence message) {
        sheet.statusText.setText(message);
        sheet.progressBar.setIndeterminate(false);
        sheet.progressBar.setProgress(0);
        sheet.setControlsEnabled(true);
        // Negating compareTo sorts the items by state in descending order.
        sheet.adapter.getItems().sort((o1, o2) -> -o1.getState().compareTo(o2.getState()));
        sheet.adapter.notifyDataSetChanged();
    }
}
