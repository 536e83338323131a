/*
 * Plays shipped puzzles on GridActivity opened with play_mode true. Synthetic touches go to the
 * board at cell centres, and tool buttons are found through Screens. Tests cover solving and the
 * finish view, intents started from the menu, saving or dropping changes when leaving, block and
 * bucket fills, tips, undo and redo with held repeats, checkpoints, a help sheet, multi-tile
 * puzzles, layout on a narrow screen, restoring from a bundle, and resetting. Puzzles 1, 2 and 6
 * come from the shipped database. What one activity saves is read back by the next activity opened
 * on the same id, so the order of steps within a test matters.
 */
package com.dralevan.griddlersplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import unnamed.TouchInput;

/** Plays the shipped puzzles on GridActivity, started as the puzzle list starts it. */
@RunWith(RobolectricTestRunner.class)
public class PlayTest {
    private GrFiltersActivity home;

    @Before
    public void startTheApp() throws Exception {
        // The home activity is the context every puzzle intent is built from.
        home = Screens.startHome();
    }

    private ActivityController<GridActivity> open(long id) throws Exception {
        // Returns the controller rather than the activity, so a test can drive the lifecycle
        // itself, for example pausing.
        return Screens.openPuzzle(new Intent(home, GridActivity.class).putExtra("id", id).putExtra("play_mode", true));
    }

    /** A tap in the middle of a cell, as a finger gives it. */
    private static void tap(GridBoardView board, int x, int y) {
        // A drag that ends in the same column sends no move event, only down and up.
        drag(board, x, y, x);
    }

