/*
 * Loads the ids of the filter's puzzles into the adapter, and the adapter and the thumbnail task
 * draw them. onCreate builds the list, then askForPlaceholders either loads at once or first
 * collects the placeholder values into replacements. Every later reload goes through loadIds,
 * which reuses replacements, search and the last database order. Taps and menu items open
 * GridActivity through playLauncher, and its result refreshes only the returned puzzle's row.
 * Sorting goes to the database when the column has an order term and to the adapter otherwise.
 */
package com.dralevan.griddlersplus;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dralevan.griddlersplus.db.GrGriddlersTableData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.PuzzleDatabase;
import unnamed.SavedFilter;
import unnamed.SortColumn;

/**
 * The puzzles of the filter in the extra "filter", in the filter's view mode. A tap opens one on
 * GridActivity, and its row shows the new progress when it comes back. A filter's placeholders
 * are asked for first. The menu searches by name, sorts, switches the view mode and the live
 * stats, and in the list of the user's own puzzles starts a new one; a long press on one of the
 * user's own puzzles offers to edit or delete it.
 */
public class GrListActivity extends AppCompatActivity {
    public SavedFilter filter;
    public PuzzleDatabase database;
    public RecyclerView puzzleList;
    public PreviewAdapter adapter;
    public PreviewSaveTask thumbLoader;
    // The values of the filter's placeholders, under the placeholder quoted as a pattern, since
    // buildQuery matches its keys as patterns.
    public final HashMap<String, String> replacements = new HashMap<>();
    /**
     * Empty until the search menu sets it, and passed to buildQuery on every reload.
     */
    public String search = "";
    /**
     * The last database order given to loadIds, or null for the database's own. It is kept so that
     * a new search keeps the sort.
     */
    public String order;
    /**
     * Registered while the activity is being built, because the result API requires registration
     * before the activity starts. GridActivity's result carries the played puzzle's "id", and that
     * row is reloaded with the list columns and replaced in the adapter. A result without data
     * changes nothing.
     */
    public final ActivityResultLauncher<Intent> playLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                GrGriddlersTableData played = result.getData() == null ? null
                        : database.loadPuzzle(result.getData().getLongExtra("id", -1), Enums.ColumnSet.LIST_DATA);
                if (played != null) {
                    adapter.updateItem(played);
                }
            });

    public GrApplication getApp() {
        return (GrApplication) getApplicationContext();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that the views built afterwards use it.
        setTheme(getApp().getThemeResId());
        super.onCreate(savedInstanceState);
        // The filter extra must be present, because it is used at once below.
        filter = (SavedFilter) getIntent().getSerializableExtra("filter");
        database = getApp().getDatabase(false);
        setTitle(filter.getDescription() != null ? filter.getDescription() : filter.getLocalizedName(this));
        puzzleList = new RecyclerView(this);
        // A fixed id lets the framework save and restore the list's view state when the activity
        // is recreated.
        puzzleList.setId(R.id.s2);
        setContentView(puzzleList);
        thumbLoader = new PreviewSaveTask(this);
        adapter = new PreviewAdapter(this, database, filter, (Language) database.getEnum(R.string.P4),
                filter.getViewType(), false, thumbLoader);
        puzzleList.setAdapter(adapter);
        showViewMode(filter.getViewType());
        // The ids load here, possibly only after a dialog, so the list can stay empty until the
        // user answers.
        askForPlaceholders();
        registerForContextMenu(puzzleList);
        puzzleList.addOnItemTouchListener(new RecyclerTapListener(this, puzzleList, new RecyclerTapListener.ItemTouchCallback() {
            @Override
            public void onItemClick(View view, int position) {
                // A tap opens the puzzle with play mode on, while the edit actions pass false.
                play(adapter.getItemId(position), true);
            }

            @Override
            public void onItemLongPress(View view, int position) {
            }
        }));
        // The thumbnail task runs on the app's periodic scheduler until onDestroy cancels it.
        getApp().schedulePeriodicTask(thumbLoader, 0, 200);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /** The filter's ?name? placeholders are asked for before its puzzles load; cancelling goes back. */
    public void askForPlaceholders() {
        // The LinkedHashSet drops a placeholder that is used twice, so it is asked for once. It
        // also keeps first-seen order, so texts[i] below lines up with names.
        LinkedHashSet<String> names = new LinkedHashSet<>();
        Matcher placeholder = database.searchTermPattern.matcher(filter.getFilter());
        while (placeholder.find())
            names.add(placeholder.group());
        if (names.isEmpty()) {
            loadIds(null);
            return;
        }
        String[] hints = names.stream().map(name -> {
            // The hint is the string resource named after the placeholder without its question
            // marks, so ?x? looks up the string named x. When there is no such resource, the raw
            // placeholder is shown.
            int hint = GriddlerUtils.getResourceId(this, name.replace("?", ""), "string");
            return hint != 0 ? getString(hint) : name;
        }).toArray(String[]::new);
        // Cancelling the dialog finishes the activity, since the filter cannot run without its
        // values.
        GriddlerUtils.askTexts(this, getTitle(), hints, texts -> {
            int i = 0;
            // The placeholders stand inside quotes in the clause.
            for (String name : names)
                replacements.put(Pattern.quote(name), texts[i++].replace("'", "''"));
            loadIds(null);
            return true;
        }, this::finish);
    }

    /** The filter's puzzles, narrowed by the search, in the order given, or the database's when null. */
    public void loadIds(String order) {
        // Stored first so that later reloads from the search reuse it.
        this.order = order;
        ArrayList<Long> ids = new ArrayList<>();
        // Try-with-resources closes the cursor even when reading fails. getColumnIndexOrThrow
        // throws if the query returns no id column.
        try (Cursor cursor = database.queryPuzzles(filter.buildQuery(replacements, search), order, Enums.ColumnSet.LIST_DATA)) {
            while (cursor.moveToNext())
                ids.add(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
        }
        // The adapter's ids are replaced only after the cursor has been read completely, and then
        // the whole list is redrawn.
        adapter.ids.clear();
        adapter.ids.addAll(ids);
        adapter.notifyDataSetChanged();
    }

    public void showViewMode(Enums.ViewMode viewMode) {
        // Gallery mode shows two columns, and every other mode shows one.
        puzzleList.setLayoutManager(new GridLayoutManager(this, viewMode == Enums.ViewMode.GALLERY ? 2 : 1));
        adapter.setViewMode(viewMode);
    }

    public void play(long id, boolean playMode) {
        playLauncher.launch(new Intent(this, GridActivity.class).putExtra("id", id).putExtra("play_mode", playMode));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.menu_search, Menu.NONE, R.string.menu_search);
        SubMenu sort = menu.addSubMenu(Menu.NONE, R.id.menu_sort, Menu.NONE, R.string.menu_sort);
        String[] labels = getResources().getStringArray(R.array.sort_columns);
        // Each sort item uses its column's ordinal as its item id inside the menu_sort group, and
        // onOptionsItemSelected turns that id back into the column. The sort_columns array must
        // list one label per column in ordinal order.
        for (SortColumn column : SortColumn.valuesArray())
            sort.add(R.id.menu_sort, column.ordinal(), Menu.NONE, labels[column.ordinal()]);
        menu.add(Menu.NONE, R.id.menu_view_mode, Menu.NONE, R.string.menu_view_mode);
        menu.add(Menu.NONE, R.id.menu_stats, Menu.NONE, R.string.menu_stats);
        if (filter.isSecondaryFilter())
            menu.add(Menu.NONE, R.id.menu_new_puzzle, Menu.NONE, R.string.menu_new_puzzle);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_search) {
            // Cancelling the search dialog leaves the current search and list as they are.
            GriddlerUtils.askTexts(this, getString(R.string.menu_search), new String[]{getString(R.string.search_name)}, texts -> {
                search = texts[0];
                loadIds(order);
                return true;
            }, () -> { });
        } else if (item.getGroupId() == R.id.menu_sort) {
            // The item id is the column ordinal set in onCreateOptionsMenu.
            sortBy(SortColumn.valuesArray()[item.getItemId()]);
        } else if (item.getItemId() == R.id.menu_view_mode) {
            // Steps to the next view mode and wraps from the last ordinal back to 0.
            showViewMode(Enums.ViewMode.fromIndex((adapter.viewMode.ordinal() + 1) % Enums.ViewMode.values().length));
        } else if (item.getItemId() == R.id.menu_stats) {
            adapter.setShowStats(!adapter.showStats);
        } else if (item.getItemId() == R.id.menu_new_puzzle) {
            // A blank 10 by 10 user puzzle is stored first so that it has an id. Its row is then
            // put into the list and the puzzle opens with play mode off.
            long id = database.insertUserPuzzle(getString(R.string.new_puzzle_name), 10, 10, "", 0, 0, 0);
            adapter.updateItem(database.loadPuzzle(id, Enums.ColumnSet.LIST_DATA));
            play(id, false);
        } else if (item.getItemId() == android.R.id.home) {
            finish();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // Only a puzzle from the USER source gets edit and delete items, and other puzzles add
        // nothing to the menu.
        GrGriddlersTableData puzzle = adapter.getItem(adapter.getLongPressPosition());
        if (puzzle != null && puzzle.getSource() == Enums.SourceEnum.USER) {
            menu.add(Menu.NONE, R.id.menu_edit, Menu.NONE, R.string.menu_edit);
            menu.add(Menu.NONE, R.id.menu_delete, Menu.NONE, R.string.menu_delete);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Uses the position recorded by the long press that opened this menu.
        int position = adapter.getLongPressPosition();
        if (item.getItemId() == R.id.menu_edit) {
            play(adapter.getItemId(position), false);
        } else if (item.getItemId() == R.id.menu_delete) {
            // The puzzle is deleted from the database before its row is removed from the adapter.
            database.deletePuzzleById(adapter.getItemId(position));
            adapter.removeItem(position);
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /** A column with an order term sorts in the database, the others in the list. */
    public void sortBy(SortColumn column) {
        // A column whose label is null or empty sorts in memory and leaves the stored database
        // order unchanged.
        if (column.label != null && !column.label.isEmpty()) {
            loadIds(column.toSqlOrder());
        } else {
            adapter.sortItems(column);
        }
    }

    @Override
    protected void onDestroy() {
        // The thumbnail task is cancelled before the activity is torn down, so that it stops
        // running for this activity.
        thumbLoader.cancel();
        super.onDestroy();
    }
}
