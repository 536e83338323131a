/*
 * A bottom-sheet dialog that lists database backups and starts WorkManager jobs to back them up,
 * restore, delete or move them. It runs in one of two modes. Cloud mode shows puzzle rows in a
 * ListView through BackupAdapter. Local-storage mode shows one radio-button block of SQLite files
 * per source. Each start method resets the progress UI, hands shared state to
 * GrBackupRestoreWorker through its static setters, enqueues unique work keyed by storage type and
 * operation, records the enum constant in currentOp and observes the work's LiveData. onChanged
 * forwards each update to onOperationResult, which drives the progress bar, status text and list,
 * and re-enables the controls when the work finishes.
 */
package com.dralevan.griddlersplus;

import androidx.work.Data;
import androidx.work.WorkManager;
import androidx.work.WorkInfo;
import androidx.work.OneTimeWorkRequest;
import androidx.work.ExistingWorkPolicy;
import androidx.lifecycle.Observer;
import androidx.documentfile.provider.DocumentFile;
import androidx.core.content.res.ResourcesCompat;
import androidx.activity.result.ActivityResultLauncher;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.text.Html;
import android.util.Log;
import android.util.Patterns;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.dralevan.griddlersplus.db.GrGriddlersTableData;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.firebase.firestore.FirebaseFirestore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.AppConstants;
import unnamed.PuzzleDatabase;
import kotlin.jvm.functions.Function1;
import com.google.common.io.Files;
import com.google.firebase.storage.FirebaseStorage;

@SuppressLint("NotifyDataSetChanged")
public class BackupRestoreSheet extends BottomSheetDialog implements AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener, Observer, View.OnClickListener {
    public static final String logTag = BackupRestoreSheet.class.getSimpleName();

    /**
     * Launches the document-tree picker from requestStoragePermission; it may be null, and that
     * path checks for null before launching.
     */
    public final ActivityResultLauncher<Intent> intentLauncher;

    /**
     * Obtained once in the constructor and used for every enqueue, work-info lookup and
     * cancellation in this sheet.
     */
    public final WorkManager workManager;
    public final ListView listView;
    public final ProgressBar progressBar;
    public final LinearLayout sourceContainer;
    public final BackupAdapter adapter;
    public final TextView statusText;
    public Button restoreButton;
    public Button deleteButton;
    public Button backupButton;
    public Button closeButton;
    /**
     * In the shown code this set is read only in the idle local branch of the close button. There,
     * an empty set triggers a permission request and a reload, and the set is then cleared.
     */
    public final Set<Object> selectedItems = new ConcurrentSkipListSet<>();
    public final Map<String, Integer> pendingItems = new ConcurrentHashMap<>();
    /**
     * The cloud list task started by loadCloudBackups. While it is non-null, the close button and
     * cancelTask cancel it instead of touching WorkManager work; both set it back to null.
     */
    public BackgroundTask runningTask;
    public final PuzzleDatabase settings;
    public String userId;
    /**
     * Either a content tree Uri string or a plain file path, told apart everywhere by the
     * "content:/" prefix. Null means no backup-path source is listed, and startBackup falls back
     * to the internal database directory.
     */
    public String backupPath;
    /**
     * The last cloud progress Data seen. Each progress key is compared against it, so the UI
     * changes only when that key's value changes. It starts empty, so getInt returns 0 and a first
     * value of 0 causes no update.
     */
    public Data lastProgress = new Data.Builder().build();
    public final Enums.StorageType storageType;
    /**
     * Insertion order matters: the internal source is put first, the backup-path source second,
     * and any other sources follow in the order they were added. buildSourceView uses this order
     * to choose each source's previous and next neighbour for move buttons. Access is guarded by
     * synchronizing on the map itself.
     */
    public final Map<String, BackupSource> sourcesByTitle = new LinkedHashMap<>();
    public FirebaseFirestore firestore;
    public FirebaseStorage storage;
    public final Activity activity;
    public final Language nameLanguage;
    /**
     * Epoch milliseconds before which progress updates do not scroll the list. A touch pushes it 5
     * seconds into the future; the start methods set it to now, so following resumes at once.
     */
    public long lastInteraction;
    /**
     * Set from the dbName key of local work progress. buildSourceView re-checks the radio whose
     * displayed label equals it, so the selection survives a rebuild of the source views.
     */
    public String selectedDbName;

    public final SwitchMaterial storageSwitch, wifiSwitch;
    /**
     * The running operation or null when idle. Enum constants are singletons, so the WorkInfo
     * attached through setWorkInfo is shared by every sheet that refers to the same constant.
     */
    public BackupOperation currentOp;

    /**
     * Builds and wires the layout. The button fields are assigned only in onCreate, so
     * reloadSources and setControlsEnabled, which dereference them, must not run before the dialog
     * is created. The wifi listener calls reloadSources only on a later toggle.
     */
    public BackupRestoreSheet(Activity activity, Enums.StorageType storageType, PuzzleDatabase settings, ActivityResultLauncher<Intent> intentLauncher) {
        super(activity);
        this.activity = activity;
        this.storageType = storageType;
        this.settings = settings;
        this.intentLauncher = intentLauncher;
        // Read once; the adapter uses it to pick name languages and, for HIDE, to mask the names
        // of unfinished puzzles.
        this.nameLanguage = (Language) settings.getEnum(R.string.P4);

        this.workManager = WorkManager.getInstance(getContext());

        BottomSheetBuilder builder = new BottomSheetBuilder(activity);

        @SuppressLint("InflateParams")
        ViewGroup layout = (ViewGroup) getLayoutInflater().inflate(R.layout.sheet_backup_restore, findViewById(android.R.id.content), false);

        storageSwitch = layout.findViewById(R.id.d3);
        // The label and the persisted flag both depend on the mode. The flag is written on every
        // change and later passed as overwriteConflicts to startRestore and startBackup.
        storageSwitch.setText(storageType == Enums.StorageType.CLOUD ? R.string.T7 : R.string.A5);
        storageSwitch.setChecked(settings.getBoolean(storageType == Enums.StorageType.CLOUD ? R.string.L4 : R.string.i4));
        storageSwitch.setOnCheckedChangeListener((btn, checked) -> settings.putSetting(storageType == Enums.StorageType.CLOUD ? R.string.L4 : R.string.i4, checked));
        sourceContainer = layout.findViewById(R.id.l1);
        statusText = layout.findViewById(R.id.h4);
        progressBar = layout.findViewById(R.id.n2);
        listView = layout.findViewById(R.id.u1);
        // Any touch postpones automatic scrolling for 5 seconds. Returning false lets the list
        // still handle the touch as usual.
        listView.setOnTouchListener((v, e) -> {
            lastInteraction = System.currentTimeMillis() + 5000;
            return false;
        });
        // Cloud mode hides the grandparent of the source container, which removes the whole
        // local-source area. Local mode hides the list instead.
        if (storageType == Enums.StorageType.CLOUD) {
            builder.setTitle(R.string.F3);
            ((View) sourceContainer.getParent().getParent()).setVisibility(View.GONE);
        } else {
            builder.setTitle(R.string.G3);
            listView.setVisibility(View.GONE);
        }

        adapter = new BackupAdapter(this, this.nameLanguage);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // Single-choice mode only affects list selection; taps are handled by onItemClick, which
        // toggles the expanded row.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

        statusText.setOnClickListener(this);

        // Every action button gets this sheet as its click listener. onClick tells them apart by
        // comparing against fields looked up in onCreate from the same ids. Cancelling the sheet
        // runs cancelTask.
        builder.setCustomView(layout).setScrollable(false)
               .addButton(R.id.e, storageType == Enums.StorageType.CLOUD ? R.string.F : R.string.E, this, button -> false)
               .addButton(R.id.f, storageType == Enums.StorageType.CLOUD ? R.string.b0 : R.string.a0, this, button -> false)
               .addButton(R.id.d, storageType == Enums.StorageType.CLOUD ? R.string.v : R.string.u, this, button -> false).addButton(-1)
               .addButton(R.id.c, R.string.x, this, button -> false).setOnCancelListener(dialog -> cancelTask())
               .build(this);

        wifiSwitch = layout.findViewById(R.id.a3);
        String wifiText = getContext().getString(R.string.g5);
        // The label may use either an ASCII or a full-width opening parenthesis
        int startIndex = wifiText.indexOf(wifiText.indexOf('(') < 0 ? '（' : '(');
        if (isWifiConnected()) {
            if (startIndex >= 0) {
                // On Wi-Fi the label keeps only the text before the parenthesis, minus the one
                // character in front of it. For example, "Scan (Wi-Fi)" becomes "Scan".
                wifiSwitch.setText(wifiText.substring(0, startIndex - 1));
            }
            wifiSwitch.setEnabled(true);
        } else {
            if (startIndex >= 0) {
                // Without Wi-Fi only the parenthesised part is shown, and the switch is disabled.
                wifiSwitch.setText(wifiText.substring(startIndex));
            }
            wifiSwitch.setEnabled(false);
        }
        // Wi-Fi is checked again on every toggle. If it is gone, the switch falls back to the
        // off-Wi-Fi label and ends up disabled and unchecked.
        wifiSwitch.setOnCheckedChangeListener((d, isChecked) -> {
            if (isWifiConnected()) {
                if (isChecked) {
                    // Turning the switch on starts the discovery and server threads. Turning it
                    // off rebuilds the sources with clear=true, which drops every source not
                    // re-added by reloadSources.
                    startNetworkScan();
                }
                activity.runOnUiThread(() -> {
                    if (!isChecked) {
                        reloadSources(true);
                    }
                    // The bar stays indeterminate while scanning and shows the scanning message;
                    // turning the switch off clears both.
                    progressBar.setIndeterminate(isChecked);
                    if (isChecked) {
                        statusText.setText(R.string.F8);
                    } else {
                        statusText.setText("");
                    }
                });
            } else {
                if (startIndex >= 0) {
                    wifiSwitch.setText(wifiText.substring(startIndex));
                }
                wifiSwitch.setEnabled(false);
                wifiSwitch.setChecked(false);
            }
        });

        // Loads the sync-state colours from the application's theme into SyncStatus. The
        // TypedArray is closed by try-with-resources, and any failure is only logged.
        try (TypedArray attributes = getContext().obtainStyledAttributes(getApp().getThemeResId(), R.styleable.ThemeColors)) {
            SyncStatus.loadColors(attributes);
        } catch (Exception e) {
            Log.e(logTag, e.getLocalizedMessage(), e);
        }
    }

