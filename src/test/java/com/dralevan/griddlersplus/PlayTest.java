package com.dralevan.griddlersplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import unnamed.TouchInput;

/** Plays the shipped puzzles on GridActivity, started as the puzzle list starts it. */
@RunWith(RobolectricTestRunner.class)
public class PlayTest {
    private GrFiltersActivity home;

    @Before
    public void startTheApp() throws Exception {
        Screens.restartWorkManager();
        home = Robolectric.buildActivity(GrFiltersActivity.class).setup().visible().get();
        Screens.waitFor(() -> home.adapter != null);
    }

    private ActivityController<GridActivity> open(long id) throws Exception {
        ActivityController<GridActivity> controller = Robolectric.buildActivity(GridActivity.class,
                new Intent(home, GridActivity.class).putExtra("id", id).putExtra("play_mode", true)).setup().visible();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Screens.waitFor(() -> controller.get().gridLayout != null && controller.get().gridLayout.getMainView().getWidth() > 0);
        return controller;
    }

    /** A tap in the middle of a cell, as a finger gives it. */
    private static void tap(GridBoardView board, int x, int y) {
        float px = board.cellToScreenX(x) + board.squareSize / 2, py = board.cellToScreenY(y) + board.squareSize / 2;
        long now = SystemClock.uptimeMillis();
        board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, px, py, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, px, py, 0));
    }

    @Test
    public void solvesAPuzzleByTappingItsCellsAndHandsBackTheFinish() throws Exception {
        ActivityController<GridActivity> controller = open(1);
        GridActivity activity = controller.get();
        GridBoardView board = activity.gridLayout.getMainView();
        assertTrue(board instanceof GridView);
        GridState state = activity.gridState;
        for (int y = 0; y < state.getHeight(); y++)
            for (int x = 0; x < state.getWidth(); x++)
                if (state.getCell(x, y).isCrossed(false)) {
                    assertFalse(state.isSolved());
                    tap(board, x, y);
                }
        assertTrue(state.isFinished());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Screens.waitFor(() -> activity.gridLayout.getMainView() instanceof FinishGridView);
        assertTrue(activity.gridState.isFinished());

        activity.getOnBackPressedDispatcher().onBackPressed();
        Screens.waitFor(activity::isFinishing);
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(1L, result.getLongExtra("id", -1));
        assertTrue(result.getBooleanExtra("puzzle_finished", false));
        assertTrue(home.getGrApplication().getDatabase(false).getPuzzle(1).isFinished());
    }

    private static ToolButton tool(GridActivity activity, ToolMode mode) throws Exception {
        ToolPalette palette = (ToolPalette) activity.gridLayout.bars.get(0);
        Screens.waitFor(() -> palette.findToolView(mode) != null);
        return palette.findToolView(mode);
    }

    @Test
    public void savesFromTheMenuAndAsksBeforeLeavingUnsavedChanges() throws Exception {
        GridActivity activity = open(2).get();
        GridBoardView board = activity.gridLayout.getMainView();
        tap(board, 0, 0);
        assertTrue(activity.gridState.isDirty());
        shadowOf(activity).clickMenuItem(R.id.T1);
        assertFalse(activity.gridState.isDirty());

        tap(board, 1, 0);
        activity.getOnBackPressedDispatcher().onBackPressed();
        Screens.clickInLatestDialog(activity.getString(R.string.p0));
        Screens.waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        GridState reopened = open(2).get().gridState;
        assertTrue(reopened.getCell(0, 0).isFilled(false));
        assertTrue(reopened.getCell(1, 0).isFilled(false));
    }

    @Test
    public void undoesAndRedoesATap() throws Exception {
        GridActivity activity = open(2).get();
        tap(activity.gridLayout.getMainView(), 3, 3);
        tool(activity, ToolMode.UNDO).performClick();
        assertFalse(activity.gridState.getCell(3, 3).isFilled(false));
        tool(activity, ToolMode.REDO).performClick();
        assertTrue(activity.gridState.getCell(3, 3).isFilled(false));
    }
}
