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

import static com.dralevan.griddlersplus.BackupRestoreSheet.BackupAdapter.getStatusCounts;
import static com.dralevan.griddlersplus.BackupRestoreSheet.enableControls;
import static com.dralevan.griddlersplus.BackupRestoreSheet.getAdapter;
import static com.dralevan.griddlersplus.BackupRestoreSheet.getFirestore;
import static com.dralevan.griddlersplus.BackupRestoreSheet.getGriddlersTable;
import static com.dralevan.griddlersplus.BackupRestoreSheet.getNameVisibility;
import static com.dralevan.griddlersplus.BackupRestoreSheet.getProgressBar;
import static com.dralevan.griddlersplus.BackupRestoreSheet.getStatusText;
import static com.dralevan.griddlersplus.BackupRestoreSheet.getSyncPrefs;
import static com.dralevan.griddlersplus.BackupRestoreSheet.getUserId;
import static com.dralevan.griddlersplus.BackupRestoreSheet.setRunningTask;

public class BackupListTask extends BackgroundTask<Void, Object, String> {

    public final BackupRestoreSheet sheet;


    public BackupListTask(BackupRestoreSheet sheet) {
        this.sheet = sheet;
    }

    @Override
    public void onPreExecute() {
        enableControls(sheet, false);
        getAdapter(sheet).clearItems(true);
        getProgressBar(sheet).setProgress(0);
        getProgressBar(sheet).setIndeterminate(true);
        getStatusText(sheet).setText(R.string.Y8);
    }

    @Override
    public String doInBackground2(Object... none) {
        try {
            try (Cursor cursor = getGriddlersTable(sheet).queryPuzzles("source = " + Enums.SourceEnum.APPLICATION.ordinal(),
                    "progress DESC, finished DESC", Enums.ColumnSet.USER_DATA_MIN)) {
                if (cursor.moveToFirst()) {
                    do {
                        if (isCancelled()) break;
                        publishProgress(new GrGriddlersTableData(cursor, Enums.ColumnSet.USER_DATA_MIN));
                    }
                    while (cursor.moveToNext());
                }
                GriddlerUtils.sleepForever(() -> cursor.getCount() != getAdapter(sheet).getCount());
            }

            if (isCancelled()) return sheet.getContext().getString(R.string.G5);

            if (getFirestore(sheet) != null) {
                DocumentSnapshot document = Tasks.await(getFirestore(sheet).collection("users")
                        .document(getUserId(sheet)).get(), 240, TimeUnit.SECONDS);
                if (document != null && document.exists()) {
                    HashMap<String, Object> backups = (HashMap<String, Object>) document.get("backups");

                    if (backups != null) {
                        Set<String> ids = new TreeSet<>(backups.keySet());
                        for (String id : ids) {
                            if (isCancelled()) break;
                            long backupId = Long.parseLong(id);
                            if (getAdapter(sheet).getItemById(backupId) != null) {
                                publishProgress(backupId, backups.get(id));
                            }
                        }
                    }
                }
            }
            else {
                ListResult result = Tasks.await(getSyncPrefs(sheet).getReferenceFromUrl("gs://backup-store.example/GriddlersPlus")
                        .child("Users").child(getUserId(sheet)).child("Backups").listAll());

                for (final StorageReference item : result.getItems()) {
                    String name = item.getName();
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
            String message = error.getMessage();
            return message == null ? error.getClass().getSimpleName() : message;
        }
    }

    @Override
    public void onProgressUpdate(Object... data) {
        if (data[0] instanceof Integer) {
            getProgressBar(sheet).setIndeterminate(false);
            getProgressBar(sheet).setMax((Integer) data[0]);
            getProgressBar(sheet).setProgress(0);
        }
        else if (data[0] instanceof GrGriddlersTableData) {
            getAdapter(sheet).addItem((GrGriddlersTableData) data[0], true);
            getStatusText(sheet).setText(String.format(Locale.getDefault(), "%s (%d)...",
                    ((GrGriddlersTableData) data[0]).getDefaultName(getNameVisibility(sheet).getLanguageCode()),
                    ((GrGriddlersTableData) data[0]).getId()));
        }
        else if (data[0] instanceof Long) {
            long storageId = (long) data[0];
            long size = (long) data[1];
            if (getAdapter(sheet).getItemById(storageId) != null)
                getAdapter(sheet).updateProgress(storageId, size);
            getAdapter(sheet).notifyDataSetChanged();
            getStatusText(sheet).setText(String.format(Locale.getDefault(), "%d...", storageId));
            getProgressBar(sheet).incrementProgressBy(1);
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
                sheet.getContext().getString(R.string.H5, getAdapter(sheet).getTotalCount()));
        builder.append(" ");

        Spanned result = new SpannedString(builder.toString());
        SyncStatus[] keys = getStatusCounts(getAdapter(sheet)).keySet().toArray(new SyncStatus[0]);
        for (int i = 0; i < keys.length; i++) {
            String status = keys[i].getLabel(sheet.getContext());
            builder = new StringBuilder();
            builder.append(String.format(Locale.getDefault(), "%s: %d", status.endsWith("…") ?
                    status.substring(0, status.length() - 1) : status, getStatusCounts(getAdapter(sheet)).get(keys[i])));

            SpannableString spannable = new SpannableString(builder.toString());
            int color = keys[i].getColor();
            spannable.setSpan(new BackgroundColorSpan(color), 0, spannable.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            result = (Spanned) TextUtils.concat(result, spannable, i == keys.length - 1 ? "" : ", ");
        }
        updateView(result);

        if (message != null) {
            enableControls(sheet, false);
        }

        setRunningTask(sheet, null);
    }

    public final void updateView(CharSequence message) {
        getStatusText(sheet).setText(message);
        getProgressBar(sheet).setIndeterminate(false);
        getProgressBar(sheet).setProgress(0);
        enableControls(sheet, true);
        getAdapter(sheet).getItems().sort((o1, o2) -> -o1.getState().compareTo(o2.getState()));
        getAdapter(sheet).notifyDataSetChanged();
    }
}