    /**
     * Rebuilds the local source views. With clear=false, sources added elsewhere keep their
     * entries and positions. The internal and backup-path entries are put again under the same
     * titles, which replaces their values but keeps their places in the LinkedHashMap.
     */
    public void reloadSources(boolean clear) {
        sourceContainer.removeAllViews();

        // The map is built and read under its own lock. startMove takes the same lock before
        // handing the map to the worker, so it never sees a half-rebuilt map.
        synchronized (sourcesByTitle) {
            if (clear) {
                sourcesByTitle.clear();
            }

            // Internal
            sourcesByTitle.put(getContext().getString(R.string.T5), new BackupSource(getContext().getString(R.string.T5), AppConstants.dbDir.getAbsolutePath(),
                    AppConstants.dbDir.listFiles(f -> !f.isDirectory() && GriddlerUtils.isSqliteFile(getContext(), f))) {
                @Override
                public void reset() {

                }

                // Here the entry is a full file path.
                @Override
                public void deleteEntry(String entry) {
                    new File(entry).delete();
                }

                // Matches by the last path segment inside the database directory, so an entry key
                // from another source is checked by name only.
                @Override
                public boolean entryExists(String entry) {
                    return new File(AppConstants.dbDir, entry.substring(entry.lastIndexOf('/') + 1)).exists();
                }

                @Override
                public InputStream openEntryStream(String entry) throws FileNotFoundException {
                    return new FileInputStream(entry);
                }

                // Runs the database integrity check directly on the file path.
                @Override
                public boolean verifyEntry(String entry) {
                    return PuzzleDatabase.isIntegrityOk(entry);
                }

                @Override
                public long getEntrySize(String entry) {
                    return new File(entry).length();
                }

                // Writes into the database directory under the entry's last path segment. The same
                // rule is used by entryExists, so existence checks and writes refer to the same
                // file.
                @Override
                public OutputStream openEntryOutput(String entry, long size) throws FileNotFoundException {
                    return new FileOutputStream(new File(AppConstants.dbDir, entry.substring(entry.lastIndexOf('/') + 1)));
                }
            });

            // Backup Path
            if (backupPath != null) {
                // Collects SQLite files from the top level of the backup path and from one level
                // of subdirectories; deeper levels are not scanned.
                List<Object> sources = new ArrayList<>();

                // Tree Uris are listed through DocumentFile; plain paths go through java.io.File.
                if (backupPath.startsWith("content:/")) {
                    for (DocumentFile src : DocumentFile.fromTreeUri(getContext(), Uri.parse(backupPath)).listFiles()) {
                        if (src.isDirectory()) {
                            for (DocumentFile file : src.listFiles()) {
                                // Files inside subdirectories must be non-directories that pass
                                // isSqliteFile. Top-level entries only need to pass isSqliteFile
                                // in the else branch.
                                if (!file.isDirectory() && GriddlerUtils.isSqliteFile(getContext(), file)) {
                                    sources.add(file);
                                }
                            }
                        } else if (GriddlerUtils.isSqliteFile(getContext(), src)) {
                            sources.add(src);
                        }
                    }
                } else {
                    File base = new File(backupPath);

                    if (base.exists()) {
                        for (File src : base.listFiles()) {
                            if (src.isDirectory()) {
                                for (File file : src.listFiles()) {
                                    if (GriddlerUtils.isSqliteFile(getContext(), file)) {
                                        // Opening a stream tests readability: a file that throws
                                        // on open is left out, and the stream is closed straight
                                        // away by try-with-resources.
                                        try (var s = new FileInputStream(file)) {
                                            if (file.exists()) {
                                                sources.add(file);
                                            }
                                        } catch (Exception ignore) {
                                        }
                                    }
                                }
                            } else if (GriddlerUtils.isSqliteFile(getContext(), src)) {
                                try (var s = new FileInputStream(src)) {
                                    if (src.exists()) {
                                        sources.add(src);
                                    }
                                } catch (Exception ignore) {
                                }
                            }
                        }
                    }
                }

                // This source's methods take the SAF or file route by its own path prefix. Its
                // entry keys are document Uri strings in SAF mode and file paths otherwise.
                sourcesByTitle.put(getContext().getString(R.string.n5), new BackupSource(getContext().getString(R.string.n5), backupPath, sources) {
                    @Override
                    public void reset() {

                    }

                    @Override
                    public void deleteEntry(String entry) {
                        if (path.startsWith("content:/")) {
                            DocumentFile.fromSingleUri(getContext(), Uri.parse(entry)).delete();
                        } else {
                            new File(entry).delete();
                        }
                    }

                    @Override
                    public boolean entryExists(String entry) {
                        if (path.startsWith("content:/")) {
                            return DocumentFile.fromSingleUri(getContext(), Uri.parse(entry)).exists();
                        } else {
                            // A move writes into db_backups under the entry's name, as
                            // openEntryOutput does.
                            return new File(new File(path, "db_backups"), new File(entry).getName()).exists();
                        }
                    }

                    @Override
                    public InputStream openEntryStream(String entry) throws FileNotFoundException {
                        if (path.startsWith("content:/")) {
                            return getContext().getContentResolver().openInputStream(Uri.parse(entry));
                        } else {
                            return new FileInputStream(entry);
                        }
                    }

                    // The integrity check needs a file path, so a SAF entry is first copied to a
                    // temp file. Any copy or check failure yields false, and the temp file is
                    // deleted either way.
                    @Override
                    public boolean verifyEntry(String entry) throws IOException {
                        if (path.startsWith("content:/")) {
                            var temp = File.createTempFile("integrity_status", "db");
                            var result = false;

                            try {
                                GriddlerUtils.copyStreamToFile(getContext().getContentResolver().openInputStream(Uri.parse(entry)), temp);
                                result = PuzzleDatabase.isIntegrityOk(temp.toString());
                            } catch (Exception ignore) {
                            }

                            temp.delete();

                            return result;
                        } else {
                            return PuzzleDatabase.isIntegrityOk(entry);
                        }
                    }

                    @Override
                    public long getEntrySize(String entry) {
                        if (path.startsWith("content:/")) {
                            return DocumentFile.fromSingleUri(getContext(), Uri.parse(entry)).length();
                        } else {
                            return new File(entry).length();
                        }
                    }

                    // The target name is the last segment of the entry Uri's path. Uri.parse of a
                    // plain path yields that path, so the rule covers both file paths and content
                    // Uris.
                    @Override
                    public OutputStream openEntryOutput(String entry, long size) throws FileNotFoundException {
                        var title = Uri.parse(entry).getPath();
                        title = title.substring(title.lastIndexOf("/") + 1);

                        if (path.startsWith("content:/")) {
                            // Finds or creates db_backups under the tree root, then finds or
                            // creates the file. An existing file with the same name is reused
                            // rather than duplicated.
                            var baseDir = DocumentFile.fromTreeUri(getContext(), Uri.parse(path)).findFile("db_backups");
                            DocumentFile file;

                            if (baseDir == null) {
                                baseDir = DocumentFile.fromTreeUri(getContext(), Uri.parse(path)).createDirectory("db_backups");
                            }

                            if ((file = baseDir.findFile(title)) == null) {
                                file = baseDir.createFile("application/octet-stream", title);
                            }

                            return getContext().getContentResolver().openOutputStream(file.getUri());
                        } else {
                            var baseDir = new File(backupPath, "db_backups");
                            var file = new File(baseDir, title);

                            // mkdirs runs before opening, so the first write into an empty backup
                            // path creates the folder.
                            baseDir.mkdirs();

                            return new FileOutputStream(file);
                        }
                    }
                });
            }

            // An AtomicBoolean lets the flag be read inside the UI lambda below. A source whose
            // title is an IP address counts as a network peer.
            var peerFound = new AtomicBoolean(false);
            // The titles are copied to an array so that neighbours can be looked up by index.
            var keys = sourcesByTitle.keySet().toArray(new String[0]);

            for (var i = 0; i < keys.length; i++) {
                var source = sourcesByTitle.get(keys[i]);

                if (source != null) {
                    BackupSource previous = i > 0 ? sourcesByTitle.get(keys[i - 1]) : null, next = i < sourcesByTitle.size() - 1 ? sourcesByTitle.get(keys[i + 1]) : null;

                    sourceContainer.addView(buildSourceView(source, previous, next));
                    if (Patterns.IP_ADDRESS.matcher(source.title).matches()) {
                        peerFound.set(true);
                    }
                }
            }

            // Only while scanning: a found peer clears the scanning message and makes the bar
            // determinate, while no peer keeps the message and an indeterminate bar.
            activity.runOnUiThread(() -> {
                if (wifiSwitch.isChecked()) {
                    if (peerFound.get()) {
                        // The text is cleared only if it is still the scanning message, so a
                        // result message stays visible.
                        if (statusText.getText().equals(getContext().getString(R.string.F8))) {
                            statusText.setText("");
                        }
                    } else {
                        statusText.setText(R.string.F8);
                    }
                    progressBar.setProgress(0);
                    progressBar.setIndeterminate(!peerFound.get());
                }
            });
        }

        // The rebuild creates new, unchecked radios unless selectedDbName matched, so restore and
        // delete are disabled when nothing is checked.
        if (findCheckedRadio(sourceContainer) == null) {
            restoreButton.setEnabled(false);
            deleteButton.setEnabled(false);
        }

        // A running backup or restore disables the fresh source views again. setCancelable(true)
        // comes after setControlsEnabled(false), so the sheet can still be dismissed.
        if (currentOp == BackupOperation.BACKUP || currentOp == BackupOperation.RESTORE) {
            statusText.setText(getContext().getString(R.string.u5));
            setControlsEnabled(false);
            setCancelable(true);
        }
    }