    /** A finger down in the middle of a cell, moved along its row to another cell, and lifted there. */
    private static void drag(GridBoardView board, int x, int y, int toX) {
        // Positions are cell centres: the cell's screen origin plus half a square. For example, if
        // cellToScreenX(2) were 100 and squareSize 30, the touch would land at x 115.
        float px = board.cellToScreenX(x) + board.squareSize / 2, py = board.cellToScreenY(y) + board.squareSize / 2;
        float toPx = board.cellToScreenX(toX) + board.squareSize / 2;
        long now = SystemClock.uptimeMillis();
        board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, px, py, 0));
        // One move straight to the target centre 20 ms after the down, then the up there at 50 ms.
        // y never changes, so drags run only along a row.
        if (toX != x)
            board.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, toPx, py, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, toPx, py, 0));
    }

    @Test
    public void aBarWithoutAModelPlaysNoHaptics() {
        // A ToolBarLayout made with null as its second argument must report that no haptic
        // feedback was performed.
        assertFalse(new ToolBarLayout(home, null).performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY, 0));
    }

    @Test
    public void solvesAPuzzleByTappingItsCellsAndHandsBackTheFinish() throws Exception {
        ActivityController<GridActivity> controller = open(1);
        GridActivity activity = controller.get();
        GridBoardView board = activity.gridLayout.getMainView();
        assertTrue(board instanceof GridView);
        GridState state = activity.gridState;
        // Taps every cell whose isCrossed(false) is true. Before each tap the puzzle must not be
        // solved yet, so it may only become solved on the last of these taps; afterwards it must
        // be finished.
        for (int y = 0; y < state.getHeight(); y++)
            for (int x = 0; x < state.getWidth(); x++)
                if (state.getCell(x, y).isCrossed(false)) {
                    assertFalse(state.isSolved());
                    tap(board, x, y);
                }
        assertTrue(state.isFinished());
        // The board is replaced after a delay, so the looper is advanced 300 ms, and the test then
        // waits for a FinishGridView that has its preview bitmap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Screens.waitFor(() -> activity.gridLayout.getMainView() instanceof FinishGridView
                && ((FinishGridView) activity.gridLayout.getMainView()).getBmPreview() != null);
        assertTrue(activity.gridState.isFinished());

        shadowOf(activity).clickMenuItem(R.id.X1);
        // The menu click starts a chooser; the intent it wraps must be ACTION_SEND of image/png
        // with a stream attached.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/png", share.getType());
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM) != null);

        // Back must finish the activity with a result naming id 1 and puzzle_finished true, and
        // the database must show puzzle 1 as finished.
        activity.getOnBackPressedDispatcher().onBackPressed();
        Screens.waitFor(activity::isFinishing);
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(1L, result.getLongExtra("id", -1));
        assertTrue(result.getBooleanExtra("puzzle_finished", false));
        assertTrue(home.getGrApplication().getDatabase(false).getPuzzle(1).isFinished());
    }


    @Test
    public void savesFromTheMenuAndAsksBeforeLeavingUnsavedChanges() throws Exception {
        GridActivity activity = open(2).get();
        GridBoardView board = activity.gridLayout.getMainView();
        tap(board, 0, 0);
        // A tap makes the state dirty, and the first menu click must clear that. The second menu
        // click starts a chooser whose subject must contain the puzzle's name and whose stream
        // must decode as a bitmap.
        assertTrue(activity.gridState.isDirty());
        shadowOf(activity).clickMenuItem(R.id.T1);
        assertFalse(activity.gridState.isDirty());
        shadowOf(activity).clickMenuItem(R.id.R1);
        Intent feedback = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(feedback.getStringExtra(Intent.EXTRA_SUBJECT).contains(activity.gridState.getName()));
        assertTrue(BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(
                feedback.getParcelableExtra(Intent.EXTRA_STREAM))) != null);

        // With a new unsaved tap, back raises a question. The answer used here must finish with
        // RESULT_OK and keep the change, so the reopened board has both (0,0) and (1,0) filled.
        tap(board, 1, 0);
        activity.getOnBackPressedDispatcher().onBackPressed();
        Screens.clickInLatestDialog(activity.getString(R.string.p0));
        Screens.waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        activity = open(2).get();
        assertTrue(activity.gridState.getCell(0, 0).isFilled(false));
        assertTrue(activity.gridState.getCell(1, 0).isFilled(false));

        tap(activity.gridLayout.getMainView(), 2, 0);
        // This time the other answer is given, and a reopened board must not have (2,0) filled, so
        // the change was dropped.
        activity.getOnBackPressedDispatcher().onBackPressed();
        Screens.clickInLatestDialog(activity.getString(R.string.T));
        Screens.waitFor(activity::isFinishing);
        assertFalse(open(2).get().gridState.getCell(2, 0).isFilled(false));
    }

    @Test
    public void fillsABlockOnlyWhereItWasEmptyInSkipModeAndAnEmptyAreaWithTheBucket() throws Exception {
        GridActivity activity = open(2).get();
        GridBoardView board = activity.gridLayout.getMainView();
        assertFalse(board.hasSelection());
        GridState state = activity.gridState;
        // Cell (2,0) is marked with the empty-cell marker first. A block drag over columns 0–4 of
        // row 0 under the SKIP conflict policy must then fill 0, 1, 3 and 4 and leave 2 with its
        // marker.
        state.setMode(ToolMode.EMPTY_CELL_MARKER);
        tap(board, 2, 0);
        state.setMode(ToolMode.DRAW);
        state.setBlockMode(Enums.DrawMethod.BLOCK);
        state.setPref(R.string.h4, Enums.ConflictPolicy.SKIP);
        drag(board, 0, 0, 4);
        for (int x = 0; x <= 4; x++)
            assertEquals(x != 2, state.getCell(x, 0).isFilled(false));
        assertEquals(ShapeOption.EMPTY_CELL_MARKER, state.getCell(2, 0).getShape());

        state.setBlockMode(Enums.DrawMethod.BRUSH);
        // A bucket fill from (0,5) must reach both (8,8) and (6,0), and it too must leave the
        // marked cell's shape unchanged.
        Screens.tool(activity, ToolMode.BUCKET_FILL).performClick();
        tap(board, 0, 5);
        assertTrue(state.getCell(8, 8).isFilled(false));
        assertTrue(state.getCell(6, 0).isFilled(false));
        assertEquals(ShapeOption.EMPTY_CELL_MARKER, state.getCell(2, 0).getShape());
    }

    @Test
    public void withTipsOnARightTapFillsFreeAndAWrongOneCostsATipAndStaysEmpty() throws Exception {
        GridActivity activity = open(1).get();
        // Two tips are stored and a preference turned on. The first cell in row 0 with
        // isCrossed(false) true is taken as right, and the first without it as wrong; both loops
        // assume row 0 holds both kinds. The right tap must fill the cell and leave 2 tips; the
        // wrong tap must leave the cell empty and 1 tip.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt(activity.getString(R.string.y4), 2).apply();
        GridState state = activity.gridState;
        state.setPref(R.string.e4, true);
        int right = 0, wrong = 0;
        while (!state.getCell(right, 0).isCrossed(false))
            right++;
        while (state.getCell(wrong, 0).isCrossed(false))
            wrong++;
        tap(activity.gridLayout.getMainView(), right, 0);
        assertTrue(state.getCell(right, 0).isFilled(false));
        assertEquals(2, state.getTotalTips());
        tap(activity.gridLayout.getMainView(), wrong, 0);
        assertFalse(state.getCell(wrong, 0).isFilled(false));
        assertEquals(1, state.getTotalTips());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-port")
    public void everyToolButtonIsWholeOnANarrowScreenUprightAndSideways() throws Exception {
        // The Config qualifiers give a 360×640 dp portrait screen. A leading "+" applies only the
        // added qualifier, so the second pass is the same size in landscape. In each pass, the
        // right and bottom edges of every child in every bar must lie inside the decor view; left
        // and top edges are not checked.
        for (String orientation : new String[]{"port", "land"}) {
            RuntimeEnvironment.setQualifiers("+" + orientation);
            GridActivity activity = open(2).get();
            View screen = activity.getWindow().getDecorView();
            for (ColorPickerBase bar : activity.gridLayout.bars)
                for (int i = 0; i < bar.getChildCount(); i++) {
                    int[] at = new int[2];
                    bar.getChildAt(i).getLocationInWindow(at);
                    assertTrue(at[0] + bar.getChildAt(i).getWidth() <= screen.getWidth());
                    assertTrue(at[1] + bar.getChildAt(i).getHeight() <= screen.getHeight());
                }
        }
    }

    @Test
    public void undoesAndRedoesATapAndRepeatsUndoWhileHeld() throws Exception {
        GridActivity activity = open(2).get();
        // One tap, then undo must empty (3,3) and redo must fill it again.
        tap(activity.gridLayout.getMainView(), 3, 3);
        Screens.tool(activity, ToolMode.UNDO).performClick();
        assertFalse(activity.gridState.getCell(3, 3).isFilled(false));
        Screens.tool(activity, ToolMode.REDO).performClick();
        assertTrue(activity.gridState.getCell(3, 3).isFilled(false));

        tap(activity.gridLayout.getMainView(), 4, 3);
        ToolButton undo = Screens.tool(activity, ToolMode.UNDO);
        // A long click on undo, 200 ms of looper time and then an up must have undone repeatedly,
        // back past both (4,3) and (3,3).
        undo.performLongClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        undo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertFalse(activity.gridState.getCell(4, 3).isFilled(false));
        assertFalse(activity.gridState.getCell(3, 3).isFilled(false));

        // A held undo whose gesture the parent takes over ends in a cancel, and stops there too.
        undo.performLongClick();
        // After the cancel and 100 ms, a new tap at (5,3) must still be filled 200 ms later; it
        // would not be if the repeated undo had kept running.
        undo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        tap(activity.gridLayout.getMainView(), 5, 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(activity.gridState.getCell(5, 3).isFilled(false));
    }

    @Test
    public void closesWhenTheRestoredBoardCantBePrepared() throws Exception {
        // The restored bundle names puzzle 2 with multi_x and multi_y of 5 and is passed to setup
        // as saved state. The activity must finish with RESULT_CANCELED.
        android.os.Bundle saved = new android.os.Bundle();
        saved.putLong("id", 2);
        saved.putInt("multi_x", 5);
        saved.putInt("multi_y", 5);
        GridActivity activity = org.robolectric.Robolectric.buildActivity(GridActivity.class,
                new Intent(home, GridActivity.class).putExtra("id", 2L)).setup(saved).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Screens.waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void aPaletteLaidOutAgainKeepsOneRowOfPaintTools() throws Exception {
        GridActivity activity = open(2).get();
        ToolPalette palette = (ToolPalette) Screens.tool(activity, ToolMode.DRAW).getParent();
        // Running the layout callback twice must not add a second row: toolRows must stay at 1.
        palette.onGlobalLayout();
        palette.onGlobalLayout();
        assertEquals(1, palette.toolRows.size());
    }

    @Test
    public void setsAndRollsBackACheckpointAndAsksBeforeUndoingPastIt() throws Exception {
        GridActivity activity = open(2).get();
        // A count of 1 is stored under a preference before any checkpoint is set. After a tap and
        // the checkpoint tool with the answer used here, checkpoint mode must be on and the
        // checkpoint total must read 0.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt(activity.getString(R.string.x4), 1).apply();
        GridBoardView board = activity.gridLayout.getMainView();
        tap(board, 0, 0);
        Screens.tool(activity, ToolMode.CHECKPOINT).performClick();
        Screens.clickInLatestDialog(activity.getString(R.string.p0));
        assertTrue(activity.gridState.isCheckpointMode());
        assertEquals(0, activity.gridState.getTotalCheckpoints());

        // Undo while in checkpoint mode must bring up a showing dialog containing a given text;
        // the test waits for it and dismisses it.
        Screens.tool(activity, ToolMode.UNDO).performClick();
        Screens.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && Screens.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(R.string.E5)) != null);
        ShadowDialog.getLatestDialog().dismiss();

        // A second tap, the checkpoint tool and the other answer must clear (1,0) but keep (0,0),
        // which was set before the checkpoint, and leave checkpoint mode.
        tap(board, 1, 0);
        Screens.tool(activity, ToolMode.CHECKPOINT).performClick();
        Screens.clickInLatestDialog(activity.getString(R.string.l0));
        assertFalse(activity.gridState.getCell(1, 0).isFilled(false));
        assertTrue(activity.gridState.getCell(0, 0).isFilled(false));
        assertFalse(activity.gridState.isCheckpointMode());
    }

    @Test
    public void aTipFillsACellAndTheLastOneOffersAnAdThatDoesNotLoad() throws Exception {
        GridActivity activity = open(1).get();
        // With one tip stored, the tip tool must fill exactly one cell on the whole board and
        // leave 0 tips. A dialog holding a string formatted with 5 must then appear, and that
        // text's view must be disabled.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt(activity.getString(R.string.y4), 1).apply();
        GridState state = activity.gridState;
        Screens.tool(activity, ToolMode.TIP).performClick();
        int revealed = 0;
        for (int y = 0; y < state.getHeight(); y++)
            for (int x = 0; x < state.getWidth(); x++)
                if (state.getCell(x, y).isFilled(false))
                    revealed++;
        assertEquals(1, revealed);
        assertEquals(0, state.getTotalTips());
        String noAd = activity.getString(R.string.L, 5);
        Screens.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && Screens.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), noAd) != null);
        assertFalse(Screens.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), noAd).isEnabled());
    }

    @Test
    public void aToolsHelpSheetShowsOnFirstUseUntilItIsTurnedOff() throws Exception {
        GridActivity activity = open(2).get();
        // The first use of the drag-mode tool shows a sheet. Clicking a button in it must turn on
        // the setting the test then reads.
        Screens.tool(activity, ToolMode.DRAG_MODE).performClick();
        Screens.clickInLatestDialog(activity.getString(R.string.H));
        assertTrue(activity.gridState.getSetting(R.string.K0));
        activity.gridState.setPointerMode(Enums.ControlMode.BLOCK_SELECTION);

        // The latest dialog is remembered. In a new activity, pressing the same tool must show no
        // new dialog, so the latest is still the same object.
        Dialog shown = ShadowDialog.getLatestDialog();
        activity = open(2).get();
        Screens.tool(activity, ToolMode.DRAG_MODE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() == shown);
    }

    @Test
    public void opensATileOfAMultiTilePuzzleAndPutsItsCellsBackIntoTheWhole() throws Exception {
        // Puzzle 6 opens as a MultiGridView. A touch one square right of and below its origin must
        // open a tile as a GridView; the test waits for the tile to have a width, so tap() gets
        // real positions.
        GridActivity activity = open(6).get();
        assertTrue(activity.gridLayout.getMainView() instanceof MultiGridView);
        MultiGridView multi = (MultiGridView) activity.gridLayout.getMainView();
        multi.handleTouchAt(multi.originX + multi.squareSize, multi.originY + multi.squareSize, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Screens.waitFor(() -> activity.gridLayout.getMainView() instanceof GridView && activity.gridLayout.getMainView().getWidth() > 0);
        tap(activity.gridLayout.getMainView(), 2, 2);

        // After a tap at (2,2), back with the answer used here must return to the MultiGridView
        // with (2,2) filled in the state.
        activity.getOnBackPressedDispatcher().onBackPressed();
        Screens.clickInLatestDialog(activity.getString(R.string.p0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Screens.waitFor(() -> activity.gridLayout.getMainView() instanceof MultiGridView);
        assertTrue(activity.gridState.getCell(2, 2).isFilled(false));
    }

    @Test
    public void savesOnPauseResetsABoardAndReopensAFinishedOne() throws Exception {
        ActivityController<GridActivity> controller = open(2);
        tap(controller.get().gridLayout.getMainView(), 2, 0);
        // Only a pause, with no explicit save, comes before reopening, so the filled (2,0) on the
        // new board shows that pausing stores the state.
        controller.pause();
        GridActivity activity = open(2).get();
        assertTrue(activity.gridState.getCell(2, 0).isFilled(false));

        // The menu item with one answer must clear the cell again.
        shadowOf(activity).clickMenuItem(R.id.A1);
        Screens.clickInLatestDialog(activity.getString(R.string.z));
        assertFalse(activity.gridState.getCell(2, 0).isFilled(false));

        // The state is marked finished and saved, so the next activity on puzzle 2 opens on a
        // FinishGridView. The same menu item with a different answer must bring back a GridView
        // and clear finished.
        activity.gridState.setFinished(true);
        activity.gridState.save(false, null);
        GridActivity finished = open(2).get();
        assertTrue(finished.gridLayout.getMainView() instanceof FinishGridView);
        shadowOf(finished).clickMenuItem(R.id.A1);
        Screens.clickInLatestDialog(finished.getString(R.string.H3));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Screens.waitFor(() -> finished.gridLayout.getMainView() instanceof GridView);
        assertFalse(finished.gridState.isFinished());
    }
}
