/*
 * Starts on a progress screen and opens the database through a BackgroundTask, passing its
 * start-up steps to the progress bar. When the task ends, onPostExecute swaps the whole content
 * for a RecyclerView of filters backed by BackupListAdapter. Until then adapter is null, and
 * onResume and onNewIntent check it before using it. The order of the filters is kept in each
 * filter's rank: a move writes both swapped filters back, and a new filter takes the last rank
 * plus one. Finished downloads reach this screen in two ways: intent extras from the notification
 * open a temporary list, and the WorkInfo observer refreshes the counts while the screen is
 * resumed.
 */
package com.dralevan.griddlersplus;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

import unnamed.PuzzleDatabase;
import unnamed.SavedFilter;

/**
 * The home screen. It shows the start-up progress until GrApplication has the database ready,
 * then the saved filters with the progress of their puzzles, fresh when it comes back and when a
 * download ends. Its menu opens the local and the cloud backup, starts a puzzle download, offers
 * premium, makes a new filter and, when the consent service asks for them, the privacy options;
 * a long press on a filter moves or deletes it.
 */
public class GrFiltersActivity extends AppCompatActivity {
    public RecyclerView filterList;
    public BackupListAdapter adapter;
    /**
     * Kept so that folderLauncher's result reaches the sheet that asked for a folder; each backup
     * menu choice replaces it with a new sheet.
     */
    public BackupRestoreSheet backupSheet;