    /**
     * Always enqueued as LOCAL_STORAGE work under the MOVE key, so a new move replaces a pending
     * one. The input carries only the source and destination titles; the map is handed over
     * through setStorages first. With copy set, the request says to copy rather than move.
     */
    public final void startMove(String dbName, BackupSource source, BackupSource destination, boolean copy) {
        resetProgress();

        synchronized (sourcesByTitle) {
            GrBackupRestoreWorker.setStorages(sourcesByTitle);
        }

        var operation = BackupOperation.MOVE;
        var request = new OneTimeWorkRequest.Builder(GrBackupRestoreWorker.class).setInputData(new Data.Builder().putInt("type", Enums.StorageType.LOCAL_STORAGE.ordinal()).putInt("operation", operation.ordinal()).putString("from", source.title).putString("to", destination.title).putString("dbName", dbName).putBoolean("copy", copy).build()).addTag(Enums.StorageType.LOCAL_STORAGE.name())
                .addTag(operation.name()).build();

        // ExistingWorkPolicy.REPLACE cancels any unfinished work already enqueued under the same
        // unique name.
        workManager.enqueueUniqueWork(GriddlerUtils.buildEnumKey(Enums.StorageType.LOCAL_STORAGE, operation), ExistingWorkPolicy.REPLACE, request);

        try {
            // get() blocks the caller until the lookup completes. If it fails, the error is only
            // logged and currentOp keeps its previous value. setWorkInfo returns the constant
            // itself, so currentOp becomes the operation with its info attached.
            currentOp = operation.setWorkInfo(workManager.getWorkInfoById(request.getId()).get());
        } catch (Exception e) {
            Log.e(logTag, e.getMessage(), e);
        }

        // observeForever has no lifecycle owner, so this observer stays registered until
        // removeObserver is called. In the shown code only cancelTask does that, and only for
        // currentOp's work.
        workManager.getWorkInfoByIdLiveData(request.getId()).observeForever(this);
    }

