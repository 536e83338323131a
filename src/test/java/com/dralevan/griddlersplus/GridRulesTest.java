/*
 * Checks the play rules of GridState on puzzles from the shipped database: when a row counts as
 * done, how Easy difficulty marks finished runs, that a colour puzzle needs its own colours, that
 * a new move drops the redo history, and the order in which checkpoints are spent. Each test
 * builds a board for a puzzle id and fills cells with setCell. It fills the cells whose
 * isCrossed(false) is true, each with that cell's cross palette.
 */
package com.dralevan.griddlersplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.Defaults;
import unnamed.TintPalette;
import unnamed.TouchInput;

/** The rules the play screen rests on, on boards loaded from the shipped database. */
@RunWith(RobolectricTestRunner.class)
public class GridRulesTest {
    private GrApplication app;

    @Before
    public void startTheApp() throws Exception {
        app = Screens.startHome().getGrApplication();
    }

    /** The first row with at least two runs in the solution. */
    private static int rowWithTwoRuns(GridState board) {
        // Counts a run at each set cell that either starts the row or follows an unset cell. A row
        // of set, set, unset, set therefore has two runs, starting at x 0 and x 3.
        for (int y = 0; y < board.getHeight(); y++) {
            int runs = 0;
            for (int x = 0; x < board.getWidth(); x++)
                if (board.getCell(x, y).isCrossed(false) && (x == 0 || !board.getCell(x - 1, y).isCrossed(false)))
                    runs++;
            if (runs >= 2)
                return y;
        }
        // Throws when no row of the puzzle has two runs.
        throw new AssertionError("no such row");
    }

    @Test
    public void aLineIsDoneWhenItsRunsMatchTheHintsAndEasyMarksEachFinishedRun() {
        GridState board = new GridState(app, 1, true, null);
        int y = rowWithTwoRuns(board);
        int firstEmpty = -1;
        // Fills every set cell of the row and remembers the first unset one, which the next check
        // fills by mistake on purpose.
        for (int x = 0; x < board.getWidth(); x++) {
            TouchInput cell = board.getCell(x, y);
            if (cell.isCrossed(false))
                board.setCell(x, y, cell.getCrossPalette());
            else if (firstEmpty < 0)
                firstEmpty = x;
        }
        assertTrue(board.isRowDone(y));
        // An extra filled cell where the row should stay empty means the row is no longer done.
        board.setCell(firstEmpty, y, new TintPalette(ShapeOption.SQUARE, new int[]{0xFF000000}));
        assertFalse(board.isRowDone(y));

        // The difficulty is stored as a preference, so the board built next plays at Easy.
        board.setPref(R.string.z4, Enums.Difficulty.EASY);
        GridState easy = new GridState(app, 1, true, null);
        int x = 0;
        // Finds the start of the first run, which rowWithTwoRuns makes sure exists.
        while (!easy.getCell(x, y).isCrossed(false))
            x++;
        for (; easy.getCell(x, y).isCrossed(false); x++)
            easy.setCell(x, y, easy.getCell(x, y).getCrossPalette());
        // Only the first run is filled, so the row's hint 0 is completed and hint 1 is not, and
        // the row is not done.
        assertTrue(easy.getHint(true, y, 0).isCompleted());
        assertFalse(easy.getHint(true, y, 1).isCompleted());
        assertFalse(easy.isRowDone(y));
    }

    @Test
    public void aColourPuzzleIsSolvedOnlyInItsOwnColours() {
        GridState board = new GridState(app, 4, true, null);
        TouchInput wrong = null;
        for (int y = 0; y < board.getHeight(); y++)
            for (int x = 0; x < board.getWidth(); x++) {
                TouchInput cell = board.getCell(x, y);
                if (!cell.isCrossed(false))
                    continue;
                if (wrong == null) {
                    wrong = cell;
                    // The first set cell gets a colour other than its own, chosen by comparing
                    // with 0xFF000000. Every other set cell gets its right colour.
                    int other = cell.getCrossPalette().getColor(0) == 0xFF000000 ? 0xFF00FF00 : 0xFF000000;
                    board.setCell(x, y, new TintPalette(ShapeOption.SQUARE, new int[]{other}));
                } else {
                    board.setCell(x, y, cell.getCrossPalette());
                }
            }
        assertFalse(board.isSolved());
        // Putting the right colour back in the first cell solves the board.
        board.setCell(wrong.getX(), wrong.getY(), wrong.getCrossPalette());
        assertTrue(board.isSolved());
    }

    @Test
    public void aNewMoveAfterUndoDropsTheMovesThatWereUndone() {
        GridState board = new GridState(app, 2, true, null);
        TintPalette fill = new TintPalette(ShapeOption.SQUARE, new int[]{0xFF000000});
        board.setCell(0, 0, fill);
        board.setCell(1, 0, fill);
        // The undo removes (1,0). The new move at (2,0) then clears the redo list, so the redo
        // right after changes nothing.
        board.undo();
        assertFalse(board.getCell(1, 0).isFilled(false));
        board.setCell(2, 0, fill);
        board.redo();
        assertFalse(board.getCell(1, 0).isFilled(false));
        board.undo();
        // Two undos remove (2,0) and then (0,0). One redo brings back only (0,0), and (2,0) keeps
        // the empty shape.
        board.undo();
        assertFalse(board.getCell(0, 0).isFilled(false));
        board.redo();
        assertTrue(board.getCell(0, 0).isFilled(false));
        assertEquals(Defaults.emptyShape, board.getCell(2, 0).getPalette());
    }

    @Test
    public void aCheckpointSpendsThePuzzlesOwnBeforeTheSharedOnes() {
        // Stores one shared checkpoint in the preference R.string.x4 before the board reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(app.getString(R.string.x4), 1).apply();
        GridState board = new GridState(app, 2, true, null);
        board.setCheckpoint(false, 1);
        // The text shows the puzzle's own checkpoints first and the shared ones second. Using one
        // spends the puzzle's own first, which gives 0+1.
        assertEquals("1+1", board.getCheckpointText());
        board.useCheckpoint();
        assertEquals("0+1", board.getCheckpointText());
        assertTrue(board.isCheckpointMode());
    }
}
