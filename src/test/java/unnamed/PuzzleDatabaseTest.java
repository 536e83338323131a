/*
 * Checks PuzzleDatabase as built on the Robolectric application. On a first start it copies the
 * shipped gridswan.db, with seven puzzles and eleven filters. Settings give their defaults until
 * stored, and stored values outlive the instance. refreshProgress fills a per-filter map of
 * finished and total counts. A version 23 file is upgraded so that the shipped filters come first
 * and a user's filter is dropped. Each test builds its own instance over the file at the
 * application's database path.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.dralevan.griddlersplus.Enums;
import com.dralevan.griddlersplus.R;
import com.dralevan.griddlersplus.db.GrGriddlersTableData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The database the start opens: the shipped copy, its upgrade, settings and filter progress. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PuzzleDatabaseTest {
    /**
     * Reduces filters to their names so lists can be compared in order; any element that is not a
     * SavedFilter makes the cast throw.
     */
    private static List<String> names(List<?> filters) {
        List<String> names = new ArrayList<>();
        for (Object filter : filters)
            names.add(((SavedFilter) filter).getName());
        return names;
    }

    @Test
    public void firstStartCopiesTheShippedDatabase() {
        Application context = RuntimeEnvironment.getApplication();
        PuzzleDatabase database = new PuzzleDatabase(context);
        assertTrue(database.isReady());
        assertNull(database.getInitError());
        assertTrue(context.getDatabasePath("gridswan.db").exists());
        // Seven puzzles, and eleven filters once those whose source equals TRASH's ordinal are
        // excluded by the where clause.
        assertEquals(7, database.countAllPuzzles());
        assertEquals(List.of("search", "small", "medium", "large", "colored", "advanced", "triangle",
                "incomplete", "complete", "myfavourites", "mygriddlers"),
                names(database.listFilters("source <> " + Enums.SourceEnum.TRASH.ordinal())));
    }

    @Test
    public void settingsFallBackToTheirDefaultsAndKeepWhatIsStored() {
        // OPTION_CACHE is static and outlives instances, so clearing it keeps values cached by
        // earlier tests from hiding the defaults read here.
        PuzzleDatabase.OPTION_CACHE.clear();
        Application context = RuntimeEnvironment.getApplication();
        PuzzleDatabase database = new PuzzleDatabase(context);
        assertTrue(database.getBoolean(R.string.s4));
        assertEquals(Enums.Difficulty.MEDIUM, database.getEnum(R.string.z4));
        assertEquals("theme_blue", database.getString(R.string.Y4));

        database.putSetting(R.string.s4, false);
        database.putSetting(R.string.z4, Enums.Difficulty.EASY);
        // A new instance must give the stored false and EASY rather than the defaults;
        // resetSetting then brings z4 back to MEDIUM.
        PuzzleDatabase reopened = new PuzzleDatabase(context);
        assertFalse(reopened.getBoolean(R.string.s4));
        assertEquals(Enums.Difficulty.EASY, reopened.getEnum(R.string.z4));

        reopened.resetSetting(R.string.z4);
        assertEquals(Enums.Difficulty.MEDIUM, reopened.getEnum(R.string.z4));
    }

    @Test
    public void progressCountsTheFinishedPuzzlesOfEachFilter() throws Exception {
        PuzzleDatabase database = new PuzzleDatabase(RuntimeEnvironment.getApplication());
        GrGriddlersTableData heart = database.getPuzzle(1);
        heart.setFinished(1);
        database.savePuzzle(heart, Enums.ColumnSet.ALL_DATA);

        CountDownLatch done = new CountDownLatch(1);
        // refreshProgress works in the background and runs the callback when done; the latch fails
        // the test after ten seconds.
        database.refreshProgress(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Each filter name maps to a map with "progress" and "max". Puzzle 1 counts as one of 3
        // for "small" and one of 7 for "complete". myfavourites, which no puzzle matches, gives an
        // empty map.
        Map small = (Map) database.getProgressCache().get("small");
        assertEquals(1, small.get("progress"));
        assertEquals(3, small.get("max"));
        Map complete = (Map) database.getProgressCache().get("complete");
        assertEquals(1, complete.get("progress"));
        assertEquals(7, complete.get("max"));
        assertTrue(((Map) database.getProgressCache().get("myfavourites")).isEmpty());
    }

    @Test
    public void anOlderDatabaseIsUpgradedWithTheShippedFilters() {
        Application context = RuntimeEnvironment.getApplication();
        File file = context.getDatabasePath("gridswan.db");
        file.getParentFile().mkdirs();
        // Builds an older database by hand at the path the constructor opens: the three tables
        // from their own create statements, one USER filter named mine, and version 23. It is then
        // closed so the constructor can open it.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL(new GrGriddlersTableData().getCreateSql());
        old.execSQL(new SavedFilter().getCreateSql());
        old.execSQL(new OptionsTable().getCreateSql());
        ContentValues filter = new ContentValues();
        filter.put("name", "mine");
        filter.put("filter", "width = 5");
        filter.put("source", Enums.SourceEnum.USER.ordinal());
        old.insert("filters", null, filter);
        old.setVersion(23);
        old.close();

        PuzzleDatabase database = new PuzzleDatabase(context);
        assertTrue(database.isReady());
        // After the upgrade, getValue is 50, "mine" is gone, and the nine shipped filters lead the
        // list in a fixed order.
        assertEquals(50, database.getValue());
        List<String> filters = names(database.listFilters(null));
        assertFalse(filters.contains("mine"));
        assertEquals(List.of("search", "small", "medium", "large", "colored", "advanced", "triangle",
                "incomplete", "complete"), filters.subList(0, 9));
    }
}