    /**
     * One observer receives the updates of every operation, so the operation is read back from the
     * work's tags.
     */
    public void onOperationResult(WorkInfo workInfo) {
        if (workInfo != null) {
            var operation = BackupOperation.fromTags(workInfo.getTags());
            if (workInfo.getState().isFinished()) {
                var extras = workInfo.getOutputData();

                // In local mode the source views are rebuilt after the work ends, so moved or
                // deleted files show up.
                if (storageType == Enums.StorageType.LOCAL_STORAGE) {
                    reloadSources(true);
                }

                // The message is chosen in order: cancelled gives the cancel text; an "error"
                // string in the output formats the operation's error resource with it; otherwise a
                // prefix is joined with the operation's message. For example, a failed delete with
                // error "disk full" yields getString(W5, "disk full").
                var resultMessage = workInfo.getState() == WorkInfo.State.CANCELLED ? getContext().getString(R.string.B5) : extras.hasKeyWithValueOfType("error", String.class) ? getContext().getString(operation.getErrorRes(), extras.getString("error")) : String.format("%s %s", getContext().getString(R.string.J5), getContext().getString(operation.getMessageRes()));

                activity.runOnUiThread(() -> {
                    currentOp = null;
                    // Cloud mode appends extra text; local mode appends an empty string after the
                    // space.
                    statusText.setText(String.format("%s %s", resultMessage, storageType == Enums.StorageType.LOCAL_STORAGE ? "" : getContext().getString(R.string.F5)));
                    progressBar.setIndeterminate(false);
                    progressBar.setProgress(0);

                    setControlsEnabled(true);
                    adapter.notifyDataSetChanged();
                });
            } else {
                var progress = workInfo.getProgress();

                if (storageType == Enums.StorageType.CLOUD) {
                    // An empty progress map in cloud mode only refreshes the list.
                    if (progress.getKeyValueMap().isEmpty()) {
                        activity.runOnUiThread(adapter::notifyDataSetChanged);
                    } else {
                        // A changed item_count becomes the bar's maximum and restarts the bar at
                        // zero.
                        if (progress.hasKeyWithValueOfType("item_count", Integer.class) && (progress.getInt("item_count", 0) != lastProgress.getInt("item_count", 0))) {
                            activity.runOnUiThread(() -> {
                                progressBar.setMax(progress.getInt("item_count", 0));
                                progressBar.setIndeterminate(false);
                                progressBar.setProgress(0);
                            });
                        }
                        // A changed item_index moves the bar and, unless the user touched the list
                        // within the last 5 seconds, scrolls to that row. For example, with the
                        // first visible row at 10 and index 250 the gap is 240, over 100, so
                        // setSelection jumps; index 60 scrolls smoothly.
                        if (progress.hasKeyWithValueOfType("item_index", Integer.class) && (progress.getInt("item_index", 0) != lastProgress.getInt("item_index", 0))) {
                            activity.runOnUiThread(() -> {
                                var index = progress.getInt("item_index", 0);

                                progressBar.setProgress(index);
                                // Only follow the progress when the user has not touched the list recently
                                if (lastInteraction < System.currentTimeMillis()) {
                                    if (Math.abs(index - listView.getFirstVisiblePosition()) > 100) {
                                        listView.setSelection(index);
                                    } else {
                                        listView.smoothScrollToPosition(index);
                                    }
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
                        // getString on lastProgress may be null, and equals(null) is false, so the
                        // first name is always shown.
                        if (progress.hasKeyWithValueOfType("item_name", String.class) && !progress.getString("item_name").equals(lastProgress.getString("item_name"))) {
                            activity.runOnUiThread(() -> statusText.setText(String.format("%s...", progress.getString("item_name"))));
                        }

                        // Stored only after every key has been compared against the previous
                        // values.
                        lastProgress = progress;
                    }
                } else {
                    // Local work reports dbName, progressMax and progressValue. The bar is set
                    // directly here; LiveData delivers observeForever callbacks on the main
                    // thread.
                    if (progress.hasKeyWithValueOfType("dbName", String.class)) {
                        selectedDbName = progress.getString("dbName");
                    }
                    if (progress.hasKeyWithValueOfType("progressMax", Integer.class)) {
                        progressBar.setMax(progress.getInt("progressMax", 0));
                        progressBar.setIndeterminate(false);
                    }
                    if (progress.hasKeyWithValueOfType("progressValue", Integer.class)) {
                        progressBar.setProgress(progress.getInt("progressValue", 0));
                    }
                }
            }
        }
    }

    /**
     * Disables the controls and zeroes the bar. Local mode starts indeterminate until the work
     * reports progressMax, which switches the bar to determinate.
     */
    public final void resetProgress() {
        setControlsEnabled(false);

        progressBar.setProgress(0);
        progressBar.setIndeterminate(storageType == Enums.StorageType.LOCAL_STORAGE);
        statusText.setText(R.string.Y8);
    }

    /**
     * Setting lastInteraction to now lets the list follow the first progress update at once.
     */
    public final void startRestore(boolean overwriteConflicts) {
        lastInteraction = System.currentTimeMillis();

        resetProgress();

        if (storageType == Enums.StorageType.CLOUD) {
            // In cloud mode the current adapter list is parked in the worker's static list before
            // enqueueing. onCreate later reads it back to resume the view of a running operation.
            GrBackupRestoreWorker.setBackupItems(adapter.getItems());
        }

        var selectedRadio = findCheckedRadio(sourceContainer);
        var operation = BackupOperation.RESTORE;
        // dbName is the checked radio's tag: the Uri string for a DocumentFile, otherwise toString
        // of a File or String. It is an empty string when no radio is checked, as in cloud mode.
        var request = new OneTimeWorkRequest.Builder(GrBackupRestoreWorker.class).setInputData(new Data.Builder().putBoolean("overwrite_conflicts", overwriteConflicts).putInt("type", storageType.ordinal()).putInt("operation", operation.ordinal()).putString("dbName", selectedRadio == null ? "" : (selectedRadio.getTag() instanceof DocumentFile ? ((DocumentFile) selectedRadio.getTag()).getUri() : selectedRadio.getTag()).toString()).build()).addTag(storageType.name())
                .addTag(operation.name()).build();

        // Unique names combine storage type and operation, so a new restore replaces an old one,
        // while work under a different operation's name is left alone.
        workManager.enqueueUniqueWork(GriddlerUtils.buildEnumKey(storageType, operation), ExistingWorkPolicy.REPLACE, request);

        try {
            currentOp = operation.setWorkInfo(workManager.getWorkInfoById(request.getId()).get());
        } catch (Exception e) {
            Log.e(logTag, e.getMessage(), e);
        }

        workManager.getWorkInfoByIdLiveData(request.getId()).observeForever(this);
    }

    /**
     * Only stores the path; the source views change on the next reloadSources.
     */
    public void setBackupPath(String path) {
        backupPath = path;
    }

    /**
     * Radios in different source blocks do not share a RadioGroup, so single selection is enforced
     * by walking the whole view tree. Every radio other than except is unchecked, which calls
     * onCheckedChanged with false, and that call does nothing.
     */
    public final void uncheckOtherRadios(ViewGroup group, View except) {
        for (var i = 0; i < group.getChildCount(); i++) {
            var child = group.getChildAt(i);

            if (child instanceof ViewGroup) {
                uncheckOtherRadios((ViewGroup) child, except);
            } else if (child instanceof RadioButton) {
                ((RadioButton) child).setChecked(child == except);
            }
        }
    }

    /**
     * Starts a discovery thread and a server thread; no handle to either is kept here.
     */
    public final void startNetworkScan() {
        new DeviceDiscoveryThread(this).start();
        new ServerThread(this).start();
    }

    /**
     * backup_path falls back to the internal database directory's absolute path when no backup
     * path is set.
     */
    public final void startBackup(boolean overwriteConflicts) {
        lastInteraction = System.currentTimeMillis();

        resetProgress();

        if (storageType == Enums.StorageType.CLOUD) {
            GrBackupRestoreWorker.setBackupItems(adapter.getItems());
        }

        var operation = BackupOperation.BACKUP;
        var request = new OneTimeWorkRequest.Builder(GrBackupRestoreWorker.class).setInputData(new Data.Builder().putBoolean("overwrite_conflicts", overwriteConflicts).putInt("type", storageType.ordinal()).putInt("operation", operation.ordinal()).putString("backup_path", backupPath != null ? backupPath : AppConstants.dbDir.getAbsolutePath()).build())
                .addTag(storageType.name()).addTag(operation.name()).build();

        workManager.enqueueUniqueWork(GriddlerUtils.buildEnumKey(storageType, operation), ExistingWorkPolicy.REPLACE, request);

        try {
            currentOp = operation.setWorkInfo(workManager.getWorkInfoById(request.getId()).get());
        } catch (Exception e) {
            Log.e(logTag, e.getMessage(), e);
        }

        workManager.getWorkInfoByIdLiveData(request.getId()).observeForever(this);
    }

    /**
     * Only a newly checked radio acts here: the others are cleared, and restore and delete become
     * available.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            uncheckOtherRadios(sourceContainer, buttonView);

            restoreButton.setEnabled(true);
            deleteButton.setEnabled(true);
        }
    }

    /**
     * Tapping the status text clears it and, when no operation is running, reloads the cloud list
     * or the local sources.
     */
    @Override
    public void onClick(View v) {
        if (v == statusText) {
            statusText.setText("");

            if (currentOp != null)
                return;

            if (storageType == Enums.StorageType.CLOUD) {
                loadCloudBackups();
            } else {
                reloadSources(true);
            }
        } else if (v == deleteButton) {
            // Delete asks for confirmation first; the first button only closes the confirmation
            // sheet.
            var builder = new BottomSheetBuilder(getContext()).setTitle(R.string.k5).addButton(R.string.x)
                                                              .addButton(storageType == Enums.StorageType.CLOUD ? R.string.F : R.string.E, a -> startDelete());

            builder.show();
        } else if (v == closeButton) {
            // The close button has three roles: it cancels the list task, asks before cancelling the
            // running work, or when idle in local mode re-requests access and
            // reloads.
            if (runningTask != null) {
                // cancel(false) asks the task to stop without interrupting a running thread.
                runningTask.cancel(false);
                runningTask = null;
            } else if ((currentOp != null) && (currentOp.getWorkInfo() != null)) {
                // The callback checks currentOp again, because the work may have finished while
                // the confirmation sheet was open.
                new BottomSheetBuilder(getContext()).setTitle(R.string.k5).addButton(R.string.p0, b -> {
                    if (currentOp != null) {
                        workManager.cancelWorkById(currentOp.getWorkInfo().getId());
                    }
                }).addButton(R.string.T, null).show();
            } else {
                // In local mode with nothing running, the close button asks for storage access
                // again and rebuilds the sources.
                if (storageType == Enums.StorageType.LOCAL_STORAGE) {
                    if (selectedItems.isEmpty()) {
                        requestStoragePermission(true);
                        reloadSources(true);
                    }
                    selectedItems.clear();
                }
            }
        } else {
            // The restore and backup buttons reach this branch. The confirmation's label matches
            // the pressed button, and the callback checks v again to choose the operation. The
            // switch state is read when the user confirms.
            var builder = new BottomSheetBuilder(getContext()).setTitle(R.string.k5).addButton(R.string.x);

            builder.addButton(v == restoreButton ? (storageType == Enums.StorageType.CLOUD ? R.string.b0 : R.string.a0) : (storageType == Enums.StorageType.CLOUD ? R.string.v : R.string.u), a -> {
                if (v == restoreButton) {
                    startRestore(storageSwitch.isChecked());
                } else if (v == backupButton) {
                    startBackup(storageSwitch.isChecked());
                }
            });

            builder.show();
        }
    }

    /**
     * The action buttons are looked up here, after the builder has attached them.
     * setControlsEnabled, reloadSources and the start methods depend on these fields.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        firestore = getApp().getFirestore();
        storage = getApp().getStorage();
        // userId stays null when no user is signed in.
        userId = getApp().isUserSignedIn(true) ? getApp().getAuth().getUid() : null;

        restoreButton = findViewById(R.id.f);
        deleteButton = findViewById(R.id.e);
        backupButton = findViewById(R.id.d);
        closeButton = findViewById(R.id.c);
        closeButton.setText(storageType == Enums.StorageType.CLOUD ? R.string.x : R.string.t);

        setControlsEnabled(true);

        // Both modes look for a running cloud operation.
        currentOp = GrBackupRestoreWorker.findRunningOperation(getContext(), Enums.StorageType.CLOUD);

        if (storageType == Enums.StorageType.LOCAL_STORAGE) {
            requestStoragePermission(false);

            reloadSources(true);

            // The controls that a running cloud operation disabled come back when it ends.
            if (currentOp != null) {
                workManager.getWorkInfoByIdLiveData(currentOp.getWorkInfo().getId()).observeForever(this);
            }
        } else if (currentOp == null || GrBackupRestoreWorker.getBackupItems().isEmpty()) {
            if (currentOp != null) {
                workManager.cancelWorkById(currentOp.getWorkInfo().getId());
                currentOp = null;
            }

            loadCloudBackups();
        } else {
            // The bar maximum is set before resetProgress, which leaves the maximum unchanged. The
            // saved items are then shown and the running work is observed again.
            progressBar.setMax(GrBackupRestoreWorker.getBackupItems().size());

            resetProgress();

            adapter.setItems(GrBackupRestoreWorker.getBackupItems());

            workManager.getWorkInfoByIdLiveData(currentOp.getWorkInfo().getId()).observeForever(this);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        adapter.toggleExpanded(position);
    }

    /**
     * With interactive=false this only picks up access that already exists; with true it may show
     * the system permission prompt or the folder picker. Any error is only logged.
     */
    public final void requestStoragePermission(boolean interactive) {
        try {
            // Below Android 10 the legacy read and write permissions are needed. Once both are
            // granted, the external directory becomes the backup path.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                if ((activity.checkSelfPermission(READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) || (activity.checkSelfPermission(WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                    if (interactive) {
                        activity.requestPermissions(new String[] { READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE }, Enums.ActivityRequest.STORAGE_PERMISSION.ordinal());
                    }
                } else {
                    backupPath = AppConstants.externalDir.getAbsolutePath();
                }
            } else {
                // On Android 10 and later, the saved tree Uri is reused only if a persisted
                // permission for exactly that Uri still exists and no path is set yet.
                var savedPath = settings.getString(R.string.d4);

                if (!savedPath.isEmpty() && (backupPath == null)) {
                    for (var perm : getContext().getContentResolver().getPersistedUriPermissions()) {
                        if (perm.getUri().toString().equals(savedPath)) {
                            backupPath = savedPath;
                            return;
                        }
                    }
                }

                // Otherwise, in interactive mode, the folder picker opens at the parent of the
                // external directory.
                if (interactive && (intentLauncher != null)) {
                    intentLauncher.launch(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.fromFile(AppConstants.externalDir.getParentFile())));
                }
            }
        } catch (Throwable e) {
            Log.e(logTag, "Error", e);
        }
    }

