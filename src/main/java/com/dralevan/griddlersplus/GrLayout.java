/*
 * Works in two steps. buildViews creates the board, the d-pad and the strip views and registers
 * the tools with the GridState. applyLayout removes all children and places the views again, so it
 * can run more than once without building anything anew. All strips share one thickness of 48 dp,
 * and the board frame takes the remaining space with weight 1. Finished boards and multi boards
 * get no strips. After each placement, a one-time global layout listener passes the layout on to
 * every strip.
 */
package com.dralevan.griddlersplus;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays out the board and its tool strips. The board shares a frame with the floating d-pad, which
 * reads the board as that frame's first child. The strips sit below or above the board in
 * portrait, and right or left of it in landscape, as the tool bar corner setting says.
 */
public class GrLayout extends LinearLayout implements ViewTreeObserver.OnGlobalLayoutListener {
	public GridState dataModel;
	public GridBoardView mainView;
	public FrameLayout boardFrame;
	public NavigationToolbar dpad;
	public final List<ColorPickerBase> bars = new ArrayList<>();

	public GrLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDataModel(GridState dataModel) {
		this.dataModel = dataModel;
	}

	public GridBoardView getMainView() {
		return mainView;
	}

	/**
	 * Creates the board view for the kind of board, the d-pad and the strips, and fills the tool
	 * sets of the palettes, a few tools each, so that each strip's buttons fit across a screen 360 dp
	 * wide: at most six buttons, with their separators.
	 */
	public void buildViews() {
		Context context = getContext();
		// The order of the checks matters: a multi board gets MultiGridView before the root check,
		// and the finished check applies only to root boards.
		if (dataModel.isMulti()) {
			mainView = new MultiGridView(context, null);
		} else if (!dataModel.isRoot()) {
			mainView = new NewGridView(context, null);
		} else if (dataModel.isFinished()) {
			mainView = new FinishGridView(context, null);
		} else {
			mainView = new GridView(context, null);
		}
		mainView.setDataModel(dataModel);
		dpad = new NavigationToolbar(context);
		dpad.setDataModel(dataModel);
		boardFrame = new FrameLayout(context);
		boardFrame.addView(mainView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		boardFrame.addView(dpad, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		// Applies the d-pad's visibility setting at once.
		toggleDpad();

		// Clearing both lets buildViews run again without doubling the strips or the tools.
		bars.clear();
		dataModel.clearActions();
		if (dataModel.isFinished() || dataModel.isMulti()) {
			return;
		}
		if (dataModel.isRoot()) {
			// When the q4 setting is on, ERASER is passed as null and addTools skips it.
			addTools(0, ToolMode.DRAW, dataModel.getSetting(R.string.q4) ? null : ToolMode.ERASER, ToolMode.EMPTY_CELL_MARKER, ToolMode.BUCKET_FILL, ToolMode.COLOR_PICKER);
			addTools(1, ToolMode.UNDO, ToolMode.REDO);
			addTools(1, ToolMode.TIP, ToolMode.CHECKPOINT);
			// Tool set 1 gets three groups, UNDO and REDO, TIP and CHECKPOINT, SCROLLBAR and DPAD,
			// so it has two separators.
			addTools(1, ToolMode.SCROLLBAR, ToolMode.DPAD);
			addTools(2, ToolMode.DRAG_MODE, ToolMode.DRAW_MODE, ToolMode.BLOCK_SELECTION_METHOD, ToolMode.RECT_BLOCK_SELECTION, ToolMode.ENABLE_QUICK_CELL_DRAW);
			for (int toolSet = 0; toolSet < 3; toolSet++) {
				bars.add(new ToolPalette(context, dataModel, toolSet));
			}
			if (dataModel.getSetting(R.string.Z4) && dataModel.hasMoreTypes(-1)) {
				bars.add(new PatternGridView(context, dataModel, -1));
			}
		} else {
			addTools(0, ToolMode.DRAW, ToolMode.ERASER, ToolMode.BUCKET_FILL, ToolMode.COLOR_PICKER);
			addTools(0, ToolMode.UNDO, ToolMode.REDO);
			addTools(1, ToolMode.CROP, ToolMode.IMPORT_IMAGE);
			addTools(1, ToolMode.DRAW_MODE, ToolMode.DRAG_MODE);
			bars.add(new ToolPalette(context, dataModel, 0));
			bars.add(new ToolPalette(context, dataModel, 1));
			bars.add(new ToolBarLayout(context, dataModel, (ShapeOption[]) ShapeOption.getMultiSided().toArray(new ShapeOption[0])));
			// One pattern strip for each colour index, from 0 up to getMaxCount() - 1.
			for (int colorIndex = 0; colorIndex < ShapeOption.getMaxCount(); colorIndex++) {
				bars.add(new PatternGridView(context, dataModel, colorIndex));
			}
		}
	}

	/** A group of tools in a palette's tool set; a separator comes before each group after the first. */
	private void addTools(int toolSet, ToolMode... tools) {
		// Example with tool set 1 of a root board: UNDO and REDO find a count of 0 and record
		// nothing; the TIP group finds 2 and records it; the SCROLLBAR group finds 4 and records
		// it.
		if (dataModel.getActionCount(toolSet) > 0) {
			dataModel.recordActionCount(toolSet);
		}
		for (ToolMode tool : tools) {
			if (tool != null) {
				dataModel.addAction(toolSet, tool);
			}
		}
	}

	/**
	 * Places the board and the strips for the current orientation and tool bar corner, then lets
	 * the strips build their buttons on the next layout pass.
	 */
	public void applyLayout() {
		removeAllViews();
		boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		Enums.Corner corner = (Enums.Corner) dataModel.getPref(R.string.g4);
		// Example: landscape with BOTTOM_LEFT puts the strips first, left of the board. Portrait
		// with a top corner puts them above the board.
		boolean barsFirst = landscape ? corner == Enums.Corner.TOP_LEFT || corner == Enums.Corner.BOTTOM_LEFT : !corner.isAtBottom();
		setOrientation(landscape ? HORIZONTAL : VERTICAL);
		// 48 dp; at density 2.75 that is 132 px.
		int thickness = Math.round(getResources().getDisplayMetrics().density * 48);
		for (ColorPickerBase bar : bars) {
			addView(bar, landscape ? new LayoutParams(thickness, LayoutParams.MATCH_PARENT) : new LayoutParams(LayoutParams.MATCH_PARENT, thickness));
		}
		// A size of 0 along the layout's axis with weight 1 gives the board all the space the
		// strips leave.
		addView(boardFrame, barsFirst ? getChildCount() : 0, landscape ? new LayoutParams(0, LayoutParams.MATCH_PARENT, 1) : new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		// Added on every call; onGlobalLayout removes it after one pass.
		getViewTreeObserver().addOnGlobalLayoutListener(this);
	}

	public void toggleDpad() {
		dpad.setVisibility(dataModel.getSetting(R.string.a5) ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onGlobalLayout() {
		// Removed first, so the strips are called once for each applyLayout.
		getViewTreeObserver().removeOnGlobalLayoutListener(this);
		for (ColorPickerBase bar : bars) {
			bar.onGlobalLayout();
		}
	}
}
