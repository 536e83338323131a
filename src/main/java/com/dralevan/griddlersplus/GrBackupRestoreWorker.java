/*
 * Runs backup, restore, delete and move jobs for saved puzzle progress as WorkManager work. Each
 * job targets either per-user cloud storage, with a Firestore document of backup times, or one
 * database file in a folder, a document tree or on a remote host. Callers fill the static
 * backupItems and storages, then enqueue work whose input data picks the storage type, operation
 * and options. doWork can rebuild the item list from the database and the remote sync times, runs
 * one perform method, then drops the shared list. The perform methods report progress through
 * setProgressAsync and the foreground notification with id 1000, and they always return success,
 * putting any failure text under the "error" output key.
 */
package com.dralevan.griddlersplus;

import androidx.work.WorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkInfo;
import androidx.work.OneTimeWorkRequest;
import androidx.work.NetworkType;
import androidx.work.ForegroundInfo;
import androidx.work.ExistingWorkPolicy;
import androidx.work.Constraints;
import androidx.documentfile.provider.DocumentFile;
import androidx.core.app.NotificationCompat;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.dralevan.griddlersplus.db.GrGriddlersTableData;
import com.google.android.gms.tasks.Tasks;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import unnamed.FileUtils;
import com.google.firebase.storage.ListResult;
import unnamed.ProgressInputStream;
import unnamed.PuzzleDatabase;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

/**
 * Does its work on the WorkManager background thread and blocks on each Task with Tasks.await. The
 * static fields belong to the whole process, so every worker instance and the UI read and write
 * the same list and map.
 */
public class GrBackupRestoreWorker extends Worker {
    public static final String TAG = "GrBackupRestoreWorker";

    /**
     * Maps a source key to a BackupSource. performMove and onStopped look entries up with the
     * "from" and "to" input values. It stays null until setStorages runs, and while it is null a
     * move does nothing.
     */
    public static Map<String, BackupRestoreSheet.BackupSource> storages;
    /**
     * The items the perform methods walk through. doWork refills it when "load_puzzles" is true.
     * The end of doWork and onStopped replace it with a new empty list.
     */
    public static List<BackupRestoreSheet.BackupItem> backupItems = new ArrayList<>();

    public final PuzzleDatabase database;
    public final Enums.StorageType backupType;
    public final Language nameLanguage;
    public final boolean overwriteConflicts;

    public final NotificationManager notificationManager;
    public final NotificationCompat.Builder notificationBuilder;

    public final String userId;
    public DocumentReference userDocument;
    public StorageReference backupFolder;

    /**
     * Holds the storage metadata's updated time, in milliseconds, of the latest upload. One
     * continuation writes it and the next one reads it, and it lives in a field because a lambda
     * cannot assign a local variable.
     */
    public long uploadedSize;