    /**
     * Runs when the sheet is cancelled: a list task is cancelled, otherwise this sheet stops
     * observing the current operation's work info.
     */
    public final void cancelTask() {
        if (runningTask != null) {
            runningTask.cancel(false);
            runningTask = null;
        } else if (currentOp != null) {
            workManager.getWorkInfoByIdLiveData(currentOp.getWorkInfo().getId()).removeObserver(this);
        }
    }

    /**
     * Builds one vertical block per source: a title line, one row per entry or an empty-list text,
     * and a spacer. The block's tag is the source title.
     */
    public final LinearLayout buildSourceView(BackupSource source, BackupSource previous, BackupSource next) {
        LinearLayout sourceView = new LinearLayout(getContext());

        sourceView.setTag(source.title);
        sourceView.setOrientation(LinearLayout.VERTICAL);

        // Title
        TextView text = new TextView(getContext());
        // The title shows the first 5 characters of the path plus "...", for example
        // "/storage/emulated/0" shows "/stor...". A tap toggles the full path, detected by whether
        // the text contains "...".
        text.setText(String.format("%s (%s...):", source.title, source.path.substring(0, Math.min(source.path.length(), 5))));
        text.setOnClickListener(v -> {
            if (text.getText().toString().contains("...")) {
                text.setText(String.format("%s (%s):", source.title, source.path));
            } else {
                text.setText(String.format("%s (%s...):", source.title, source.path.substring(0, Math.min(source.path.length(), 5))));
            }
        });
        sourceView.addView(text);

        // Items
        if (source.items != null) {
            // An empty source gets the empty-list text instead of entry rows.
            if (source.items.isEmpty()) {
                var emptyText = new TextView(getContext());
                emptyText.setText(R.string.P7);
                sourceView.addView(emptyText);
            } else {
                for (var entry : source.items) {
                    // File entries are shared directly, document entries through the content resolver
                    final boolean isInternal;
                    // Entries are File, DocumentFile or, failing both, cast to String.
                    String name;

                    if (entry instanceof File) {
                        isInternal = true;
                        name = ((File) entry).getName();
                    } else if (entry instanceof DocumentFile) {
                        isInternal = false;
                        name = ((DocumentFile) entry).getName();
                    } else {
                        isInternal = false;
                        name = (String) entry;
                    }

                    try {
                        // The part after the last underscore is read as hexadecimal epoch
                        // milliseconds and shown as a date. For example, suffix "3e8" gives 1000
                        // ms. If parsing fails, the raw name stays.
                        if ((name != null) && name.contains("_")) {
                            var dateCreated = Calendar.getInstance();
                            dateCreated.setTimeInMillis(Long.parseLong(name.substring(name.lastIndexOf('_') + 1), 16));
                            name = AppConstants.backupDateFormat.format(dateCreated.getTime());
                        }
                    } catch (Exception ignore) {
                    }

                    // A final copy of the name for the status lambda, since name is reassigned
                    // above.
                    final String fname = name;
                    var entryView = new LinearLayout(getContext());

                    entryView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                    var button = new RadioButton(getContext());
                    // The same key is used for verification results, restore/delete dbName and
                    // moves: the Uri string from getUri() for DocumentFile entries, otherwise toString().
                    var key = (entry instanceof DocumentFile ? ((DocumentFile) entry).getUri() : entry).toString();

                    button.setText(name);
                    // The handler runs once at once with the cached result, where null shows a
                    // yellow dot. It may run again from a verification thread, hence
                    // runOnUiThread. true shows green and false shows red.
                    source.loadStatusAsync(key, s -> {
                        var valid = (Boolean) s;
                        var status = new StringBuilder(" <font color=").append(valid == null ? "yellow" : valid ? "green" : "red").append(">•</font>").toString();

                        activity.runOnUiThread(() -> {
                            button.setText(Html.fromHtml(fname + status));
                        });

                        return null;
                    });
                    // The raw entry is the tag; restore and delete read it back through
                    // findCheckedRadio.
                    button.setTag(entry);
                    button.setOnCheckedChangeListener(BackupRestoreSheet.this);
                    entryView.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.9f));
                    // Move buttons point at the neighbouring sources. The button for the next
                    // source is rotated by 180 degrees.
                    if (previous != null) {
                        entryView.addView(buildActionButton(entry, source, previous, false), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.1f));
                    }
                    if (next != null) {
                        entryView.addView(buildActionButton(entry, source, next, true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.1f));
                    }
                    // String entries get no share icon; File and DocumentFile entries are shared
                    // through a copy in the cache directory.
                    if (!(entry instanceof String)) {
                        var share = new ImageView(getContext());

                        share.setImageResource(android.R.drawable.ic_menu_share);
                        share.setTag(entry);
                        share.setOnClickListener(s -> {
                            try {
                                var file = isInternal ? new File(entry.toString()) : null;
                                // The copy keeps the entry's file name inside the cache directory,
                                // so sharing the same name again reuses that path.
                                var cachedCopy = isInternal ? new File(getContext().getCacheDir(), file.getName()) : new File(getContext().getCacheDir(), ((DocumentFile) entry).getName());

                                if (isInternal) {
                                    Files.copy(file, cachedCopy);
                                } else {
                                    GriddlerUtils.copyStreamToFile(getContext().getContentResolver().openInputStream(((DocumentFile) entry).getUri()), cachedCopy);
                                }

                                // The shared Uri is built from the cache-dir file cachedCopy, not
                                // from the entry. The authority is the package name plus
                                // ".provider".
                                getContext().startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("application/octet-stream").putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider", cachedCopy)), getContext().getString(R.string.N8)));
                            } catch (Exception e) {
                                Log.e(logTag, "Error while sharing db...", e);
                            }
                        });
                        entryView.addView(share, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.1f));
                    }
                    // Compared with the displayed label, which may be the formatted date rather
                    // than the file name.
                    if (name.equals(selectedDbName)) {
                        button.setChecked(true);
                    }