    // The folder the local backup sheet asked for; its setting keeps it for the next sheets.
    public final ActivityResultLauncher<Intent> folderLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                // A cancelled picker returns no data and changes nothing. A result that arrives
                // with no sheet open is also dropped.
                if (backupSheet != null && result.getData() != null && result.getData().getData() != null) {
                    // The persistable grant keeps read and write access to the folder after the
                    // app restarts, which the stored setting depends on.
                    getContentResolver().takePersistableUriPermission(result.getData().getData(),
                            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    getGrApplication().getDatabase(false).putSetting(R.string.d4, result.getData().getData().toString());
                    backupSheet.setBackupPath(result.getData().getData().toString());
                    backupSheet.reloadSources(true);
                }
            });

    // A download that ends brings new counts.
    public final Observer<WorkInfo> downloadObserver = info -> {
        // Running and enqueued updates are ignored. Every finished state refreshes the counts,
        // including failed and cancelled.
        if (info != null && info.getState().isFinished())
            refreshProgress();
    };

    public GrApplication getGrApplication() {
        return (GrApplication) getApplication();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the window and the views are created with it.
        setTheme(getGrApplication().getThemeResId());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_progress);
        ProgressBar progressBar = findViewById(R.id.o2);
        ((TextView) findViewById(R.id.H3)).setText(R.string.H7);
        // The animation is optional; without it the image stays as the layout sets it.
        ImageView loadingImage = findViewById(R.id.Y0);
        if (getGrApplication().getProgressAnimation() != null) {
            loadingImage.setImageDrawable(getGrApplication().getProgressAnimation());
            loadingImage.setVisibility(View.VISIBLE);
            getGrApplication().getProgressAnimation().start();
        }

        // The five start-up steps of GrApplication, published while the database gets ready.
        progressBar.setMax(5);
        new BackgroundTask<Object, Integer, PuzzleDatabase>() {
            @Override
            public Object doInBackground(Object[] args) {
                // Runs off the main thread. Passing this lets getDatabaseWithCallback publish its
                // steps through the task, and onProgressUpdate receives each one as values[0].
                return getGrApplication().getDatabaseWithCallback(true, this);
            }

            @Override
            public void onProgressUpdate(Object[] values) {
                progressBar.setProgress((Integer) values[0]);
            }

            @Override
            public void onPostExecute(PuzzleDatabase database) {
                // Runs on the main thread once the database call has returned.
                showFilters(database);
            }
        }.execute();
    }

    public void showFilters(PuzzleDatabase database) {
        // On an init error the progress screen stays, showing the error's message in place of the
        // status text. No list is built, so adapter stays null.
        if (database.getInitError() != null) {
            ((TextView) findViewById(R.id.H3)).setText(database.getInitError().getLocalizedMessage());
            return;
        }
        adapter = new BackupListAdapter(this, database);
        // The list replaces the progress layout as the whole content view.
        filterList = new RecyclerView(this);
        filterList.setLayoutManager(new LinearLayoutManager(this));
        filterList.setAdapter(adapter);
        filterList.addOnItemTouchListener(new RecyclerTapListener(this, filterList, new RecyclerTapListener.ItemTouchCallback() {
            @Override
            public void onItemClick(View view, int position) {
                // The chosen SavedFilter object itself is sent as the extra; this compiles only
                // because it is Serializable or Parcelable.
                startActivity(new Intent(GrFiltersActivity.this, GrListActivity.class).putExtra("filter", adapter.getItem(position)));
            }

            @Override
            public void onItemLongPress(View view, int position) {
            }
        }));
        registerForContextMenu(filterList);
        setContentView(filterList);
        // Covers the intent that launched the activity. When the activity is reused, onNewIntent
        // handles the later intents.
        showDownloaded(getIntent());
        // This is the first refresh: onResume ran before the adapter existed and skipped its own.
        refreshProgress();
        // The check for new puzzles runs as often as its setting says.
        GrDownloadWorker.schedulePeriodicDownload(this, false);
        // The app's timer runs its tasks in turn, so this comes after the ads are set up at start.
        getGrApplication().scheduleTask(new TimerTask() {
            @Override
            public void run() {
                // Consent gathering needs an activity and the UI thread, so the call is moved
                // there from the task's thread.
                runOnUiThread(() -> getGrApplication().getAdController().gatherConsentAndInit(GrFiltersActivity.this));
            }
        }, 0);
    }

    public void refreshProgress() {
        // The count refresh runs inside the database call; only the list redraw is posted to the
        // UI thread.
        getGrApplication().getDatabase(false).refreshProgress(() -> runOnUiThread(adapter::notifyDataSetChanged));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Null while the database is still loading; showFilters does the first refresh in that
        // case.
        if (adapter != null) {
            refreshProgress();
            // Observing only while resumed keeps a finished download from refreshing a hidden
            // list; onPause removes the observer.
            GrDownloadWorker.observeWork(this, downloadObserver, true);
        }
    }

    @Override
    protected void onPause() {
        GrDownloadWorker.observeWork(this, downloadObserver, false);
        super.onPause();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // The same three items appear for every filter. A move at the edge of the list is dropped
        // later, when the neighbour position turns out to be invalid.
        menu.add(Menu.NONE, R.id.menu_move_up, Menu.NONE, R.string.menu_move_up);
        menu.add(Menu.NONE, R.id.menu_move_down, Menu.NONE, R.string.menu_move_down);
        menu.add(Menu.NONE, R.id.menu_delete, Menu.NONE, R.string.menu_delete);
    }

    /** A move swaps the ranks of two neighbours; a deleted app filter goes to the trash. */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        PuzzleDatabase database = getGrApplication().getDatabase(false);
        // The position comes from the adapter's record of the long press, not from menuInfo.
        int position = adapter.getSelectedPosition();
        if (item.getItemId() == R.id.menu_delete) {
            SavedFilter filter = adapter.getItem(position);
            // A USER filter's row is removed from the database. Any other filter keeps its row,
            // saved with the new source.
            if (filter.getSource() == Enums.SourceEnum.USER) {
                database.deleteFilterById(filter.getId());
            } else {
                filter.source = Enums.SourceEnum.TRASH;
                database.updateFilter(filter);
            }
            // Removed from the list in both cases, so the screen matches the database either way.
            adapter.removeAt(position);
        } else if (item.getItemId() == R.id.menu_move_up || item.getItemId() == R.id.menu_move_down) {
            // Example: moving up from position 3 swaps positions 2 and 3. Moving down from the
            // last position gives an invalid neighbour, so nothing happens.
            int other = item.getItemId() == R.id.menu_move_up ? position - 1 : position + 1;
            if (adapter.isValidPosition(other)) {
                // swap receives the lower index first. Both positions are then written back, so
                // the stored ranks follow the new order.
                adapter.swap(Math.min(position, other), Math.max(position, other));
                database.updateFilter(adapter.getItem(position));
                database.updateFilter(adapter.getItem(other));
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /** A new filter of the user's own, refused while its name is taken or its clause is no query. */
    public void askForNewFilter(PuzzleDatabase database) {
        GriddlerUtils.askTexts(this, getString(R.string.menu_new_filter), new String[]{getString(R.string.filter_name), getString(R.string.filter_clause)}, texts -> {
            // Only the name is checked for emptiness; the clause is judged by isValidQuery alone.
            if (texts[0].isEmpty() || database.getFilterByName(texts[0]) != null || !database.isValidQuery(texts[1], true)) {
                Toast.makeText(this, R.string.filter_refused, Toast.LENGTH_LONG).show();
                return false;
            }
            // The new filter goes after the last row. For example, a last rank of 7 gives 8, and
            // an empty list gives 1.
            long rank = adapter.getItemCount() > 0 ? adapter.getItem(adapter.getItemCount() - 1).getRank() + 1 : 1;
            // -1 stands for no id until insertFilter returns the real id on the next line. The
            // clause is passed for both query arguments.
            SavedFilter filter = new SavedFilter(-1, texts[0], texts[1], texts[1], Enums.SourceEnum.USER, rank, Enums.ViewMode.LIST, null);
            filter.setId(database.insertFilter(filter));
            adapter.add(filter);
            return true;
        }, () -> { });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Before showFilters has built the list, there is nothing to open the downloaded puzzles
        // from.
        if (adapter != null)
            showDownloaded(intent);
    }

    /** The download notification brings the new, updated and following puzzles: they open in a list. */
    public void showDownloaded(Intent intent) {
        // Ids from all three extras are merged into one list. The casts require each extra to be a
        // List of Numbers.
        List<String> ids = new ArrayList<>();
        for (String extra : new String[]{"new_puzzles", "updated_puzzles", "following_puzzles"})
            if (intent.getSerializableExtra(extra) != null)
                for (Object id : (List<?>) intent.getSerializableExtra(extra))
                    ids.add(String.valueOf(((Number) id).longValue()));
        // With none of the extras present, as on a normal launch, nothing opens.
        if (ids.isEmpty())
            return;
        // Each id has passed through longValue and then String.valueOf. Example: ids 5, 9 and 12
        // give the clause id IN (5,9,12).
        SavedFilter downloaded = new SavedFilter("downloaded", "id IN (" + String.join(",", ids) + ")",
                Enums.SourceEnum.APPLICATION, Enums.ViewMode.LIST);
        downloaded.setDescription(getString(R.string.downloaded_puzzles));
        startActivity(new Intent(this, GrListActivity.class).putExtra("filter", downloaded));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.menu_local_backup, Menu.NONE, R.string.G3);
        menu.add(Menu.NONE, R.id.menu_cloud_backup, Menu.NONE, R.string.F3);
        menu.add(Menu.NONE, R.id.menu_download, Menu.NONE, R.string.o8);
        menu.add(Menu.NONE, R.id.menu_premium, Menu.NONE, R.string.I3);
        menu.add(Menu.NONE, R.id.menu_new_filter, Menu.NONE, R.string.menu_new_filter);
        // Added even when hidden. Its visibility is read only when the menu is built.
        menu.add(Menu.NONE, R.id.menu_privacy, Menu.NONE, R.string.menu_privacy).setVisible(getGrApplication().getAdController().isConsentRequired());
        menu.add(Menu.NONE, R.id.W1, Menu.NONE, R.string.settings);
        menu.add(Menu.NONE, R.id.E1, Menu.NONE, R.string.menu_help);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        PuzzleDatabase database = getGrApplication().getDatabase(false);
        // Until the database is ready every item is ignored, settings and help too. Returning
        // false leaves the item to the system.
        if (database == null || !database.isReady())
            return false;
        if (item.getItemId() == R.id.menu_new_filter) {
            askForNewFilter(database);
            return true;
        }
        if (item.getItemId() == R.id.menu_privacy) {
            getGrApplication().getAdController().showPrivacyOptions(this);
            return true;
        }
        if (item.getItemId() == R.id.menu_premium) {
            new PackageChoiceSheet(this, 0).show();
            return true;
        }
        if (item.getItemId() == R.id.W1 || item.getItemId() == R.id.E1) {
            startActivity(new Intent(this, item.getItemId() == R.id.W1 ? GrSettingsActivity.class : GrHelpActivity.class)
                    .putExtra("settings_mode", Enums.ScreenType.MAINVIEW.ordinal()));
            return true;
        }
        if (item.getItemId() == R.id.menu_download) {
            GrDownloadWorker.enqueueDownload(this, false, false, false);
            // Starts observing the new work at once, so its end refreshes the list.
            GrDownloadWorker.observeWork(this, downloadObserver, true);
            return true;
        }
        if (item.getItemId() == R.id.menu_local_backup || item.getItemId() == R.id.menu_cloud_backup) {
            // The cloud item opens the sheet with CLOUD storage and the local item with
            // LOCAL_STORAGE. The launcher is passed so the sheet can ask for a folder.
            backupSheet = new BackupRestoreSheet(this, item.getItemId() == R.id.menu_cloud_backup
                    ? Enums.StorageType.CLOUD : Enums.StorageType.LOCAL_STORAGE, database, folderLauncher);
            backupSheet.show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