    /**
     * When nobody is signed in, userDocument and backupFolder stay null and doWork ends cloud work
     * early.
     */
    public GrBackupRestoreWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);

        userId = getApp().isUserSignedIn(true) ? getApp().getAuth().getUid() : null;

        if (userId != null) {
            userDocument = getApp().getFirestore().collection("users").document(userId);
            // Each puzzle is stored as its own "<puzzleId>.grp" object under Users/<uid>/Backups.
            backupFolder = getApp().getStorage().getReferenceFromUrl("gs://YOUR_PROJECT_ID.appspot.com/GriddlersPlus").child("Users").child(userId).child("Backups");
        }
        database = getApp().getDatabase(true);
        nameLanguage = (Language) database.getSetting(R.string.P4);
        // A missing key means no overwriting, and a missing "type" gives storage type index 0.
        overwriteConflicts = getInputData().getBoolean("overwrite_conflicts", false);
        backupType = Enums.StorageType.fromIndex(getInputData().getInt("type", 0));
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses notification channel "1000". Tapping the notification brings GrFiltersActivity to
        // the front. FLAG_IMMUTABLE is needed because recent Android versions require a mutability
        // flag on pending intents.
        notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "1000")
                .setSmallIcon(R.drawable.ic_notification)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setDefaults(0)
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, new Intent(getApplicationContext(), GrFiltersActivity.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    /**
     * Returns the operation of the first unfinished work tagged with the storage type's name, with
     * its WorkInfo attached. Returns null when nothing is running or the query throws.
     */
    public static BackupRestoreSheet.BackupOperation findRunningOperation(Context context, Enums.StorageType type) {
        BackupRestoreSheet.BackupOperation operation = null;
        try {
            // get() blocks the calling thread until WorkManager answers.
            List<WorkInfo> operations = WorkManager.getInstance(context).getWorkInfosByTag(type.name()).get();
            for (WorkInfo item : operations) {
                if (!item.getState().isFinished()) {
                    operation = BackupRestoreSheet.BackupOperation.fromTags(item.getTags());
                    if (operation != null) {
                        operation.setWorkInfo(item);
                    }
                    // Stops at the first unfinished entry even when its tags give no operation, so
                    // any later running entry is never looked at.
                    break;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error while determining running op", e);
        }
        return operation;
    }

    /**
     * Returns the shared list itself, so callers see the item states that the worker updates.
     */
    public static List<BackupRestoreSheet.BackupItem> getBackupItems() {
        return backupItems;
    }

    /**
     * Always builds cloud work with load_puzzles set, so the worker rebuilds the item list itself,
     * and the work waits for a network connection. The type tag is what findRunningOperation
     * queries, and the operation tag is what fromTags reads.
     */
    public static void enqueueBackupWork(Context context, BackupRestoreSheet.BackupOperation operation, boolean overwriteConflicts) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        WorkRequest.Builder requestBuilder = new OneTimeWorkRequest.Builder(GrBackupRestoreWorker.class)
                .setInputData(new Data.Builder()
                        .putInt("type", Enums.StorageType.CLOUD.ordinal())
                        .putBoolean("overwrite_conflicts", overwriteConflicts)
                        .putInt("operation", operation.ordinal())
                        .putBoolean("load_puzzles", true)
                        .build())
                .addTag(Enums.StorageType.CLOUD.name())
                .setConstraints(constraints)
                .addTag(operation.name());

        // The unique name combines the storage type and the operation. REPLACE cancels any pending
        // or running work with the same name and starts this request instead.
        WorkManager.getInstance(context).enqueueUniqueWork(GriddlerUtils.buildEnumKey(Enums.StorageType.CLOUD, operation), ExistingWorkPolicy.REPLACE, (OneTimeWorkRequest) requestBuilder.build());
    }

    /**
     * Copies the entries into a new HashMap, so later changes to the caller's map do not reach the
     * worker.
     */
    public static void setStorages(Map<String, BackupRestoreSheet.BackupSource> storages) {
        GrBackupRestoreWorker.storages = new HashMap<>();
        GrBackupRestoreWorker.storages.putAll(storages);
    }

    /**
     * Keeps the caller's list object itself. doWork clears and refills that same object when
     * load_puzzles is set.
     */
    public static void setBackupItems(List<BackupRestoreSheet.BackupItem> items) {
        GrBackupRestoreWorker.backupItems = items;
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        // Cloud work with no signed-in user ends as success with empty output, so no error is
        // reported.
        if (backupType == Enums.StorageType.CLOUD && userId == null) {
            return ListenableWorker.Result.success();
        }

        // A missing "operation" key gives ordinal 0, the first BackupOperation constant.
        BackupRestoreSheet.BackupOperation operation = BackupRestoreSheet.BackupOperation.values()[getInputData().getInt("operation", 0)];
        notificationBuilder.setContentTitle(getApplicationContext().getString(operation.getTitleRes()));
        // Runs as a foreground service under the same id 1000 that the progress notifications use.
        // The data-sync service type is passed only from Android Q on, and 0 is passed below that.
        setForegroundAsync(new ForegroundInfo(1000, notificationBuilder.build(), Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC : 0));

        ListenableWorker.Result result;

        try {
            // create the user document if it doesn't exist yet
            if (backupType == Enums.StorageType.CLOUD && userDocument != null) {
                // This read has no timeout.
                DocumentSnapshot snapshot = Tasks.await(userDocument.get());
                if (!snapshot.exists()) {
                    // Creates the document with an empty map, because Firestore's update calls
                    // fail on a document that does not exist.
                    Tasks.await(userDocument.set(new HashMap<String, Long>()));
                }
            }
        } catch (Exception e) {
            // A failure here is only logged, and the chosen operation still runs.
            Log.e(TAG, e.getMessage(), e);
        }

        if (getInputData().getBoolean("load_puzzles", false)) {
            // Empties the list in place, so anyone holding it sees it empty until the rebuilt
            // items are added.
            backupItems.clear();
            // The adapter is used only to collect items and apply sync times to them by puzzle id.
            BackupRestoreSheet.BackupAdapter adapter = new BackupRestoreSheet.BackupAdapter(getApplicationContext(), Language.EN);

            // Loads only puzzles whose source is APPLICATION, sorted by progress and then by
            // finished, both descending. This order becomes the processing order of every
            // operation.
            try (Cursor cursor = database.queryPuzzles("source = " + Enums.SourceEnum.APPLICATION.ordinal(), "progress DESC, finished DESC", Enums.ColumnSet.USER_DATA_MIN)) {
                if (cursor.moveToFirst()) {
                    do {
                        // Stopping ends the scan early, but the method goes on with the items
                        // collected so far.
                        if (isStopped()) break;

                        adapter.addItem(new GrGriddlersTableData(cursor, Enums.ColumnSet.USER_DATA_MIN), true);
                    } while (cursor.moveToNext());
                }

                if (userDocument != null) {
                    // Waits at most 4 minutes (4 × 60 × 1000 = 240000 ms). A timeout throws into
                    // the catch below and fails the work.
                    DocumentSnapshot snapshot = Tasks.await(userDocument.get(), 4 * 60 * 1000, TimeUnit.MILLISECONDS);
                    if (snapshot != null && snapshot.exists()) {
                        // "backups" maps each puzzle id, as a string, to its backup time in ms.
                        // performBackup writes these entries and performDelete removes them.
                        Map<String, Long> backupTimes = (HashMap<String, Long>) snapshot.get("backups");
                        if (backupTimes != null) {
                            // The TreeSet sorts keys as strings, so "10" comes before "9". Only
                            // the order changes, and each key is still handled once.
                            for (String key : new TreeSet<>(backupTimes.keySet())) {
                                if (isStopped()) break;

                                // A key that is not a number throws NumberFormatException, which
                                // reaches the catch below and fails the work.
                                long id = Long.parseLong(key);
                                // Remote ids with no matching local puzzle are ignored.
                                if (adapter.getItemById(id) != null) {
                                    adapter.updateSyncTime(id, backupTimes.get(key));
                                }
                            }
                        }
                    }
                } else {
                    // Without a user document, the sync times come from the storage folder. The
                    // listing gives every file, and for each ".grp" file its metadata is fetched
                    // and awaited in turn.
                    ListResult listResult = Tasks.await(backupFolder.listAll());
                    for (StorageReference item : listResult.getItems()) {
                        if (item.getName().endsWith(".grp")) {
                            Tasks.await(item.getMetadata().continueWith(task -> {
                                if (task.isSuccessful()) {
                                    // The id is the name up to the first dot, so "42.grp" gives
                                    // 42.
                                    long id = Long.parseLong(item.getName().substring(0, item.getName().indexOf(".")));
                                    adapter.updateSyncTime(id, ((StorageMetadata) task.getResult()).getUpdatedTimeMillis());
                                }

                                return null;
                            }));
                        }
                    }
                }

                // Published only after all sync times are applied, so the list never shows
                // half-updated times.
                backupItems.addAll(adapter.getItems());
            } catch (Exception e) {
                Log.e(TAG, "Error while creating backup list", e);
                // Returning here skips the operation and also skips the list reset and
                // notification cancel at the end of doWork.
                return ListenableWorker.Result.failure();
            }
        }

        switch (operation) {
            case BACKUP:
                result = performBackup();
                break;
            case RESTORE:
                result = performRestore();
                break;
            case DELETE:
                result = performDelete();
                break;
            case MOVE:
                result = performMove();
                break;
            default:
                result = ListenableWorker.Result.failure();
        }

        // Assigns a new list instead of clearing the old one, so a list handed out earlier keeps
        // its items for display.
        backupItems = new ArrayList<>();
        // Removes the ongoing notification shown under the foreground id.
        notificationManager.cancel(1000);
        return result;
    }

    /**
     * For cloud storage, uploads every item whose needsBackup is true. For any other storage type,
     * writes one copy of the whole database file.
     */
    public final ListenableWorker.Result performBackup() {
        List<BackupRestoreSheet.BackupItem> itemsToBackup = new ArrayList<>();
        for (BackupRestoreSheet.BackupItem item : backupItems) {
            if (item.needsBackup()) {
                itemsToBackup.add(item);
            }
        }

        // Empty output data means the operation finished without an error.
        Data outputData = new Data.Builder().build();

        try {
            Data.Builder progressDataBuilder = new Data.Builder();
            if (backupType == Enums.StorageType.CLOUD) {
                // The same builder is reused, so later keys are added to "item_count" and earlier
                // values stay until they are overwritten.
                setProgressAsync(progressDataBuilder.putInt("item_count", itemsToBackup.size()).build());
                for (int i = 0; i < itemsToBackup.size(); i++) {
                    final BackupRestoreSheet.BackupItem item = itemsToBackup.get(i);

                    if (isStopped()) {
                        outputData = new Data.Builder().putString("error", getApplicationContext().getString(R.string.operation_cancelled)).build();
                        break;
                    }

                    // The index is zero-based, so the first of 5 items shows as "name (0/5)". When
                    // the setting is HIDE, unfinished puzzles show "*****" in place of their name.
                    String itemName = item == null ? "" : String.format(Locale.getDefault(), "%s (%d/%d)", nameLanguage == Language.HIDE && !item.getData().isFinished() ? "*****" : item.getDefaultName(), i, itemsToBackup.size());
                    setProgressAsync(progressDataBuilder.putString("item_name", itemName).putInt("item_index", i).build());
                    // Items for which isConflict(overwriteConflicts) is true are skipped and keep
                    // their current state.
                    if (item != null && item.needsBackup() && !item.isConflict(overwriteConflicts)) {
                        notificationManager.notify(1000, notificationBuilder.setContentText(itemName).build());

                        long id = item.getPuzzleId();
                        // Serializes the USER_DATA column set of the puzzle, and these bytes
                        // become the "<id>.grp" object.
                        byte[] data = GriddlerUtils.serializeObject(database.loadPuzzle(id, Enums.ColumnSet.USER_DATA));
                        item.setState(SyncStatus.IN_PROGRESS);
                        StorageReference bucketReference = backupFolder.child(item.getPuzzleId() + ".grp");
                        try {
                            // The chain uploads the bytes, records the time in the user document,
                            // then updates the item and the local database. The wait is at most 2
                            // minutes (120000 ms), and a timeout lands in the catch, which marks
                            // the item as failed.
                            Tasks.await(bucketReference.putBytes(data)
                                    .continueWithTask(task -> {
                                        if (task.isSuccessful()) {
                                            uploadedSize = ((UploadTask.TaskSnapshot) task.getResult()).getMetadata().getUpdatedTimeMillis();
                                            // The dotted path "backups.<id>" changes one map entry
                                            // and leaves the others in place.
                                            return userDocument != null ? userDocument.update("backups." + id, uploadedSize) : Tasks.forResult(null);
                                        } else {
                                            // Passes the upload failure on, so the last step marks
                                            // the item as failed.
                                            return Tasks.forException(task.getException());
                                        }
                                    })
                                    .continueWith(task -> {
                                        if (task.isSuccessful()) {
                                            item.updateSync(uploadedSize, SyncStatus.COMPLETED);
                                            item.applyBackupTime();
                                            // The time written to the database is the item's last
                                            // sync time as set by the two calls above.
                                            database.updateBackupTime(item.getPuzzleId(), item.getLastSyncTime());
                                        } else {
                                            // A failure with no exception is reported as a
                                            // cancellation.
                                            item.setError(task.getException() == null ? getApplicationContext().getString(R.string.operation_cancelled) : task.getException().getMessage());
                                        }

                                        return null;
                                    }), 2 * 60 * 1000, TimeUnit.MILLISECONDS);
                        } catch (Exception e) {
                            item.setError(e.getMessage());
                            Log.e(TAG, "Error while creating backups", e);
                        }

                        // setProgressAsync replaces all progress data, so this clears the item
                        // name and index between items.
                        setProgressAsync(new Data.Builder().build());
                    }
                }

                if (userDocument != null) {
                    // This update is not awaited, so its failure is never reported.
                    userDocument.update("backup_time_ms", System.currentTimeMillis());
                }
            } else {
                // Any other storage type backs up the whole database as one file, using the name
                // that createDatabaseName returns.
                String dbFileName = GriddlerUtils.createDatabaseName();

                String backupFolderPath = getInputData().getString("backup_path");
                // A "content:/" path is a document tree. The backup goes into its "db_backups"
                // subfolder, which is created when findFile does not find it.
                if (backupFolderPath != null && backupFolderPath.startsWith("content:/")) {
                    DocumentFile folderDocumentFile = DocumentFile.fromTreeUri(getApplicationContext(), Uri.parse(backupFolderPath)).findFile("db_backups");
                    folderDocumentFile = folderDocumentFile == null ? DocumentFile.fromTreeUri(getApplicationContext(), Uri.parse(backupFolderPath)).createDirectory("db_backups") : folderDocumentFile;

                    DocumentFile backupFileDocFile = folderDocumentFile.createFile("application/octet-stream", dbFileName);
                    database.exportTo(getApplicationContext().getContentResolver().openOutputStream(backupFileDocFile.getUri()));
                } else {
                    // local backup
                    File backupFolder = new File(backupFolderPath);
                    // The local File hides the backupFolder field inside this block. A false
                    // result from mkdirs, for example when the folder already exists, is ignored.
                    backupFolder.mkdirs();
                    database.backupTo(new File(backupFolder, dbFileName));
                }

                // The new file name is passed back to the caller as the "dbName" progress value.
                setProgressAsync(progressDataBuilder.putString("dbName", dbFileName).build());
            }

            // Pauses 500 ms before returning, on both the cloud path and the file path.
            GriddlerUtils.sleepMillis(500);
        } catch (Exception e) {
            // An exception on either path is put in the output as "error", while the result stays
            // success.
            outputData = new Data.Builder().putString("error", e.getMessage()).build();
            Log.e(TAG, "Error", e);
        }

        return ListenableWorker.Result.success(outputData);
    }

    /**
     * For cloud storage, downloads each item whose needsRestore is true and saves it into the
     * local database. Otherwise, restores the whole database from the "dbName" entry.
     */
    public final ListenableWorker.Result performRestore() {
        List<BackupRestoreSheet.BackupItem> itemsToRestore = new ArrayList<>();
        for (BackupRestoreSheet.BackupItem item : backupItems) {
            if (item.needsRestore()) {
                itemsToRestore.add(item);
            }
        }

        Data outputData = new Data.Builder().build();

        try {
            if (backupType == Enums.StorageType.CLOUD) {
                Data.Builder progressDataBuilder = new Data.Builder();
                setProgressAsync(progressDataBuilder.putInt("item_count", itemsToRestore.size()).build());
                for (int i = 0; i < itemsToRestore.size(); i++) {
                    final BackupRestoreSheet.BackupItem item = itemsToRestore.get(i);

                    if (isStopped()) {
                        outputData = new Data.Builder().putString("error", getApplicationContext().getString(R.string.operation_cancelled)).build();
                        break;
                    }

                    String itemName = item == null ? "" : String.format(Locale.getDefault(), "%s (%d/%d)", nameLanguage == Language.HIDE && !item.getData().isFinished() ? "*****" : item.getDefaultName(), i, itemsToRestore.size());
                    setProgressAsync(progressDataBuilder.putString("item_name", itemName).putInt("item_index", i).build());
                    if (item != null) {
                        notificationManager.notify(1000, notificationBuilder.setContentText(itemName).build());

                        // A last sync time of 0 means no cloud copy exists, so the item is
                        // skipped.
                        if (item.getLastSyncTime() != 0 && item.needsRestore() && !item.isConflict(overwriteConflicts)) {
                            item.setState(SyncStatus.IN_PROGRESS);
                            // Every item uses the same cache file, and each download overwrites
                            // it.
                            File fromFile = new File(getApplicationContext().getCacheDir(), "backup_restore.tmp");

                            StorageReference bucketReference = backupFolder.child(item.getPuzzleId() + ".grp");
                            try {
                                Tasks.await(bucketReference.getFile(fromFile)
                                        .continueWith(task -> {
                                            // The needsRestore and conflict checks run again after
                                            // the download, before anything is written.
                                            if (task.isComplete() && task.isSuccessful()) {
                                                // The item's last sync time becomes both the backup
                                                // time and the modify time, in the saved row and in
                                                // the in-memory item. That way both records carry
                                                // the same times.
                                                long restoreTime = item.getLastSyncTime();
                                                GrGriddlersTableData oldData = (GrGriddlersTableData) GriddlerUtils.deserialize(FileUtils.readBytes(fromFile));
                                                if (oldData != null) {
                                                    if (item.needsRestore() && !item.isConflict(overwriteConflicts)) {
                                                        oldData.setBackupTime(restoreTime);
                                                        oldData.setModifyTime(restoreTime);
                                                        database.savePuzzle(oldData, Enums.ColumnSet.USER_DATA);

                                                        item.getData().setBackupTime(restoreTime);
                                                        item.getData().setModifyTime(restoreTime);

                                                        item.setState(SyncStatus.COMPLETED);
                                                    }
                                                } else {
                                                    // A null result from deserialize marks only this
                                                    // item as failed, and the loop goes on.
                                                    item.setError("Deserialization error!");
                                                }
                                            } else {
                                                item.setError(task.getException() == null ? getApplicationContext().getString(R.string.operation_cancelled) : task.getException().getMessage());
                                            }

                                            return null;
                                        }), 2 * 60 * 1000, TimeUnit.MILLISECONDS);
                            } catch (Exception e) {
                                item.setError(e.getMessage());
                                Log.e(TAG, "Error while restoring backups", e);
                            }

                            setProgressAsync(new Data.Builder().build());
                        }

                    }
                }

                if (userDocument != null) {
                    // Not awaited. When the read succeeds, "backup_time_ms" is stored as the last
                    // backup setting, using 0 when the field is missing, and a failure to save is
                    // ignored.
                    userDocument.get()
                            .addOnSuccessListener(snapshot -> {
                                Long backupTime = snapshot.getLong("backup_time_ms");
                                try {
                                    database.putSetting(R.string.pref_last_backup_time, backupTime == null ? 0 : backupTime);
                                } catch (Exception e) {
                                    // ignored
                                }
                            });
                }
            } else if (getInputData().hasKeyWithValueOfType("dbName", String.class)) {
                // dbName is a "content:/" URI, an absolute path starting with "/", or a remote
                // entry written as "host/name".
                String fromFileName = getInputData().getString("dbName");
                // Every source is first copied into the cache file "restore.db", which is restored
                // from and then deleted.
                File fromFile = new File(getApplicationContext().getCacheDir(), "restore.db");

                if (fromFileName.startsWith("content:/")) {
                    GriddlerUtils.copyStreamToFile(getApplicationContext().getContentResolver().openInputStream(Uri.parse(fromFileName)), fromFile);
                } else if (fromFileName.startsWith("/")) {
                    GriddlerUtils.copyStreamToFile(new FileInputStream(fromFileName), fromFile);
                } else {
                    // remote entry given as "host/name": request it, then read its size and content;
                    // a failed or short fetch goes to the catch below and nothing is restored
                    try (Socket socket = new Socket(fromFileName.substring(0, fromFileName.indexOf("/")), 20000)) {
                        // Connects to the host on port 20000. writeChar sends 'r' as two bytes,
                        // and writeUTF sends the name as modified UTF-8 after a two-byte length.
                        DataOutputStream request = new DataOutputStream(socket.getOutputStream());
                        DataInputStream response = new DataInputStream(socket.getInputStream());
                        request.writeChar('r');
                        request.writeUTF(fromFileName.substring(fromFileName.indexOf("/") + 1));
                        request.flush();
                        // The reply starts with an 8-byte length. For example, 1048576 followed by
                        // content means the copy must report exactly 1048576 bytes.
                        long totalFileSize = response.readLong();
                        long bytesCopied = GriddlerUtils.copyStreamToFile(response, fromFile);
                        if (bytesCopied != totalFileSize) {
                            throw new RuntimeException("Bytes copied: " + bytesCopied);
                        }
                    }
                }

                // overwriteConflicts is passed on and decides how restoreFrom treats clashing
                // rows.
                database.restoreFrom(fromFile, overwriteConflicts);
                // Reached only after a restore succeeds, so after an exception the cache file
                // stays until the next restore overwrites it.
                fromFile.delete();
            }

            GriddlerUtils.sleepMillis(500);
        } catch (Exception e) {
            // String.valueOf turns a null message into the text "null", so the key is always
            // present.
            outputData = new Data.Builder().putString("error", String.valueOf(e.getMessage())).build();
            Log.e(TAG, "Error", e);
        }

        return ListenableWorker.Result.success(outputData);
    }

    /**
     * For cloud storage, deletes the stored object, the Firestore entry and the local backup time
     * of each item with a cloud copy. Otherwise, deletes the single "dbName" entry.
     */
    public final ListenableWorker.Result performDelete() {
        Data outputData = new Data.Builder().build();

        if (backupType == Enums.StorageType.CLOUD) {
            List<BackupRestoreSheet.BackupItem> itemsToDelete = new ArrayList<>();
            for (BackupRestoreSheet.BackupItem item : backupItems) {
                // Only items with a nonzero last sync time have a cloud copy to delete.
                if (item.getLastSyncTime() != 0) {
                    itemsToDelete.add(item);
                }
            }

            try {
                Data.Builder progressDataBuilder = new Data.Builder();
                setProgressAsync(progressDataBuilder.putInt("item_count", itemsToDelete.size()).build());
                for (int i = 0; i < itemsToDelete.size(); i++) {
                    final BackupRestoreSheet.BackupItem item = itemsToDelete.get(i);

                    if (isStopped()) {
                        outputData = new Data.Builder().putString("error", getApplicationContext().getString(R.string.operation_cancelled)).build();
                        break;
                    }

                    String itemName = item == null ? "" : String.format(Locale.getDefault(), "%s (%d/%d)", nameLanguage == Language.HIDE && !item.getData().isFinished() ? "*****" : item.getDefaultName(), i, itemsToDelete.size());
                    setProgressAsync(progressDataBuilder.putString("item_name", itemName).putInt("item_index", i).build());
                    if (item != null && item.getLastSyncTime() != 0) {
                        notificationManager.notify(1000, notificationBuilder.setContentText(itemName).build());

                        StorageReference bucketReference = backupFolder.child(item.getPuzzleId() + ".grp");
                        try {
                            // The chain checks the object's metadata and deletes the object only
                            // when the check succeeds. A missing object still lets the chain go on
                            // and clear the Firestore entry and the local time.
                            Tasks.await(bucketReference.getMetadata()
                                    .continueWithTask(task -> {
                                        if (task.isSuccessful()) {
                                            return bucketReference.delete();
                                        } else {
                                            return Tasks.forResult(null);
                                        }
                                    })
                                    .continueWithTask(task -> userDocument != null ? userDocument.update("backups." + item.getPuzzleId(), FieldValue.delete()) : Tasks.forResult(null))
                                    .continueWith(task -> {
                                        if (task.isSuccessful()) {
                                            // Setting the backup time to 0 locally and on the item
                                            // marks the puzzle as having no cloud copy.
                                            database.updateBackupTime(item.getPuzzleId(), 0);
                                            item.updateSync(0, SyncStatus.COMPLETED);
                                        } else {
                                            item.setError(task.getException() == null ? getApplicationContext().getString(R.string.operation_cancelled) : task.getException().getMessage());
                                        }

                                        return null;
                                    }), 2 * 60 * 1000, TimeUnit.MILLISECONDS);
                        } catch (Exception e) {
                            item.setError(e.getMessage());
                            Log.e(TAG, "Error while deleting backups", e);
                        }

                        setProgressAsync(new Data.Builder().build());
                    }
                }

                GriddlerUtils.sleepMillis(500);
            } catch (Exception e) {
                outputData = new Data.Builder().putString("error", e.getMessage()).build();
                Log.e(TAG, "Error", e);
            }
        } else if (getInputData().hasKeyWithValueOfType("dbName", String.class)) {
            String fileName = getInputData().getString("dbName");
            if (fileName.startsWith("content:/")) {
                // The boolean results of both delete calls are ignored, so a failed local delete
                // gives no error.
                DocumentFile docFile = DocumentFile.fromSingleUri(getApplicationContext(), Uri.parse(fileName));
                docFile.delete();
            } else if (fileName.startsWith("/")) {
                File file = new File(fileName);
                file.delete();
            } else {
                // remote entry given as "host/name": request its deletion
                try (Socket socket = new Socket(fileName.substring(0, fileName.indexOf("/")), 20000)) {
                    DataOutputStream request = new DataOutputStream(socket.getOutputStream());
                    // Sends 'd' and the name in the same format as the restore request. No reply
                    // is read, so the server's outcome is not checked.
                    request.writeChar('d');
                    request.writeUTF(fileName.substring(fileName.indexOf("/") + 1));
                    request.flush();
                } catch (Exception e) {
                    outputData = new Data.Builder().putString("error", e.getMessage()).build();
                    Log.e(TAG, e.getLocalizedMessage(), e);
                }
            }
        }

        return ListenableWorker.Result.success(outputData);
    }

    /**
     * Copies the "dbName" entry from the "from" source to the "to" source. When "copy" is false,
     * which is not the default, the source entry is deleted after the copy. Nothing happens when
     * storages or either source is missing.
     */
    public final ListenableWorker.Result performMove() {
        Data outputData = new Data.Builder().build();

        if (storages != null) {
            BackupRestoreSheet.BackupSource fromSource = storages.get(getInputData().getString("from"));
            BackupRestoreSheet.BackupSource toSource = storages.get(getInputData().getString("to"));
            String entryName = getInputData().getString("dbName");
            boolean copy = getInputData().getBoolean("copy", true);
            if (fromSource != null && toSource != null) {
                try {
                    // The size is known before copying, and it is published, cast to int, as
                    // "progressMax".
                    long toBeCopied = fromSource.getEntrySize(entryName);
                    Data.Builder progressDataBuilder = new Data.Builder();
                    setProgressAsync(progressDataBuilder.putInt("progressMax", (int) toBeCopied).build());

                    ProgressInputStream source = new ProgressInputStream(fromSource.openEntryStream(entryName));
                    // A separate thread publishes the bytes read while this thread does the copy.
                    new ProgressUpdater(this, progressDataBuilder, source).start();
                    long copied = GriddlerUtils.copyStream(source, toSource.openEntryOutput(entryName, toBeCopied));
                    // On a size mismatch the source entry is never deleted, even for a move.
                    if (toBeCopied != copied) {
                        throw new Exception(String.format(Locale.getDefault(), "File size is not correct: toBeCopied -> %d, copied -> %d", toBeCopied, copied));
                    }

                    if (!copy) {
                        fromSource.deleteEntry(entryName);
                    }
                } catch (Exception e) {
                    outputData = new Data.Builder().putString("error", e.getMessage()).build();
                    Log.e(TAG, e.getLocalizedMessage(), e);
                }
            }
        }

        return ListenableWorker.Result.success(outputData);
    }

    /**
     * Called when WorkManager stops the work. It drops the shared list and resets both move
     * sources, while the loops in the perform methods stop on their own isStopped checks.
     */
    @Override
    public void onStopped() {
        backupItems = new ArrayList<>();

        if (storages != null) {
            BackupRestoreSheet.BackupSource fromSource = storages.get(getInputData().getString("from"));
            BackupRestoreSheet.BackupSource toSource = storages.get(getInputData().getString("to"));

            if (fromSource != null) {
                fromSource.reset();
            }

            if (toSource != null) {
                toSource.reset();
            }
        }
    }

    /**
     * Works only because the application context is the app's GrApplication instance.
     */
    public GrApplication getApp() {
        return (GrApplication) getApplicationContext();
    }
}