                    sourceView.addView(entryView);
                }
            }
        }

        // Spacing
        if (source.items != null) {
            // Each block ends with a small empty text view as spacing.
            var spacer = new TextView(getContext());
            spacer.setTextSize(10);
            sourceView.addView(spacer);
        }

        return sourceView;
    }

    /**
     * Every observed WorkInfo LiveData delivers here, because Observer is implemented raw, and the
     * value is cast back to WorkInfo.
     */
    @Override
    public void onChanged(Object workInfo) {
        onOperationResult((WorkInfo) workInfo);
    }

    /**
     * The confirmation offers a move. When either the source or the destination title is an IP
     * address, it also offers a copy (copy=true). The entry key is built the same way as for the
     * radios.
     */
    public final ImageView buildActionButton(Object entry, BackupSource source, BackupSource destination, boolean up) {
        boolean includesNetwork = Patterns.IP_ADDRESS.matcher(source.title).matches() || Patterns.IP_ADDRESS.matcher(destination.title).matches();
        ImageView move = new ImageView(getContext());

        move.setImageResource(android.R.drawable.ic_menu_upload);
        if (up) {
            move.setRotation(180f);
        }
        move.setTag(entry);
        move.setOnClickListener(f -> {
            var key = (entry instanceof DocumentFile ? ((DocumentFile) entry).getUri() : entry).toString();
            var builder = new BottomSheetBuilder(getContext()).setTitle(R.string.k5)
                    .addButton(R.string.x)
                    .addButton(R.string.S, b -> startMove(key, source, destination, false));

            if (includesNetwork) {
                builder.addButton(R.string.D, b -> startMove(key, source, destination, true));
            }

            // The confirmation sheet is handed to VerifyThread together with the destination and
            // key, instead of being shown here.
            new VerifyThread(BackupRestoreSheet.this, destination, key, builder).start();
        });

        return move;
    }

    /**
     * Like startRestore, but the input carries no overwrite flag.
     */
    public final void startDelete() {
        lastInteraction = System.currentTimeMillis();

        resetProgress();

        if (storageType == Enums.StorageType.CLOUD) {
            GrBackupRestoreWorker.setBackupItems(adapter.getItems());
        }

        var selectedRadio = findCheckedRadio(sourceContainer);
        var operation = BackupOperation.DELETE;
        var request = new OneTimeWorkRequest.Builder(GrBackupRestoreWorker.class).setInputData(new Data.Builder().putInt("type", storageType.ordinal()).putString("dbName", selectedRadio == null ? "" : (selectedRadio.getTag() instanceof DocumentFile ? ((DocumentFile) selectedRadio.getTag()).getUri() : selectedRadio.getTag()).toString()).putInt("operation", operation.ordinal()).build()).addTag(storageType.name())
                .addTag(operation.name()).build();

        workManager.enqueueUniqueWork(GriddlerUtils.buildEnumKey(storageType, operation), ExistingWorkPolicy.REPLACE, request);

        try {
            currentOp = operation.setWorkInfo(workManager.getWorkInfoById(request.getId()).get());
        } catch (Exception e) {
            Log.e(logTag, e.getMessage(), e);
        }

        workManager.getWorkInfoByIdLiveData(request.getId()).observeForever(this);
    }

    /**
     * Restore and delete need a checked radio in local mode; in cloud mode they only need enabled.
     * In cloud mode the close button is enabled only while the controls are disabled, so it can
     * cancel running work. In local mode the close button stays visible, its label switches and
     * the sheet's cancelability follows enabled. Wi-Fi scanning also needs a live Wi-Fi
     * connection.
     */
    public final void setControlsEnabled(boolean enabled) {
        var checkedBtn = findCheckedRadio(sourceContainer);

        restoreButton.setEnabled(enabled && (checkedBtn != null || storageType == Enums.StorageType.CLOUD));
        deleteButton.setEnabled(enabled && (checkedBtn != null || storageType == Enums.StorageType.CLOUD));
        backupButton.setEnabled(enabled);
        if (storageType == Enums.StorageType.CLOUD) {
            closeButton.setEnabled(!enabled);
        } else {
            closeButton.setVisibility(View.VISIBLE);
            closeButton.setText(enabled ? R.string.t : R.string.x);
            setCancelable(enabled);
        }
        wifiSwitch.setEnabled(enabled && isWifiConnected());

        GriddlerUtils.setEnabledRecursive(sourceContainer, enabled);
    }

    /**
     * Depth-first search that returns the first checked radio in child order, or null when none is
     * checked.
     */
    public final RadioButton findCheckedRadio(ViewGroup group) {
        RadioButton result = null;

        for (var i = 0; i < group.getChildCount(); i++) {
            var child = group.getChildAt(i);

            if (child instanceof ViewGroup) {
                if ((result = findCheckedRadio((ViewGroup) child)) != null) {
                    return result;
                }
            } else if (child instanceof RadioButton) {
                if (((RadioButton) child).isChecked()) {
                    return (RadioButton) child;
                }
            }
        }

        return result;
    }

    /**
     * Assumes the application object is a GrApplication; the cast fails otherwise.
     */
    public GrApplication getApp() {
        return (GrApplication) getContext().getApplicationContext();
    }

    /**
     * Returns true if any of several Build-property patterns match. Since && binds tighter than
     * ||, the reference-board test and the non-Xiaomi test form a single term.
     */
    public final boolean isEmulatorBuild() {
        return Build.MANUFACTURER.equals("Google") && Build.BRAND.equals("google") &&
                ((Build.FINGERPRINT.startsWith("google/sdk_gphone_") && Build.FINGERPRINT.endsWith(":user/release-keys") &&
                        Build.PRODUCT.startsWith("sdk_gphone_") && Build.MODEL.startsWith("sdk_gphone_")) ||
                        (Build.FINGERPRINT.startsWith("google/sdk_gphone64_") && (Build.FINGERPRINT.endsWith(":userdebug/dev-keys") || Build.FINGERPRINT.endsWith(":user/release-keys")) &&
                                Build.PRODUCT.startsWith("sdk_gphone64_") && Build.MODEL.startsWith("sdk_gphone64_"))) ||
                Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown") || Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator") ||
                Build.MODEL.contains("Android SDK built for x86") || "QC_Reference_Phone".equals(Build.BOARD) && !"Xiaomi".equalsIgnoreCase(Build.MANUFACTURER) ||
                Build.MANUFACTURER.contains("Genymotion") || Build.HOST.startsWith("Build") || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) ||
                "google_sdk".equals(Build.PRODUCT) || "1".equals(System.getProperties().get("ro.kernel.qemu"));
    }

    /**
     * Capabilities are null when there is no active network, which yields false.
     */
    public final boolean isWifiConnected() {
        var manager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        var capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());

        return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    /**
     * The new task is stored in runningTask so that the close button and cancelTask can stop it.
     */
    public final void loadCloudBackups() {
        runningTask = new BackupListTask(this);
        runningTask.execute();
    }

    /**
     * Keeps the rows twice: items in display order and itemsById keyed by puzzle id. getCount and
     * isValidPosition use the map's size, so both must stay the same size; addItem and clearItems
     * change them together. statusCounts is shared with every BackupItem, which updates it on
     * state changes.
     */
    public static class BackupAdapter extends BaseAdapter {
        public final SparseArray<BackupItem> itemsById = new SparseArray<>();
        /**
         * Only these four states are counted. BackupItem ignores the others, such as NONE and
         * ERROR, through its containsKey checks.
         */
        public final Map<SyncStatus, Integer> statusCounts = new LinkedHashMap<>() {{
            put(SyncStatus.BACKED_UP, 0);
            put(SyncStatus.BACKUP_NEEDED, 0);
            put(SyncStatus.RESTORE_NEEDED, 0);
            put(SyncStatus.CONFLICT, 0);
        }};
        public final Language nameLanguage;
        public final LayoutInflater inflater;
        public final Context context;
        public final Drawable finishedIcon;
        /**
         * Created once and shared by all rows; each one finds its item through the clicked
         * button's tag.
         */
        public final View.OnClickListener onBackupClick = new BackupClickListener(this),
                onRestoreClick = new RestoreClickListener(this),
                onDeleteClick = new DeleteClickListener(this);
        public List<BackupItem> items = new ArrayList<>();
        public BackupRestoreSheet owner;

        /**
         * -1 means no row is expanded.
         */
        public int expandedPosition = -1;

        public BackupRestoreSheet getOwner() {
            return owner;
        }

        /**
         * An adapter made through this constructor has no owner.
         */
        public BackupAdapter(Context context, Language nameLanguage) {
            this.context = context;
            this.nameLanguage = nameLanguage;
            inflater = LayoutInflater.from(context);
            finishedIcon = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_finished, context.getTheme());
        }

        public BackupAdapter(BackupRestoreSheet sheet, Language nameLanguage) {
            this(sheet.getContext(), nameLanguage);

            owner = sheet;
        }

        /**
         * The puzzle id is cast to int to key the SparseArray. For an existing id only the data is
         * replaced, and the sync state is not recomputed.
         */
        public void addItem(GrGriddlersTableData data, boolean updateViews) {
            var id = (int) data.getId();
            var item = itemsById.get(id);

            if (item == null) {
                item = new BackupItem(data, statusCounts, nameLanguage);
                itemsById.put(id, item);
                items.add(item);
            } else {
                item.setData(data);
            }

            if (updateViews) {
                notifyDataSetChanged();
            }
        }

        /**
         * Counts are set back to zero together with both collections.
         */
        public void clearItems(boolean updateViews) {
            statusCounts.replaceAll((k, v) -> 0);
            itemsById.clear();
            items.clear();

            if (updateViews) {
                notifyDataSetChanged();
            }
        }

        public final boolean isValidPosition(int position) {
            return (position >= 0) && (position < itemsById.size());
        }

        @Override
        public BackupItem getItem(int position) {
            return isValidPosition(position) ? items.get(position) : null;
        }

        @Override
        public int getCount() {
            return itemsById.size();
        }

        /**
         * SparseArray.valueAt orders by ascending key, so this returns the position-th smallest
         * puzzle id. It matches getItem(position) only when items are in ascending id order.
         */
        @Override
        public long getItemId(int position) {
            return isValidPosition(position) ? itemsById.valueAt(position).getPuzzleId() : -1L;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViewHolder holder;
            // A recycled view without a holder tag is inflated again.
            if ((convertView == null) || (convertView.getTag() == null)) {
                convertView = inflater.inflate(R.layout.item_backup, null);
                // Initialize the ViewHolder and cache references
                holder = new ItemViewHolder();
                holder.thumbnail = convertView.findViewById(R.id.Z0);
                holder.stateIcon = convertView.findViewById(R.id.c1);
                holder.titleView = convertView.findViewById(R.id.c4);
                holder.statusView = convertView.findViewById(R.id.z3);
                holder.modifiedView = convertView.findViewById(R.id.I3);
                holder.backupTimeView = convertView.findViewById(R.id.x3);
                holder.syncTimeView = convertView.findViewById(R.id.y3);
                holder.detailsView = convertView.findViewById(R.id.f1);
                holder.rowContainer = (ViewGroup) holder.detailsView.getParent();
                holder.progressBar = convertView.findViewById(R.id.p2);
                holder.backupButton = convertView.findViewById(R.id.G0);
                holder.restoreButton = convertView.findViewById(R.id.I0);
                holder.deleteButton = convertView.findViewById(R.id.H0);

                // Set the view's tag with the ViewHolder
                convertView.setTag(holder);
            } else {
                // Retrieve the cached ViewHolder from the view's tag
                holder = (ItemViewHolder) convertView.getTag();
            }

            var item = getItem(position);

            if (item != null) {
                // The title reads "name (id)", for example "Rose (42)". Under HIDE an unfinished
                // puzzle's name becomes "*****".
                holder.titleView.setText(String.format(Locale.getDefault(), "%s (%d)", nameLanguage == Language.HIDE && !item.getData().isFinished() ? "*****" : item.getDefaultName(), item.getPuzzleId()));
                holder.statusView.setText(item.getStatusText(context));
                convertView.setBackgroundColor(item.getState().getColor());
                holder.progressBar.setProgress(item.getProgress());
                if (item.getData().isFinished()) {
                    holder.stateIcon.setImageDrawable(finishedIcon);
                } else {
                    holder.stateIcon.setImageDrawable(null);
                }

                // Rows are recycled, so the details view is first removed and then added back only
                // for the expanded row.
                holder.rowContainer.removeView(holder.detailsView);
                if (expandedPosition == position) {
                    holder.rowContainer.addView(holder.detailsView);
                    holder.modifiedView.setText(context.getString(R.string.K7, item.getModifyTime() == 0 ? "-" : AppConstants.dateTimeFormat.format(new Date(item.getModifyTime()))));
                    holder.backupTimeView.setText(context.getString(R.string.p5, item.getBackupTime() == 0 ? "-" : AppConstants.dateTimeFormat.format(new Date(item.getBackupTime()))));
                    holder.syncTimeView.setText(context.getString(R.string.s5, item.getLastSyncTime() == 0 ? "-" : AppConstants.dateTimeFormat.format(new Date(item.getLastSyncTime()))));
                }

                // Backup shows for BACKUP_NEEDED and CONFLICT, and restore for RESTORE_NEEDED and
                // CONFLICT. Delete shows for all four counted states; NONE and ERROR show none.
                holder.backupButton.setVisibility(item.getState() == SyncStatus.BACKUP_NEEDED || item.getState() == SyncStatus.CONFLICT ? View.VISIBLE : View.GONE);
                holder.backupButton.setTag(item);
                holder.backupButton.setOnClickListener(onBackupClick);
                holder.restoreButton.setVisibility(item.getState() == SyncStatus.RESTORE_NEEDED || item.getState() == SyncStatus.CONFLICT ? View.VISIBLE : View.GONE);
                holder.restoreButton.setTag(item);
                holder.restoreButton.setOnClickListener(onRestoreClick);
                holder.deleteButton.setVisibility(item.getState() == SyncStatus.BACKUP_NEEDED || item.getState() == SyncStatus.RESTORE_NEEDED || item.getState() == SyncStatus.CONFLICT || item.getState() == SyncStatus.BACKED_UP ? View.VISIBLE : View.GONE);
                holder.deleteButton.setTag(item);
                holder.deleteButton.setOnClickListener(onDeleteClick);
            }

            convertView.setTag(holder);

            return convertView;
        }

        public BackupItem getItemById(long id) {
            return itemsById.get((int) id);
        }

        public List<BackupItem> getItems() {
            return items;
        }

        /**
         * Excludes BACKUP_NEEDED. For example, counts of 3 backed up, 2 backup needed, 1 restore
         * needed and 4 conflicts give 3+1+4 = 8.
         */
        public int getTotalCount() {
            return statusCounts.get(SyncStatus.BACKED_UP) + statusCounts.get(SyncStatus.RESTORE_NEEDED) + statusCounts.get(SyncStatus.CONFLICT);
        }

        /**
         * Passes a null status, so the state is recomputed from the new sync time.
         */
        public void updateSyncTime(long id, long timestamp) {
            itemsById.get((int) id).updateSync(timestamp, null);
        }

        /**
         * Takes the caller's list as is and adds its items to the map without clearing it first.
         * statusCounts is not rebuilt here.
         */
        public void setItems(List<BackupItem> items) {
            this.items = items;

            for (var item : items) {
                itemsById.put((int) item.getPuzzleId(), item);
            }
        }

        public void toggleExpanded(int position) {
            if (expandedPosition == position)
                expandedPosition = -1;
            else
                expandedPosition = position;
            // Tapping the expanded row collapses it; tapping another row moves the expansion
            // there.
            notifyDataSetChanged();
        }
    }

    /**
     * The constructor takes title, message and error resources in that order, which differs from
     * the field declaration order. The attached workInfo is mutable state on a singleton constant.
     */
    public enum BackupOperation {
        BACKUP(R.string.u, R.string.q5, R.string.r5), RESTORE(R.string.a0, R.string.z8, R.string.A8), DELETE(R.string.E, R.string.V5, R.string.W5), MOVE(R.string.S, R.string.L7, R.string.M7);

        public final int messageRes, errorRes, titleRes;
        public WorkInfo workInfo;

        /**
         * Returns the first tag that is an operation name. Other tags, such as the storage type
         * name added to each request, throw in valueOf and are skipped. Operation names must
         * therefore stay distinct from Enums.StorageType names. Returns null when no tag matches.
         */
        public static BackupOperation fromTags(Set<String> tags) {
            for (var tag : tags) {
                try {
                    return BackupOperation.valueOf(tag);
                } catch (Exception ignore) {
                }
            }

            return null;
        }

        BackupOperation(int titleRes, int messageRes, int errorRes) {
            this.titleRes = titleRes;
            this.messageRes = messageRes;
            this.errorRes = errorRes;
        }

        public int getMessageRes() {
            return messageRes;
        }

        public int getErrorRes() {
            return errorRes;
        }

        public int getTitleRes() {
            return titleRes;
        }

        public WorkInfo getWorkInfo() {
            return workInfo;
        }

        public BackupOperation setWorkInfo(WorkInfo info) {
            workInfo = info;

            return this;
        }
    }

    /**
     * results is static and keyed by the entry key string, so one verification result is shared by
     * all sources and sheets. Once a key has a result, loadStatusAsync does not verify it again.
     */
    public static abstract class BackupSource {
        public static final Map<String, Boolean> results = new ConcurrentHashMap<>();

        public final List<Object> items = new CopyOnWriteArrayList<>();
        public final String title, path;

        public BackupSource(String title, String path, List<Object> items) {
            this.title = title;
            this.path = path;

            // The caller's list is sorted in place before being copied into the thread-safe list.
            if (items != null) {
                // Newest first, ordered by the suffix after the last underscore
                items.sort((first, second) -> {
                    // The comparator casts every non-File item to DocumentFile, so a list holding
                    // Strings would throw ClassCastException.
                    var firstName = first instanceof File ? ((File) first).getName() : ((DocumentFile) first).getName();
                    var secondName = second instanceof File ? ((File) second).getName() : ((DocumentFile) second).getName();

                    if ((firstName != null) && (secondName != null)) {
                        try {
                            // If there is no underscore, lastIndexOf gives -1 and the whole name
                            // is kept. The comparison is by string, so it follows numeric order
                            // only for suffixes of equal length: "b" sorts ahead of "1f" even
                            // though 0x1f is larger.
                            firstName = firstName.substring(firstName.lastIndexOf('_') + 1);
                        } catch (Exception ignore) {
                        }

                        try {
                            secondName = secondName.substring(secondName.lastIndexOf('_') + 1);
                        } catch (Exception ignore) {
                        }

                        return secondName.compareTo(firstName);
                    }

                    // Items whose names are null compare as equal.
                    return 0;
                });

                this.items.addAll(items);
            }
        }

        public static Map<String, Boolean> getResults() {
            return results;
        }

        /**
         * The handler gets the cached result at once, null if none. If none is cached, a new
         * thread verifies the entry and calls the handler again. verifyEntry returns a primitive,
         * so the map never receives null. After a failure nothing is stored, the handler gets null
         * again, and a later call retries.
         */
        public void loadStatusAsync(final String key, final Function1<Boolean, ?> handler) {
            handler.invoke(results.get(key));
            if (!results.containsKey(key)) {
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            results.put(key, verifyEntry(key));
                        } catch (Exception e) {
                            Log.e(logTag, e.getLocalizedMessage(), e);
                        }

                        handler.invoke(results.get(key));
                    }
                }.start();
            }
        }

        public BackupSource(String title, String path) {
            this(title, path, (List<Object>) null);
        }

        /**
         * Arrays.asList wraps the array, so the sort in the main constructor reorders the caller's
         * array itself.
         */
        public BackupSource(String title, String path, Object[] items) {
            this(title, path, Arrays.asList(items));
        }

        public abstract void reset();

        public abstract void deleteEntry(String entry) throws IOException;

        public abstract boolean entryExists(String entry) throws IOException;

        public abstract InputStream openEntryStream(String entry) throws IOException;

        public abstract boolean verifyEntry(String entry) throws IOException;

        public abstract long getEntrySize(String entry) throws IOException;

        public abstract OutputStream openEntryOutput(String entry, long size) throws IOException;
    }

    /**
     * Holds the row's child views so that recycled rows skip findViewById.
     */
    public static class ItemViewHolder {
        public ImageView thumbnail, stateIcon;
        public TextView titleView, modifiedView, backupTimeView, syncTimeView, statusView;
        public ViewGroup detailsView, rowContainer;
        public ProgressBar progressBar;
        public ImageButton backupButton, restoreButton, deleteButton;
    }

    /**
     * Each state change moves one count in the adapter's shared statusCounts from the old state to
     * the new one.
     */
    public static class BackupItem {
        public final Language nameLanguage;
        public final Map<SyncStatus, Integer> statusCounts;
        public long lastSyncTime;
        public GrGriddlersTableData data;
        public SyncStatus state = SyncStatus.NONE;
        public String errorMessage;

        public BackupItem(GrGriddlersTableData data, Map<SyncStatus, Integer> statusCounts, Language nameLanguage) {
            this.data = data;
            this.statusCounts = statusCounts;
            this.nameLanguage = nameLanguage;

            // The initial state NONE is not counted, so only an increment happens. With
            // lastSyncTime 0, an item with non-zero progress becomes BACKUP_NEEDED; one with
            // progress 0 stays NONE.
            updateSync(0L, null);
        }

        public String getDefaultName() {
            return data.getDefaultName(nameLanguage.getLanguageCode());
        }

        public long getPuzzleId() {
            return data.getId();
        }

        public long getLastSyncTime() {
            return lastSyncTime;
        }

        public long getBackupTime() {
            return data.getBackupTime();
        }

        public long getModifyTime() {
            return data.getModifyTime();
        }

        public GrGriddlersTableData getData() {
            return data;
        }

        public SyncStatus getState() {
            return state;
        }

        public String getStatusText(Context context) {
            // Shows "-" for null or NONE; otherwise the state's label, with the error message in
            // parentheses when one is set.
            return (state == null) || (state == SyncStatus.NONE) ? "-" : ((errorMessage == null) || errorMessage.isEmpty()) ? state.getLabel(context) : state.getLabel(context) + " (" + errorMessage + ")";
        }

        public int getProgress() {
            return data.getProgress();
        }

        public boolean needsBackup() {
            // For example, progress 5, lastSyncTime 300, backup time 100 and modify time 150 gives
            // true, because 100 < 150.
            return (data.getProgress() != 0) && ((lastSyncTime == 0) || (data.getBackupTime() < data.getModifyTime()));
        }

        public boolean needsRestore() {
            // For example, backup time 100 and lastSyncTime 200 gives true; an item that was never
            // synced never needs a restore.
            return (lastSyncTime != 0) && (data.getBackupTime() < lastSyncTime);
        }

        /**
         * With useDataOnly set this is always false.
         */
        public boolean isConflict(boolean useDataOnly) {
            return !useDataOnly && needsBackup() && needsRestore();
        }

        @Override
        public boolean equals(Object o) {
            // Equal by puzzle id to another BackupItem, a Long holding the id, or table data with
            // the same id.
            return (o instanceof BackupItem) ? ((BackupItem) o).getPuzzleId() == getPuzzleId() : (o instanceof Long) ? ((Long) o == getPuzzleId()) : (o instanceof GrGriddlersTableData) && (((GrGriddlersTableData) o).getId() == getPuzzleId());
        }

        @Override
        public String toString() {
            return String.format(Locale.getDefault(), "%s (%d): %s", getDefaultName(), data.getId(), state);
        }

        /**
         * The old state's count is decremented but not below 0. With a null status, the checks run
         * conflict first, then backup, then restore. For example, sync 200, backup 100, modify 150
         * and progress 3 make both needs true, so the state is CONFLICT. A non-null status is
         * taken as given.
         */
        public void updateSync(long syncTime, SyncStatus status) {
            lastSyncTime = syncTime;

            if (statusCounts.containsKey(state)) {
                statusCounts.put(state, Math.max(statusCounts.get(state) - 1, 0));
            }

            if (status == null) {
                state = lastSyncTime == 0 ? SyncStatus.NONE : SyncStatus.BACKED_UP;

                if (isConflict(false)) {
                    state = SyncStatus.CONFLICT;
                } else if (needsBackup()) {
                    state = SyncStatus.BACKUP_NEEDED;
                } else if (needsRestore()) {
                    state = SyncStatus.RESTORE_NEEDED;
                }
            } else {
                state = status;
            }

            if (statusCounts.containsKey(state)) {
                statusCounts.put(state, statusCounts.get(state) + 1);
            }
        }

        /**
         * Unlike updateSync and setError, this leaves statusCounts unchanged.
         */
        public void setState(SyncStatus state) {
            this.state = state;
        }

        public void setError(String errorMessage) {
            // ERROR has no count, so the old state's count is given back here.
            if (statusCounts.containsKey(state)) {
                // The count is clamped at 0.
                statusCounts.put(state, Math.max(statusCounts.get(state) - 1, 0));
            }
            this.state = SyncStatus.ERROR;
            this.errorMessage = errorMessage;
        }

        public void setData(GrGriddlersTableData data) {
            this.data = data;
        }

        public void applyBackupTime() {
            // After this, backup time equals lastSyncTime, so needsRestore turns false; state only
            // changes on the next updateSync.
            data.setBackupTime(lastSyncTime);
        }
    }
}
