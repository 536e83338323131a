/*
 * Builds one row for each setting key of the chosen group and writes every change straight to the
 * database through change. Each row's widget depends on the stored value's type: a Boolean gives a
 * switch, and an Enum or an Integer gives a spinner. showRows rebuilds the whole list after a
 * single reset or a reset of all, so the rows show the stored values. Every write also sets
 * RESULT_OK, so a caller gets that result only after a write, and otherwise the default cancelled
 * result stays.
 */
package com.dralevan.griddlersplus;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import java.util.stream.IntStream;

import unnamed.PuzzleDatabase;

/**
 * The settings of the group that the extra "settings_mode" (an Enums.ScreenType ordinal) names:
 * a switch for each on/off setting and a list for each choice, in the words of the array
 * "choices_" + the setting's name. Its menu resets all settings or the database. It returns
 * RESULT_OK once something changed.
 */
public class GrSettingsActivity extends AppCompatActivity {
    /**
     * The setting keys of the play screen group, given as string resource ids in the order their
     * rows appear.
     */
    public static final int[] PLAYVIEW = {R.string.f4, R.string.C4, R.string.t4, R.string.q4, R.string.r4,
            R.string.G4, R.string.Z4, R.string.e4, R.string.g4, R.string.k4, R.string.h4, R.string.z4, R.string.W4,
            R.string.s4, R.string.l4, R.string.R3, R.string.pref_debug_overlay};
    /**
     * The setting keys of the main screen group, which every screen type other than PLAYVIEW
     * shows.
     */
    public static final int[] MAINVIEW = {R.string.f4, R.string.m4, R.string.n4, R.string.X3, R.string.P4, R.string.O4,
            R.string.N4, R.string.Z3};

    public PuzzleDatabase database;
    public LinearLayout list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(((GrApplication) getApplicationContext()).getThemeResId());
        super.onCreate(savedInstanceState);
        database = ((GrApplication) getApplicationContext()).getDatabase(false);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        // 16 dp of padding converted to pixels, which gives 32 px at density 2.
        int padding = Math.round(getResources().getDisplayMetrics().density * 16);
        list.setPadding(padding, padding, padding, padding);
        showRows();
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(list);
        setContentView(scrollView);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /** A row for each setting of the group; a long press on one sets it back to its default. */
    public void showRows() {
        // The old rows are removed first so that a rebuild does not append a second copy.
        list.removeAllViews();
        Enums.ScreenType mode = Enums.ScreenType.fromIndex(getIntent().getIntExtra("settings_mode", 0));
        for (int key : mode == Enums.ScreenType.PLAYVIEW ? PLAYVIEW : MAINVIEW) {
            View row = createRow(key);
            row.setOnLongClickListener(v -> {
                // A long press resets the stored value and rebuilds every row, so the widget then
                // shows the default.
                database.resetSetting(key);
                setResult(Activity.RESULT_OK);
                showRows();
                return true;
            });
            list.addView(row);
        }
    }

    public View createRow(int key) {
        // The key's resource entry name links the setting to its label_ string and its choices_
        // array. Every key therefore needs a label_ string.
        String name = getResources().getResourceEntryName(key);
        String label = getString(GriddlerUtils.getResourceId(this, "label_" + name, "string"));
        Object value = database.getSetting(key);
        // A Boolean setting gets a switch whose changes are written at once.
        if (value instanceof Boolean) {
            SwitchCompat row = new SwitchCompat(this);
            row.setText(label);
            row.setChecked((Boolean) value);
            row.setOnCheckedChangeListener((button, checked) -> change(key, checked));
            return row;
        }
        LinearLayout row = new LinearLayout(this);
        TextView text = new TextView(this);
        text.setText(label);
        row.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // A number chooses among the words of its array; a choice without an array shows its constants.
        int wordsId = GriddlerUtils.getResourceId(this, "choices_" + name, "array");
        String[] words = wordsId != 0 ? getResources().getStringArray(wordsId) : null;
        // An Enum setting offers the constants of its class. Any other value is treated as an
        // index into the words, so such a setting needs a choices_ array.
        Object[] choices = value instanceof Enum ? ((Enum) value).getDeclaringClass().getEnumConstants()
                : IntStream.range(0, words.length).boxed().toArray();
        Spinner spinner = new Spinner(this);
        // The spinner shows the words when the array exists, and otherwise the constants' own
        // text.
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, words != null ? words : choices));
        // Integer values are taken as positions, so 2 selects the third word. The false argument
        // means the first selection is not animated.
        spinner.setSelection(value instanceof Enum ? ((Enum) value).ordinal() : (Integer) value, false);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A selection equal to the stored value, such as the one a spinner reports for its
                // initial selection, is not written again.
                if (!choices[position].equals(database.getSetting(key)))
                    change(key, choices[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        row.addView(spinner);
        return row;
    }

    public void change(int key, Object value) {
        database.putSetting(key, value);
        // This one key also makes GrDownloadWorker reschedule its periodic download after the
        // value is stored.
        if (key == R.string.O4) {
            GrDownloadWorker.schedulePeriodicDownload(this, true);
        }
        setResult(Activity.RESULT_OK);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.menu_reset_settings, Menu.NONE, R.string.menu_reset_settings);
        menu.add(Menu.NONE, R.id.menu_reset_database, Menu.NONE, R.string.menu_reset_database);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (item.getItemId() == R.id.menu_reset_settings) {
            // All settings go back to their defaults, and the rows are rebuilt to show them.
            database.resetAllSettings();
            setResult(Activity.RESULT_OK);
            showRows();
            return true;
        } else if (item.getItemId() == R.id.menu_reset_database) {
            // The database is reset only from the second button's action, because the first button
            // adds no action.
            new BottomSheetBuilder(this).setTitle(R.string.k5).addButton(R.string.x).addButton(R.string.p0, v -> {
                try {
                    // A failed reset shows its message as a toast and leaves the result as it was.
                    database.resetDatabase(true);
                    setResult(Activity.RESULT_OK);
                } catch (Exception e) {
                    Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }
            }).show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
