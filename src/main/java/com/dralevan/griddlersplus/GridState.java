package com.dralevan.griddlersplus;

import android.preference.PreferenceManager;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.util.SparseArray;
import android.widget.ProgressBar;

import com.dralevan.griddlersplus.db.GrGriddlersTableData;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import unnamed.ActionEvent;
import unnamed.DataListener;
import unnamed.Defaults;
import unnamed.PuzzleDatabase;
import unnamed.BillingProvider;
import unnamed.TintPalette;
import unnamed.TouchInput;
import unnamed.Toaster;

/**
 * A board is either loaded from a database row by puzzle id, or built as a tile of a parent board
 * with puzzleId left at -1; many methods branch on the sign of puzzleId.
 */
public class GridState {
	public static final String TAG = "s";
	
	public final GrApplication app;
	/**
	 * Root boards track progress and completion; the tile constructor also sets it, so tiles keep
	 * their own row and column flags and save through saveUser.
	 */
	public final boolean isRoot;
	public final PuzzleDatabase settings;
	
	/**
	 * After loadDimensions or the tile constructor, each entry is the same list object stored in
	 * hints under its COLOR key, so palette edits also change the map that saveProgress
	 * serializes.
	 */
	public final ArrayList [] colorPalettes = new ArrayList [ShapeOption.getMaxCount()];
	/**
	 * Copies of the palettes taken by saveProgress before the hints are rebuilt, put back into
	 * colorPalettes once the rebuilt hints have been serialized.
	 */
	public final ArrayList [] savedPalettes = new ArrayList [ShapeOption.getMaxCount()];
	/**
	 * Per id, the distinct ToolMode values passed to addAction, in first-added order.
	 */
	public final SparseArray < ArrayList < ToolMode > > actionLog = new SparseArray < ArrayList < ToolMode > >();
	/**
	 * Per id, sizes of the matching actionLog list recorded by recordActionCount and looked up by
	 * hasActionCount.
	 */
	public final SparseArray < ArrayList < Integer > > actionCounts = new SparseArray < ArrayList < Integer > >();
	
	/**
	 * Non-negative only for boards backed by a table row; tiles keep -1, and getters such as
	 * getFinished and getSolveTime then return 0.
	 */
	public long puzzleId = -1L;
	public HashMap hints; // serialized puzzle data: hints, hint counts and color palettes by key
	public HashMap solution; // map from cell key to the solution's shape and colors
	public HashMap userSolution; // map from cell key to the user's shape and colors
	/**
	 * A copy-on-write set, so notifyListeners can iterate while a callback adds or removes
	 * listeners, and a listener added twice is held once.
	 */
	public final transient Set < DataListener > listeners = new CopyOnWriteArraySet < DataListener >();
	/**
	 * Read from setting R.string.P4 on each load; getName uses it for the name's language and to
	 * mask names in HIDE mode.
	 */
	public Language hintMode;
	public ToolMode mode = ToolMode.DRAW;
	public Enums.DrawMethod blockMode = Enums.DrawMethod.BLOCK;
	/**
	 * For slot i, the index into colorPalettes[i] of the selected color.
	 */
	public final int [] selectedIndices = new int [ShapeOption.getMaxCount()];
	/**
	 * Shape types from ShapeOption.getMultiSided(), set by load; typeIndex points into this list.
	 */
	public List cellTypes;
	public int height, width;
	public int tileWidth, tileHeight;
	public int tilesAcross, tilesDown;
	public float aspect;
	public boolean hasTriangles;
	public int rowHintCount, columnHintCount;
	public final Map < String, Object > extras = new LinkedHashMap < String, Object >();
	/**
	 * Set by cell changes, resets and setFinished; save returns at once while it is false, unless
	 * the board is exiting and has a dirty parent.
	 */
	public boolean dirty;
	
	public ToolMode pendingAction;
	/**
	 * Cleared by undo and redo around their setCell call so that replaying a history entry does
	 * not add a new one.
	 */
	public boolean recordHistory = true;
	public int selectedX = -1, selectedY = -1;
	public ArrayList distinctShapes;
	/**
	 * Index into distinctShapes of the selected shape; collectShapes sets it to -1 so that
	 * nextHint moves it to 0.
	 */
	public int solutionIndex;
	public int typeIndex;
	/**
	 * Share of cells holding a filled palette, from 0 to 100, set by captureSolution.
	 */
	public int percentComplete;
	public final ArrayList lineHints = new ArrayList();
	/**
	 * Reused TintPalette that getCurrentSolution fills and deleteSelectedColor passes as the
	 * replacement palette.
	 */
	public final TintPalette scratchSolution = new TintPalette();
	/**
	 * Reused output array of getSelectedColors.
	 */
	public final int [] selectedColors = new int [ShapeOption.getMaxCount()];
	/**
	 * Set once saveUser has finished a save.
	 */
	public boolean saved;
	/**
	 * Start of the current timing span; getSolveTime and saveUser add the time since it to the
	 * stored solve time.
	 */
	public long lastTimeMillis;
	public GrGriddlersTableData table;
	/**
	 * History, checkpoint and tip data of this board; for a loaded board it is the (0, 0) entry of
	 * miscByTile, for a tile a clone of the parent's entry for that tile.
	 */
	public GrMiscData miscData;
	/**
	 * Per-tile misc data keyed by MULTI_MISC_DATA keys; settings.setMiscData always receives this
	 * whole map.
	 */
	public HashMap miscByTile;
	public SharedPreferences prefs;
	
	/**
	 * Indexed [x][y], so cells.length is the width and cells[0].length the height.
	 */
	public TouchInput [] [] cells;
	public TouchInput selectedCell;
	/**
	 * Per-row and per-column completion, allocated by load for root boards that are not
	 * multi-part.
	 */
	public boolean [] rowsDone, colsDone;
	/**
	 * Per-tile solved flags of a root multi-part board, sized [tilesAcross][tilesDown].
	 */
	public boolean [] [] blockDone;	
	
	/**
	 * Animates an alpha value from 0 to 255 over half a second; getFadeAlpha reads it.
	 */
	public final ValueAnimator fadeAnimator = ValueAnimator.ofInt(0, 255).setDuration(500L);
	/**
	 * Set while the showDialog sheet is open; its buttons and resetPuzzle set it back to false.
	 */
	public boolean animating = false;
	/**
	 * Animates the highlight alpha of selectedCell from 0 to 255 over one second.
	 */
	public final ValueAnimator highlightAnimator = ValueAnimator.ofInt(0, 255).setDuration(1000L);
	
	/**
	 * subBoardCache holds the last tile built by getSubBoard; parent is the board a tile was cut
	 * from and stays null for loaded boards.
	 */
	public GridState subBoardCache, parent;
	/**
	 * Position of this tile in its parent's tile grid.
	 */
	public int tileX, tileY;
	
	public GridState(GridState parent, int tileX, int tileY) { // called for each subtile
		this.parent = parent;
		this.app = parent.app;
		this.tileX = tileX;
		this.tileY = tileY;
		
		settings = app.getDatabase(false);
		// Sizes come from the parent's tile sizes, so the last tile in a row or column may be
		// smaller than tileWidth or tileHeight.
		height = parent.getTileRowHeight(tileY);
		width = parent.getTileColumnWidth(tileX);
		
		// The parent's cells are copied into new TouchInput objects with tile-local coordinates,
		// so edits stay on the tile until saveUser writes them back.
		cells = parent.createSubGrid(tileX, tileY);
		rowHintCount = parent.loadRowHintCount(tileX, tileY);
		columnHintCount = parent.loadColumnHintCount(tileX, tileY);
		// A clone of the parent's misc data for this tile, or fresh data when none is stored.
		miscData = parent.loadMiscData(tileX, tileY);
		// Tiles count as root; with no table isMulti() is false, so load gives them their own row
		// and column flags and shape list, and save routes them through saveUser.
		isRoot = true;
		
		// The parent's per-tile hints are re-keyed under plain ROW_HINT and COLUMN_HINT keys with
		// tile-local indexes, so getHints works on the tile as on a single board.
		HashMap rowHint = parent.buildRowHints(tileX, tileY);			
		HashMap columnHint = parent.buildColumnHints(tileX, tileY);
		
		hints = new HashMap();
		hints.putAll(rowHint);
		hints.putAll(columnHint);
		
		// Each palette is a new list stored in hints under its COLOR key and used as
		// colorPalettes[i], then filled with every distinct color that the tile's hint entries use
		// in that slot.
		for (int paletteIndex = 0; paletteIndex < colorPalettes.length; paletteIndex++) {			 
			String key = Enums.DataKey.COLOR.key(paletteIndex);
			hints.put(key, new ArrayList());
			colorPalettes[paletteIndex] = (ArrayList)hints.get(key);
			
			for (Object arr: rowHint.values())
				for (Object hi: (ArrayList) arr)
					if (!colorPalettes[paletteIndex].contains(((GrHintEntry)hi).getColor(paletteIndex)))
						colorPalettes[paletteIndex].add(((GrHintEntry)hi).getColor(paletteIndex));
			
			for (Object arr: columnHint.values())
				for (Object hi: (ArrayList) arr)
					if (!colorPalettes[paletteIndex].contains(((GrHintEntry)hi).getColor(paletteIndex)))
						colorPalettes[paletteIndex].add(((GrHintEntry)hi).getColor(paletteIndex));

			// initColors then moves black and white to the front and adds the main area color if
			// missing.
			initColors(paletteIndex);
		}
		
		// puzzleId is -1 here, so load skips the database and only selects colors, sets cell types
		// and computes completion.
		load(null);
	}
	
	public GridState(GrApplication app, long puzzleId, boolean isRoot, ProgressBar progress) {
		this.app = app;
		settings = app.getDatabase(false);
		this.puzzleId = puzzleId;
		this.isRoot = isRoot;
		// load reads the row for puzzleId; progress may be null, and a tag set on it cancels
		// loading between steps.
		load(progress);
	}
	
	public static void drawCells(Bitmap bitmap, TouchInput [] [] cells, float left, float top, float cellSize) {
		new Paint(Paint.ANTI_ALIAS_FLAG).setStyle(Paint.Style.FILL);
		Canvas canvas = new Canvas(bitmap);
		
		// Cells are visited row by row across the columns; cells that are not filled are skipped
		// and leave the bitmap untouched there. cells[0].length is taken as the row count, so at
		// least one column is required.
		for (int y = 0; y < cells[0].length; y++)
			for (TouchInput [] column: cells) {
				TouchInput cell = column[y];
				
				if (cell.isFilled(false)) {
					// A cell at (x, y) covers cellSize pixels from left + x * cellSize and top + y
					// * cellSize.
					float cellLeft = cell.getX() * cellSize + left;
					float cellTop = top + cell.getY() * cellSize;
					cell.draw(canvas, cellLeft, cellLeft + cellSize, cellTop, cellTop + cellSize);
				}
			}
	}
	
	public static void writeTablePng(GrGriddlersTableData data, OutputStream stream, boolean useUserSolution) {
		int width = data.getWidth();
		int height = data.getHeight();
		TouchInput [] [] cells = new TouchInput [width] [height];
		// Uses the user's progress or the stored solution, or an empty map when nothing is stored.
		HashMap cellSolution = (HashMap) GriddlerUtils.deserializeOrDefault(useUserSolution ? data.getUserSolution() : data.getSolution(), new HashMap());
		
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++) {
				String key = Enums.DataKey.SOLUTION.key(x, y);
				// Cells with no saved entry get the empty shape, with a null cross palette;
				// entries are removed from the local map as they are read.
				cells[x][y] = new TouchInput(x, y, cellSolution.containsKey(key) ? new TintPalette((int []) cellSolution.remove(key))
																				 : new TintPalette(Defaults.emptyShape), null);
			}
		
		writePng(stream, cells);
	}
	
	public static void writePng(OutputStream stream, TouchInput [] [] cells) {
		int columns = cells.length;
		// ratio is rows divided by columns; the bitmap starts 256 wide and 256 * ratio high.
		float ratio = cells[0].length / (float) columns;
		float bitmapWidth = 256.0F;
		float scaledWidth = 256.0F / ratio;
		float bitmapHeight = ratio * 256.0F;
		
		// When rows outnumber columns the height is capped at 256 and the width shrinks to 256 /
		// ratio: 10 columns and 20 rows give ratio 2 and a 128 by 256 bitmap, while 20 columns and
		// 10 rows give 256 by 128.
		if (256.0F > scaledWidth) {
			bitmapHeight = 256.0F;
			bitmapWidth = scaledWidth;
		}
		
		// Cells are square, so the cell size follows from the width alone; both examples above
		// give 12.8 pixel cells.
		float cellSize = bitmapWidth / columns;
		Bitmap bitmap = Bitmap.createBitmap((int) bitmapWidth, (int) bitmapHeight, Bitmap.Config.ARGB_8888);
		drawCells(bitmap, cells, 0.0F, 0.0F, cellSize);
		
		// Compression errors are logged and not rethrown; the stream is left open for the caller.
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			bitmap.recycle();
		} catch (Exception ex) {
			Log.e(TAG, "Error", ex);
		}
	}
	
	public void startFadeAnimation() {
		// A running fade restarts from 0.
		if (fadeAnimator.isStarted())
			fadeAnimator.cancel();
		
		// Listeners are replaced rather than added, so repeated calls keep one listener; each
		// frame notifies SOLUTION so views redraw with getFadeAlpha.
		fadeAnimator.removeAllUpdateListeners();
		fadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() { public void onAnimationUpdate(ValueAnimator animation) {
			notifyListeners(ActionEvent.SOLUTION);
		}});
		fadeAnimator.start();
	}
	
	public int getFadeAlpha() {
		// Full opacity when no fade is running.
		if (fadeAnimator.isStarted())
			return (Integer) fadeAnimator.getAnimatedValue();
		
		return 255;
	}
	
	public void useTip() {
		// The board's own tip allowance is spent first and persisted with the whole miscByTile
		// map; otherwise one tip is taken from the shared preference counter under R.string.y4,
		// never below zero. With neither available nothing changes.
		if (miscData.getRemainingTipCount() > 0) {
			miscData.incrUsedTipCount();
			settings.setMiscData(puzzleId, miscByTile);
		} else {
			int tipCount = prefs.getInt(app.getString(R.string.y4), 0);
			if (tipCount > 0)
				prefs.edit().putInt(app.getString(R.string.y4), tipCount - 1).apply();
		}
	}
	
	public void setSelectedCell(TouchInput selectedCell) {
		this.selectedCell = selectedCell;
		startHighlight();
	}
	
	public TouchInput getSelectedCell() { return selectedCell; }
	
	public final void startHighlight() {
		// Nothing to highlight without a selected cell.
		if (selectedCell == null)
			return;
		
		if (highlightAnimator.isStarted())
			highlightAnimator.cancel();
		
		highlightAnimator.removeAllUpdateListeners();
		// Once the value passes 250, near the end of the one second run, the selection is cleared;
		// each frame notifies SOLUTION so the highlight is redrawn.
		highlightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() { public void onAnimationUpdate(ValueAnimator animation) {
			if ((Integer) animation.getAnimatedValue() > 250)
				selectedCell = null;
			
			notifyListeners(ActionEvent.SOLUTION);
		}});
		highlightAnimator.start();
	}
	
	public int getHighlightAlpha() {
		// Full opacity when no highlight is running.
		if (highlightAnimator.isStarted())
			return (Integer) highlightAnimator.getAnimatedValue();
		
		return 255;
	}
	
	public void showDialog(final Activity activity) {
		// animating stays set while the sheet is shown; the reset, reward and purchase buttons set
		// it back.
		animating = true;
		// The reward button is enabled only when a rewarded ad is ready, and its text resource
		// depends on the same check; both texts take 5 as their format argument.
		BottomSheetBuilder dialog = new BottomSheetBuilder(activity)
			.setTitle(R.string.y0)
			.addMessage(R.string.W8)
			.addButton(R.string.h0, v ->{ resetPuzzle(true); animating = false; })
			.addButton(R.string.C)
			.addButton(-1)
			.addTextButton(activity.getString(app.getAdController().isRewardedReady() ? R.string.K : R.string.L, 5),
							app.getAdController().isRewardedReady(), 0, 0, R.drawable.ic_rewarded_ad, 0, v -> {
				// Once the ad grants its reward, the board's maximum tip count grows by 5 and the
				// bar is refreshed; any exception in this callback is swallowed.
				app.getAdController().showRewardedAd(activity, () -> { 
					try {
						miscData.incrMaxTipCount(5);
						notifyListeners(ActionEvent.BAR_DATA);
						app.unlockPlayCountAchievement(activity, miscData.getMaxTipCount());
					} catch (Exception e) {}
				});
				// animating is cleared as soon as the ad is requested, not when it finishes.
				animating = false;
			})
			.addIconButton(R.string.V, true, 0, 0, R.drawable.ic_purchase, 0, v -> {
				BillingProvider billing = app.getBilling();
				GriddlerUtils.showPurchaseDialog(activity, billing, app.getBilling().getTipProducts(),
					purchases -> { 
						// Purchased tips go to the shared counter: each product id ends in a
						// number after its last underscore, and quantity times that number is
						// added, so an id ending in _10 bought twice adds 20.
						int tipCount = prefs.getInt(app.getString(R.string.y4), 0);
						for (Object entry: purchases.keySet())
							tipCount  += (Integer)purchases.get(entry) * Integer.parseInt(((String)entry).substring(
												((String)entry).lastIndexOf("_") + 1));
						
						prefs.edit().putInt(app.getString(R.string.y4), tipCount).apply();						
						notifyListeners(ActionEvent.BAR_DATA);
						animating = false;
					});
			});
		
		// On an ad error its text is shown in an expandable line; when no rewarded ad is ready
		// there is also a button that reruns consent gathering and initialisation.
		if (app.getAdController().getRewardError() != null) {
			if (!app.getAdController().isRewardedReady())
				dialog
					.addButton(-1)
					.addButton(R.string.D3, v -> { app.getAdController().gatherConsentAndInit(activity); })
					.addFormattedMessage(R.string.h5, false, new Object[]{activity.getString(R.string.D3)});
			
			dialog
				.addExpandableMessage("Ad Error: " + app.getAdController().getRewardError(), true);
		}
		
		dialog.show();
	}
	
	public void useCheckpoint() {
		// One checkpoint is spent before checkpoint mode is switched on, and the misc data is
		// persisted.
		consumeCheckpoint();
		miscData.enableCheckpoint();
		settings.setMiscData(puzzleId, miscByTile);
	}
	
	public void consumeCheckpoint() {
		// The board allowance is spent first, then the shared R.string.x4 counter in preferences,
		// which never drops below zero.
		if (miscData.getRemainingCheckpointCount() > 0) {
			miscData.decrRemainingCheckpointCount();
			settings.setMiscData(puzzleId, miscByTile);
			return;
		}
		
		int checkpointCount = prefs.getInt(app.getString(R.string.x4), 0);
		if (checkpointCount > 0)
			prefs.edit().putInt(app.getString(R.string.x4), checkpointCount - 1).apply();
	}
	
	public long getPuzzleId() { return puzzleId; }
	public boolean isRoot() { return isRoot;  }
	public boolean isMulti() { return table != null && table.isMulti(); }
	/**
	 * Empty without a table. In HIDE mode the name of an unfinished puzzle whose source is
	 * APPLICATION is masked with asterisks; otherwise the default name in hintMode's language is
	 * returned.
	 */
	public String getName() { return table == null ? "" : (hintMode == Language.HIDE 
											 	  && !table.isFinished() 
											 	  && table.getSource() == Enums.SourceEnum.APPLICATION ? "*****" : table.getDefaultName(hintMode.getLanguageCode())); }	
	public String getTitle() {
		// A tile shows its parent's id and tile coordinates, so tile (1, 2) of puzzle 42 is titled
		// 'Name' (42 - 1x2).
		if (puzzleId < 0L && parent != null)
			return String.format(Locale.ENGLISH, "'%s' (%d - %dx%d)", getName(), parent.puzzleId, tileX, tileY);
		
		return String.format(Locale.ENGLISH, "'%s' (%d)", getName(), puzzleId);
	}
	/**
	 * Tiles have no table and report 0.
	 */
	public int getFinished() { return puzzleId >= 0 ? table.getFinished() : 0; }
	public int getHeight() { return height; }
	public int getWidth() { return width; }
	public int getColumnHintCountValue() { return columnHintCount; }
	public int getRowHintCount() { return rowHintCount; }
	public Map getExtras() { return extras; }
	public Object getExtra(String key) { return extras.get(key); }
	public void putExtra(String key, Object value) { extras.put(key, value); }
	public float getAspect() { return aspect; }
	public TouchInput [] [] getCells() { return cells; }
	
	public void setBlockDone(int tileX, int tileY, boolean value) { blockDone[tileX][tileY] = value; }
	public void setSelectedX(int x) { this.selectedX = x; }
	public void setSelectedY(int y) { this.selectedY = y; }
	public int getSelectedX() { return selectedX; }
	public int getSelectedY() { return selectedY; }
	public void setHintStyle(Enums.ConflictPolicy hintStyle) { settings.putSetting(R.string.h4, hintStyle); }
	/**
	 * On a root multi-part board only SCROLL matches. Elsewhere the mode matches the stored
	 * R.string.k4 setting, and BLOCK_SELECTION also matches when that setting is DISABLED.
	 */
	public boolean isPointerMode(Enums.ControlMode pMode) { return isMulti() && isRoot ? pMode == Enums.ControlMode.SCROLL 
			  : pMode == (settings.getEnum(R.string.k4))
			 || pMode == Enums.ControlMode.BLOCK_SELECTION && settings.getEnum(R.string.k4) == Enums.ControlMode.DISABLED; }
	public boolean isHintStyle(Enums.ConflictPolicy hintStyle) { return hintStyle == settings.getEnum(R.string.h4); }
	public void setPendingAction(ToolMode pendingAction) {			
		this.pendingAction = pendingAction;
		
		// UNDO and REDO run at once and remain as the pending action afterwards.
		if (isPendingAction(ToolMode.UNDO))
			undo();
		else if (isPendingAction(ToolMode.REDO))
			redo();
	}
	
	public void setRecordHistory(boolean value) { recordHistory = value; }
	public void setDirty(boolean value) { dirty = value; }
	public boolean isRowDone(int rowNumber) { return rowsDone[rowNumber]; }
	public boolean isColumnDone(int columnNumber) { return colsDone[columnNumber]; }
	public boolean isBlockDone(int tileX, int tileY) { return blockDone[tileX][tileY]; }
	public boolean isSaved() { return saved; }
	public int getTilesAcross() { return tilesAcross; }
	public int getTilesDown() { return tilesDown; }	
	/**
	 * The last tile takes whatever width remains: with width 25 and tileWidth 10, tiles 0 and 1
	 * are 10 wide and tile 2 is 5.
	 */
	public int getTileColumnWidth(int width2_) { return (width2_ + 1) * tileWidth > width ? width - width2_ * tileWidth
												  						  				    							 : tileWidth; } 
	public int getTileWidth() { return tileWidth; }
	public int getTileHeight() { return tileHeight; }
	/**
	 * Same rule for rows: with height 15 and tileHeight 10, tile 0 is 10 rows high and tile 1 is
	 * 5.
	 */
	public int getTileRowHeight(int height2_) { return (height2_ + 1) * tileHeight > height ? height - height2_ * tileHeight
	                                                                                        				                                     : tileHeight; }	
	/**
	 * Sum of the board's remaining checkpoints and the shared R.string.x4 count.
	 */
	public int getTotalCheckpoints() { return miscData.getRemainingCheckpointCount() + prefs.getInt(app.getString(R.string.x4), 0); }
	public String getCheckpointText() { 
		int checkpoints = prefs.getInt(app.getString(R.string.x4), 0);
		// Shows the board count, followed by a plus sign and the shared count when that is
		// positive: 2 and 3 give 2+3, while 2 and 0 give 2.
		return miscData.getRemainingCheckpointCount() + (checkpoints > 0 ? "+" + checkpoints : ""); 
	}
	
	public int getTotalTips() { return miscData.getRemainingTipCount() + prefs.getInt(app.getString(R.string.y4), 0); }
	public String getTipText() { 
		int tipCount = prefs.getInt(app.getString(R.string.y4), 0);
		// Same format for tips, with the shared count under R.string.y4.
		return miscData.getRemainingTipCount() + (tipCount > 0 ? "+" + tipCount : ""); 
	}
	
	public boolean isAnimating() { return animating; }
	public boolean isInsideCheckpoint(int row, int column) { return isCheckpointMode() && miscData.isInsideCheckpoint(row, column); }
	/**
	 * Checkpoints apply only to root boards that are not multi-part.
	 */
	public boolean isCheckpointMode() {	return isRoot && !isMulti() && miscData.isCheckpointEnabled(); }
	public boolean canUndoCheckpoint() { return isCheckpointMode() && miscData.isUndoPossible() && miscData.isAtCheckpoint(); }
	public boolean isOverridingCheckpoint() { return isCheckpointMode() && miscData.isOverridingCheckpoint(); }
	
	public Enums.SourceEnum getSource() { return table == null ? null : table.getSource(); }
	public int [] getSelectedColors() { 
		// Fills the shared selectedColors array on each call, so a caller that keeps it sees later
		// selections.
		for (int paletteIndex = 0; paletteIndex < ShapeOption.getMaxCount(); paletteIndex++)
			selectedColors[paletteIndex] = getColor(paletteIndex, selectedIndices[paletteIndex]);
		
		return selectedColors;
	}
	
	public int getSelectedColor(int paletteIndex) { return  getColor(paletteIndex, selectedIndices[paletteIndex]); }
	public void setSelectedIndex(boolean notify, int paletteIndex, int value) { 
		// The upper bound is countColors(), the number of distinct colors across all palettes, not
		// this palette's size; negative values and values at or above it become 0, and getColor
		// still maps any index past this palette to 0.
		selectedIndices[paletteIndex] = value >= countColors() ? 0 : value < 0 ? 0  
																			  : value; 
		if (notify)
			notifyListeners(ActionEvent.BAR_DATA);
	}

	public int getColor(int paletteIndex, int index) { 
		// A palette not yet created reads as black.
		if (colorPalettes[paletteIndex] == null) return Color.BLACK;
		// Indexes outside the palette fall back to the first entry, which is black once initColors
		// has run.
		if (index >= colorPalettes[paletteIndex].size() || index < 0) index = 0;
		return ((Integer) colorPalettes[paletteIndex].get(index)); 
	}
	
	public void setBlockMode(Enums.DrawMethod value) { this.blockMode = value; }
	/**
	 * A type not in cellTypes selects index 0.
	 */
	public void setTypeIndex(ShapeOption type) { typeIndex = Math.max(cellTypes.indexOf(type), 0); }
	public void setMode(ToolMode mode) { this.mode = mode; }
	public void setPointerMode(Enums.ControlMode dragMode) { settings.putSetting(R.string.k4, dragMode); }
	public void setPref(int id, Object value) { settings.putSetting(id, value); }
	public void addListener(DataListener listener) { listeners.add(listener); }
	public void clearListeners() { listeners.clear(); }
	public ShapeOption getSelectedType() { return (ShapeOption) cellTypes.get(typeIndex); }
	public ArrayList getDistinctShapes() { return distinctShapes; }
	/**
	 * Fills and returns the shared scratchSolution with the selected type and each slot's selected
	 * color.
	 */
	public TintPalette getCurrentSolution() { return scratchSolution.set((ShapeOption) cellTypes.get(typeIndex), 
																  getSelectedColors()); }
	public ToolMode getMode() { return mode; }
	public boolean isMode(ToolMode value) { return mode == value; }
	
	public boolean isSolved() {
		// A finished table counts as solved for any board.
		if (table != null && table.isFinished())
			return true;
		
		// Otherwise only root boards can be solved.
		if (!isRoot)
			return false;
		
		// Multi-part boards need every tile flag set, others every row and column flag; empty flag
		// arrays count as solved.
		if (isMulti()) {
			for (int blockWidth = 0; blockWidth < blockDone.length; blockWidth++)
				for (int blockHeight = 0; blockHeight < blockDone[blockWidth].length; blockHeight++)
					if (!isBlockDone(blockWidth, blockHeight))
						return false;
		} else {
			for (boolean completed: rowsDone)
				if (!completed)
					return false;
			
			for (boolean completed: colsDone)
				if (!completed)
					return false;
		}
		
		return true;
	}
	
	public int getSelectedIndex(int paletteIndex) { return selectedIndices[paletteIndex]; }
	/**
	 * UNKNOWN when the id has no log or the index is outside it.
	 */
	public ToolMode getAction(int row, int index) { return actionLog.get(row) == null 
														|| index >= actionLog.get(row).size()
														|| index < 0 ? ToolMode.UNKNOWN 
																				           : ((ArrayList<ToolMode>) actionLog.get(row)).get(index); }
	
	public boolean isDirty() { return dirty; }
	public boolean getSetting(int id) { return settings.getBoolean(id); }
	public Enum getPref(int id) { return settings.getEnum(id); }
	public int getSettingInt(int id) { return settings.getInt(id); }
	public int getDatabaseValue() { return settings.getValue(); }
	public ArrayList getAllColors() {
		// Union of all palettes in first-seen order, each color once.
		ArrayList colors = new ArrayList();
		
		for (ArrayList palette: colorPalettes)
			for (Object color: palette)
				if (!colors.contains(color))
					colors.add(color);	
		
		return colors;
	}
	public int getActionCount(int row) { 
		return actionLog.get(row) != null ? ((ArrayList<ToolMode>) actionLog.get(row)).size() : 0; 			
	}
	
	public void updateHintCompletion(boolean row, int column) {
		// With the R.string.z4 setting at EASY or later in enum order, runs are checked against
		// the cells' cross palettes; earlier values compare the run list built from the cells with
		// the stored hint list.
		if (settings.getEnum(R.string.z4).ordinal() >= Enums.Difficulty.EASY.ordinal())
			updateCompletedLine(row, column);
		else
			updateCompletedLineSimple(row, column);
	}
	
	/**
	 * Distinct colors over all slots: palettes [black, white, main] and [black, red] give 4.
	 */
	public final int countColors() {
		HashSet<Integer> colors = new HashSet();
		for (ArrayList<Integer> palette2_: colorPalettes)
			colors.addAll(palette2_);
		
		return colors.size();
	}
	
	/**
	 * Null when the line has no stored hints, which is how buildHints leaves lines without filled
	 * cells.
	 */
	public ArrayList < GrHintEntry > getHints(boolean row, int index) { return ((ArrayList<GrHintEntry>)hints.get((row ? Enums.DataKey.ROW_HINT :
																												   	  			   Enums.DataKey.COLUMN_HINT).key(index))); }
	/**
	 * Null for a missing line or an index outside its hints.
	 */
	public GrHintEntry getHint(boolean row, int line, int index) { 
		return getHints(row, line) == null || getHints(row, line).size() <= index || index < 0 ? null 	
				   : ((ArrayList<GrHintEntry>) getHints(row, line)).get(index); }
	
	public void setCheckpoint(boolean local, int checkpoints) {
		// local adds to the shared preference counter; otherwise the board allowance grows and
		// miscByTile is persisted.
		if (local) {
			int storedCheckpoints = prefs.getInt(app.getString(R.string.x4), 0);
			prefs.edit().putInt(app.getString(R.string.x4), storedCheckpoints + checkpoints).apply();
		} else {
			miscData.incrRemainingCheckpointCount(checkpoints);
			settings.setMiscData(puzzleId, miscByTile);
		}
	}
	
	public void notifyListeners(ActionEvent actionEvent) { 
		// Listeners run synchronously on the calling thread, in the order they were added.
		for (DataListener listener: listeners)
			listener.onDataChanged(actionEvent);
	}

	public void addAction(int actionId, ToolMode actionNum) {
		// The list for an id is created on first use, and a value already in it is not added
		// again.
		if (actionLog.get(actionId) == null)
			actionLog.put(actionId, new ArrayList<ToolMode>());
		
		if (!((ArrayList<ToolMode>) actionLog.get(actionId)).contains(actionNum))
			((ArrayList<ToolMode>) actionLog.get(actionId)).add(actionNum);
	}
	
	public void recordActionCount(int actionId) {
		// The size is read from actionLog, so addAction must have run for this id first.
		if (actionCounts.get(actionId) == null)
			actionCounts.put(actionId, new ArrayList());
		
		((ArrayList<Integer>) actionCounts.get(actionId)).add(((ArrayList<ToolMode>) actionLog.get(actionId)).size());
	}
	
	public void clearActions() { 
		actionLog.clear();
		actionCounts.clear();
	}
	
	public boolean hasActionCount(int actionId, int actionCount) {
		// Asking about an unknown id creates an empty count list for it as a side effect.
		if (actionCounts.get(actionId) == null)
			actionCounts.put(actionId, new ArrayList());
		
		return ((ArrayList<Integer>) actionCounts.get(actionId)).contains(actionCount);
	}
	
	public boolean isBlockMode(Enums.DrawMethod mode) { return blockMode == mode; }
	public boolean isPendingAction(ToolMode action) { return pendingAction == action; }
	public void refreshAllHints() {
		// Recomputes every row flag, then every column flag, together with the hint completion
		// marks.
		for (int columnIndex = 0; columnIndex < rowsDone.length; columnIndex++)
			updateHintCompletion(true, columnIndex);
		
		for (int rowIndex = 0; rowIndex < colsDone.length; rowIndex++)
			updateHintCompletion(false, rowIndex);
	}
	public GrMiscData loadMiscData(int width, int height) { 
		// A stored tile entry is cloned so the tile edits its own copy until putMiscData stores it
		// back on save; a missing entry or a failed clone yields new data.
		if (miscByTile.get(Enums.DataKey.MULTI_MISC_DATA.key(width, height)) != null) {
			try {
				return ((GrMiscData)miscByTile.get(Enums.DataKey.MULTI_MISC_DATA.key(width, height))).clone();
			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage(), ex);
			}
		}
		
		return new GrMiscData();
	}
	
	public void toggleSetting(int id) { settings.putSetting(id, !settings.getBoolean(id)); }
	
	public long getSolveTime() { 
		// Stored solve time plus the span since lastTimeMillis; tiles report 0.
		return puzzleId >= 0 ? table.getSolveTime() + (System.currentTimeMillis() - lastTimeMillis) : 0;
	}
	
	/**
	 * Out-of-range coordinates leave cell null, so the call returns false and changes nothing.
	 */
	public boolean setCell(int x, int y, TintPalette newShapeAndColors) { 
		TouchInput cell = null;

		try {
			cell = cells[x][y];
		} catch (Exception ex) {
		}
		
		return applyCell(cell, newShapeAndColors); 
	}
	
	public TouchInput getCell(int x, int y) { return cells[x][y]; }
	public boolean applyCell(TouchInput cell, TintPalette tintPalette) {
		// An unchanged palette is a no-op: no history, no dirty flag, and false is returned.
		if (cell == null || cell.getPalette().equals(tintPalette))
			return false;		
		
		// History keeps the old and new palette so undo and redo can replay the change in either
		// direction.
		if (recordHistory)
			miscData.addHistoryEntry(cell.getX(), cell.getY(), cell.getPalette(), tintPalette);
		
		cell.setPalette(tintPalette);		
		// Each color of the new palette joins its slot's palette; addColor skips the value 0.
		for (int paletteIndex = 0; paletteIndex < ShapeOption.getMaxCount(); paletteIndex++)
			addColor(paletteIndex, cell.getPalette().getColor(paletteIndex));
		
		// Only boards that keep row and column flags recheck the cell's column and row.
		if (isRoot && !isMulti()) {
			updateHintCompletion(false, cell.getX());
			updateHintCompletion(true, cell.getY());
		}
		
		dirty = true;
		return true;
	}
	
	public void undo() {
		// undo moves the history position back before reading the entry and applies its old
		// palette; redo reads the entry first and advances afterwards, so the two mirror each
		// other.
		if (miscData.isUndoPossible()) {
			miscData.undo();
			GrHistoryEntry historyEntry = miscData.getCurrentHistoryEntry();
			
			if (historyEntry != null) {
				// History recording is off while the entry is replayed.
				recordHistory = false;
				setCell(historyEntry.getXCoord(), historyEntry.getYCoord(), historyEntry.getOldShapeAndColors());
				recordHistory = true;
				
				notifyListeners(ActionEvent.SOLUTION);
				notifyListeners(ActionEvent.BAR_DATA);
			}
		}
	}
	
	public void redo() {
		if (miscData.isRedoPossible()) {
			GrHistoryEntry historyEntry = miscData.getCurrentHistoryEntry();
			
			if (historyEntry != null) {
				recordHistory = false;
				// Applies the entry's new palette, again without recording history, then advances
				// the position.
				setCell(historyEntry.getXCoord(), historyEntry.getYCoord(), historyEntry.getNewShapeAndColors());
				recordHistory = true;
				miscData.redo();
				
				notifyListeners(ActionEvent.SOLUTION);
				notifyListeners(ActionEvent.BAR_DATA);
			}
		}
	}
	
	public void putMiscData(int tileX, int tileY, GrMiscData miscData) { miscByTile.put(Enums.DataKey.MULTI_MISC_DATA.key(tileX, tileY), miscData); }

	// shifts the whole board by (x, y), filling uncovered cells with the empty shape
	public void shiftBoard(int x, int y) {
		// Cell (dx, dy) takes the palette of (dx + x, dy + y). Loops run upward for a non-negative
		// shift and downward for a negative one, so each source is read before it is overwritten:
		// with x = 1, a row [A, B, C, D] becomes [B, C, D, empty].
		for (int dy = y >= 0 ? 0 : height - 1; y >= 0 ? dy < height : dy >= 0; dy += y >= 0 ? 1 : -1)
			for (int dx = x >= 0 ? 0 : width - 1; x >= 0 ? dx < width : dx >= 0; dx += x >= 0 ? 1 : -1) {
				int sourceY = dy + y;
				int sourceX = dx + x;
				
				// Sources outside the board become the empty shape; each change goes through
				// setCell and is therefore recorded in history.
				if (sourceY < height && sourceX < width && sourceX >= 0 && sourceY >= 0)
					setCell(dx, dy, cells[sourceX][sourceY].getPalette());
				else
					setCell(dx, dy, Defaults.emptyShape);
			}
	}
	
	public void clearHints() { 
		// Only per-line hint lists are removed; hint counts and COLOR palettes stay in the map.
		for (int row = 0; row < height; row++)
			hints.remove(Enums.DataKey.ROW_HINT.key(row));
		
		for (int i = 0; i < width;  i++)
			hints.remove(Enums.DataKey.COLUMN_HINT.key(i));
	}

	public void revealRandomCell(boolean tip) {    
		int totalsize = height * width;
		// The scan starts at a random cell and wraps once through all cells in row order; position
		// p maps to column p % width and row p / width, so on a 5 wide board 12 is (2, 2).
		int position = GriddlerUtils.RANDOM.nextInt(totalsize);
		
		selectedCell = null;
		
		for (int knob = 0 ; knob < totalsize; knob++) {
			int currentPos = (position + knob) % totalsize;
			TouchInput cell = cells[currentPos % width][currentPos / width];
			
			// The first cell whose isBlank() is false is kept as a fallback; a later one that is
			// filled or crossed replaces it, and the scan stops at the first cell where
			// isFilled(true) holds.
			if (!cell.isBlank()) {
				if (selectedCell == null)
					selectedCell = cell;
				
				if (cell.isFilled(false) || cell.isCrossed(false)) {
					selectedCell = cell;
					
					if (cell.isFilled(true))
						break;
				}
			}
		} 
		
		// The chosen cell gets its cross palette, which buildCells took from the solution, then a
		// tip is spent and the cell highlighted; if every cell is blank only the selection is
		// cleared.
		if (selectedCell != null) {
			applyCell(selectedCell, selectedCell.getCrossPalette());
			useTip();
			startHighlight();
			
			if (tip)
				notifyListeners(ActionEvent.TIP);
		}
	}
	
	public void clearMisc() { 
		// Multi-part boards clear the data of every tile, others only their own.
		if (isMulti())
			for (GrMiscData miscData: (Collection<GrMiscData>) miscByTile.values()) 
				miscData.clear();
		else
			miscData.clear();
	}

	public void clearUserSolution() {
		// Only the flags are reset; single boards then recompute them from the cells.
		if (isMulti())
			for (boolean [] blockDone: blockDone)
				Arrays.fill(blockDone, false);
		else {
			Arrays.fill(rowsDone, false);
			Arrays.fill(colsDone, false);
			refreshAllHints();
		}
	}
	
	public void selectSolution(TintPalette newSolution) { 
		// A palette not in distinctShapes sets solutionIndex to -1, and colors missing from a
		// palette leave -1 indexes, which getColor reads as index 0.
		if (distinctShapes != null && !distinctShapes.isEmpty())
			solutionIndex = distinctShapes.indexOf(newSolution);
		
		typeIndex = Math.max(cellTypes.indexOf(newSolution.getShapeType()), 0);
		
		for (int colorIndex = 0; colorIndex < ShapeOption.getMaxCount(); colorIndex++)
			selectedIndices[colorIndex] = colorPalettes[colorIndex].indexOf(newSolution.getColor(colorIndex)); 
	}
	
	public int getColorCount(int paletteIndex) { return colorPalettes[paletteIndex].size(); }
	
	/**
	 * A negative direction asks whether more than one distinct shape exists; otherwise whether the
	 * selected type's count exceeds direction.
	 */
	public boolean hasMoreTypes(int direction) { return direction < 0 ? distinctShapes != null && distinctShapes.size() > 1
		  													  							      						    												 : ((ShapeOption) cellTypes.get(typeIndex)).getCount() > direction; }
	public boolean isFinished() { return table != null && table.isFinished(); }
	public void setFinished(boolean value) {
		// Only table-backed boards store the flag; the board is marked dirty either way.
		if (puzzleId >= 0) 
			table.setFinished(value ? 1 : 0);
		
		dirty = true;
	}
	
	public void updateCompletedLine(boolean onRow, int index) {
		boolean [] completionList = onRow ? rowsDone : colsDone;
		int lineLength = onRow ? width : height;
		// The line starts as done and is reset if any cell that is not blank is filled or crossed.
		completionList[index] = true;
		boolean completed = false;
		TintPalette matchingShape = null;
		int count = 0, hintPos = 0;

		// Runs are formed from consecutive crossed cells with equal cross palettes, and the n-th
		// run found sets the mark of hint entry n. With cross palettes [A, A, none, B], the A run
		// closes at index 2 and sets hint 0, and the B run reaches the end and is settled after
		// the loop as hint 1.
		for (int xKnob = 0; xKnob < lineLength; xKnob++) {
			TouchInput cell = onRow ? cells[xKnob][index] : cells[index][xKnob];

			if (!cell.isBlank() && (cell.isFilled(false) || cell.isCrossed(false)))
				completionList[index] = false;
			
			if (cell.isCrossed(false) && (matchingShape == null || matchingShape.equals(cell.getCrossPalette()))) {
				count++;
				matchingShape = cell.getCrossPalette();
			} else if (count > 0) {
				if (matchingShape != null) {
					// A run counts as done only if every cell in it satisfies isBlank().
					boolean runDone = true;
					for (int c = 0; c < count; c++)
						if (!(onRow ? cells[xKnob - count + c][index]
								    : cells[index][xKnob - count + c]).isBlank()) {
							runDone = false;
							break;
						}
					
					// a run touching the same shape on either side is not complete
					if (xKnob - count > 0 && matchingShape.equals((onRow ? cells[xKnob - count - 1][index]
																		 : cells[index][xKnob - count - 1]).getPalette()))
						runDone = false;
					else if (matchingShape.equals(cell.getPalette()))
						runDone = false;
					
					GrHintEntry hint = getHint(onRow, index, hintPos);
					if (hint != null)
						hint.setCompleted(runDone);
					hintPos++;
				}
				
				// A crossed cell that ended the previous run starts a new run of length 1.
				if (cell.isCrossed(false)) {
					matchingShape = cell.getCrossPalette();
					count = 1;
				} else {
					matchingShape = null;
					count = 0;
				}
			}
		}

		// A run ending at the line's end has no cell after it, so only the cell before it is
		// checked.
		if (count > 0 && matchingShape != null) {
			boolean runDone = true;
			for (int c = 0; c < count; c++)
				if (!(onRow ? cells[lineLength - count + c][index]
						    : cells[index][lineLength - count + c]).isBlank()) {
					runDone = false;
					break;
				}
			
			// A run that also starts at index 0 has no neighbor at all.
			if (lineLength - count > 0) {
				if (!matchingShape.equals((onRow ? cells[lineLength - count - 1][index]
												 : cells[index][lineLength - count - 1]).getPalette()))
					completed = runDone;
			} else
				completed = runDone;
			
			GrHintEntry hint = getHint(onRow, index, hintPos);
			if (hint != null)
				hint.setCompleted(completed);
		}
	}
	
	// ignores shape and color 
	public void updateCompletedLineSimple(boolean onRow, int index) {
		boolean [] completionList = onRow ? rowsDone : colsDone;
		int lineLength = onRow ? width : height;
		completionList[index] = true;
		// desiredHint is the stored hint list for this line.
		ArrayList <GrHintEntry> desiredHint = getHints(onRow, index);
		// lineHints is a shared scratch list, overwritten on every call.
		collectLineHints(onRow, index, 0, lineLength, lineHints, false);
		
		// A line without stored hints is done only when the cells form no filled runs.
		if (desiredHint == null) {
			completionList[index] = lineHints.isEmpty();
			return;
		}
		
		// Run lists of different lengths cannot match.
		if (lineHints.size() != desiredHint.size()) {
			completionList[index] = false;
			return;
		}
		
		// Entries are compared in order with GrHintEntry.equals, so runs of 3 and 1 match stored
		// hints of 3 and 1 but not of 1 and 3.
		for (int knob = 0; knob < lineHints.size(); knob++)
			if (!((GrHintEntry) lineHints.get(knob)).equals(desiredHint.get(knob))) {
				completionList[index] = false;
				return;
			}
	}
	
	public void resetPuzzle(boolean notify) {
		// Cells are cleared with setPalette directly, bypassing applyCell, so no history is
		// recorded and no flags change here; clearUserSolution recomputes them afterwards for root
		// boards.
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				cells[x][y].setPalette(Defaults.emptyShape);
		
		animating = false;
		selectedCell = null;
		setFinished(false);
		dirty = true;
		
		// Table-backed boards restart their solve time from zero, and the timing span restarts
		// now.
		if (puzzleId >= 0) 
			table.setSolveTime(0L);	
		
		lastTimeMillis = System.currentTimeMillis();
		// History and checkpoint data are cleared as well.
		clearMisc();
		
		if (isRoot)
			clearUserSolution();
		
		if (notify)
			notifyListeners(ActionEvent.SOLUTION);
		
		if (notify)
			notifyListeners(ActionEvent.BAR_DATA);
	}
	
	public void rollbackToCheckpoint(boolean initials) {
		// When initials is true, undo repeats until the history position is at the checkpoint, at
		// most once per history entry so the loop ends.
		int undos = miscData.getHistoryLength();
		
		while (initials && !miscData.isAtCheckpoint() && undos > 0) {
			undo();
			undos--;
		}
		
		// Checkpoint mode ends either way, and the misc data is persisted.
		miscData.disableCheckpoint();
		settings.setMiscData(puzzleId, miscByTile);
		
		notifyListeners(ActionEvent.SOLUTION);
		notifyListeners(ActionEvent.BAR_DATA);
	}
	
	public void replaceColor(int colorIndex, int currentIndex, int newColor) {
		// The color at currentIndex is replaced in place unless newColor is already present, in
		// which case it is only removed: with [black, white, main, red], replacing index 3 by blue
		// gives [black, white, main, blue] and selects 3, while replacing it by white gives
		// [black, white, main] and selects 1. An index past the end changes nothing.
		if (currentIndex < colorPalettes[colorIndex].size()) {
			colorPalettes[colorIndex].remove(currentIndex);
			if (!colorPalettes[colorIndex].contains(newColor))
				colorPalettes[colorIndex].add(currentIndex, newColor);
		
			selectedIndices[colorIndex] = colorPalettes[colorIndex].indexOf(newColor);
		}
	}	
	
	public int addColor(int colorIndex, int newColor) { 
		// The value 0 is never stored and reports index 0.
		if (newColor == 0) return 0;
		// The palette is created on first use.
		if (colorPalettes[colorIndex] == null) colorPalettes[colorIndex] = new ArrayList <Integer> ();
		if (!colorPalettes[colorIndex].contains(newColor)) 
			colorPalettes[colorIndex].add(newColor);
		
		// Returns the color's index, whether newly added or already present.
		return colorPalettes[colorIndex].indexOf(newColor);
	}
	
	public final void addColorsOf(TintPalette shapeAndColors) {
		if (shapeAndColors != null) {
			// A shape registers its colors in its first getCount() slots; the EMPTY_CELL_MARKER
			// type instead adds the main area color to every slot. Null input is ignored.
			if (shapeAndColors.getShapeType() != ShapeOption.EMPTY_CELL_MARKER) {
				for (int paletteIndex = 0; paletteIndex < shapeAndColors.getShapeType().getCount(); paletteIndex++)
					if (!colorPalettes[paletteIndex].contains(shapeAndColors.getColor(paletteIndex)))
						colorPalettes[paletteIndex].add(shapeAndColors.getColor(paletteIndex));
			} else {
				for (int paletteIndex = 0; paletteIndex < ShapeOption.getMaxCount(); paletteIndex++)
					if (!colorPalettes[paletteIndex].contains(ColorRole.MAIN_AREA.color))
						colorPalettes[paletteIndex].add(ColorRole.MAIN_AREA.color);
			}
		}
	}
	
	/**
	 * Removes by index and returns the removed color.
	 */
	public int removeColor(int colorIndex, int currentIndex) { return (Integer) colorPalettes[colorIndex].remove(currentIndex); }
	
	public void clearColors(boolean setBlackAndWhite) {
		for (int paletteIndex = 0; paletteIndex < colorPalettes.length; paletteIndex++) {
			// Lists are emptied in place rather than replaced; with setBlackAndWhite each gets
			// black, white and the main area color back.
			colorPalettes[paletteIndex].clear();
		
			if (setBlackAndWhite)
				initColors(paletteIndex);
		}			
	}
	
	public void initColors(int colorIndex) {
		// these two will always exist and be black, white:
		Integer black = Color.BLACK;
		// black and white are boxed Integers, so remove(Object) drops the color value rather than
		// the entry at an index. Removing before inserting moves an existing entry: [red, white,
		// black] becomes [black, white, main, red] when the main area color is absent.
		colorPalettes[colorIndex].remove(black);
		colorPalettes[colorIndex].add(0, black);
		Integer white = Color.WHITE;
		colorPalettes[colorIndex].remove(white);
		colorPalettes[colorIndex].add(1, white);
		
		// and one more to represent blank grid:
		if (!colorPalettes[colorIndex].contains(ColorRole.MAIN_AREA.color)) 
			colorPalettes[colorIndex].add(2, ColorRole.MAIN_AREA.color);
	}
	
	public final void collectShapes() {
		// The list is created once and not cleared, so repeated calls only add shapes not yet
		// present.
		if (distinctShapes == null)
			distinctShapes = new ArrayList();
		
		// Starting at -1 lets nextHint advance to the first shape and select its type and colors.
		solutionIndex = -1;
		
		for (int row = 0; row < height; row++)
			addShapes(getHints(true, row));
		
		for (int column = 0; column < width; column++)
			addShapes(getHints(false, column));
		
		nextHint(0);
	}
	
	public final void addShapes(ArrayList hints) {
		// Lines without hints are skipped; each distinct hint palette is kept once.
		if (hints == null) return;
		for (Object hintItem: hints)
			if (!distinctShapes.contains(((GrHintEntry) hintItem).getShapeAndColors()))
				distinctShapes.add(((GrHintEntry) hintItem).getShapeAndColors());
	}
	
	public final void collectLineHints(boolean onRow, int lineIndex, int from, int to, ArrayList result, boolean addColors) {
		// result is cleared first, so a shared list such as lineHints can be reused.
		result.clear();
		int foundCount = 0;
		TintPalette matchingShape = null;

		// Scans from `from` up to but not including `to` along the line. Consecutive filled cells
		// with equal palettes form one run, emitted as GrHintEntry(count, palette); a filled cell
		// with another palette closes the run and starts one of length 1. Cells [R, R, B, empty,
		// R] give (2, R), (1, B), (1, R).
		for (int knob = from; knob < to; knob++) {
			TouchInput cell = onRow ? cells[knob][lineIndex] : cells[lineIndex][knob];
			// With addColors on, every scanned cell's colors join the palettes, including cells
			// that are not filled.
			if (addColors)
				addColorsOf(cell.getPalette());
			
			// hasTriangles is only set here, never cleared; the rebuild methods reset it before
			// scanning.
			if (!hasTriangles && cell.getShape().isTriangle())
				hasTriangles = true;
			
			if (cell.isFilled(false) && (matchingShape == null || matchingShape.equals(cell.getPalette()))) {
				foundCount++;
				matchingShape = cell.getPalette();
			} else if (foundCount > 0) {
				if (matchingShape != null)
					result.add(new GrHintEntry(foundCount, matchingShape));
				
				if (cell.isFilled(false)) {
					matchingShape = cell.getPalette();
					foundCount = 1;
				} else {
					foundCount = 0;
					matchingShape = null;
				}
			}
		}
		
		if (foundCount > 0 && matchingShape != null) // may be one at end						  						  
			result.add(new GrHintEntry(foundCount, matchingShape));		
	}
	
	public void nextHint(int paletteIndex) {	
		if (distinctShapes != null && !distinctShapes.isEmpty()) {
			// With hint shapes the selection cycles through distinctShapes and wraps, so with 3
			// shapes index 2 goes to 0; the shape's type and colors become the selection.
			solutionIndex = (solutionIndex + 1) % distinctShapes.size(); 
			typeIndex = Math.max(cellTypes.indexOf(((TintPalette) distinctShapes.get(solutionIndex)).getShapeType()), 0);
			
			for (int colorIndex = 0; colorIndex < ShapeOption.getMaxCount(); colorIndex++)
				selectedIndices[colorIndex] = colorPalettes[colorIndex].indexOf(((TintPalette) distinctShapes.get(solutionIndex)).getColor(colorIndex));
		} else {
			// hintless mode: cycle through colors, skipping the blank grid color
			do {
				// With palette [black, white, main] and index 1, the next index 2 holds the main
				// area color and is skipped, landing on 0.
				selectedIndices[paletteIndex] = (selectedIndices[paletteIndex] + 1) % colorPalettes[paletteIndex].size();
			} while (getSelectedColor(paletteIndex) == ColorRole.MAIN_AREA.color);
		}
	}	
	
	/**
	 * Needs at least two colors and a selected index inside this palette. Cells using the
	 * selected color are repainted to the main area color through applyCell, which records
	 * history, before the color is removed.
	 */
	public void deleteSelectedColor(int paletteIndex) {
		if (getColorCount(paletteIndex) > 1 && getSelectedIndex(paletteIndex) >= 0 && getSelectedIndex(paletteIndex) < getColorCount(paletteIndex)) {
			for (int y = 0; y < height; y++)
				for (int x = 0; x < width; x++) {
					TouchInput cell = cells[x][y];
					
					// The selected color is read again for each cell; the selection itself does
					// not change until the color is removed.
					if (cell.getColor(paletteIndex) == getSelectedColor(paletteIndex)) {
						scratchSolution.copyFrom(cell.getPalette()).setColor(paletteIndex, ColorRole.MAIN_AREA.color);
						applyCell(cell, scratchSolution);
					}
				}
			
			// Removal shifts later colors down, so the selected index then points at the color
			// that followed.
			removeColor(paletteIndex, getSelectedIndex(paletteIndex));
			notifyListeners(ActionEvent.BAR_DATA);
			notifyListeners(ActionEvent.SOLUTION);
		}
	}
	
	public final int loadRowHintCount(int boardWidth, int boardHeight) {	
		// Tiles without a stored count default to 3.
		return hints.containsKey(Enums.DataKey.ROW_HINT_COUNT.key(boardWidth, boardHeight))
						? (Integer) hints.get(Enums.DataKey.ROW_HINT_COUNT.key(boardWidth, boardHeight))
						: 3;
	}
	
	public final int loadColumnHintCount(int boardWidth, int boardHeight) {
		return hints.containsKey(Enums.DataKey.COLUMN_HINT_COUNT.key(boardWidth, boardHeight))
				? (Integer) hints.get(Enums.DataKey.COLUMN_HINT_COUNT.key(boardWidth, boardHeight))
				: 3;
	}
	
	public final HashMap buildRowHints(int boardWidth, int boardHeight) {
		HashMap rowHints = new HashMap();
		
		// Tile-local row r reads ROW_HINT_MULTI(tileX, tileY, r) and is stored as ROW_HINT(r);
		// rows without stored hints stay absent.
		for (int row = 0; row < getTileRowHeight(boardHeight); row++) { 
			String key = Enums.DataKey.ROW_HINT_MULTI.key(boardWidth, boardHeight, row);
		
			if (hints.containsKey(key)) {
				ArrayList rowHint = (ArrayList) hints.get(key);
				rowHints.put(Enums.DataKey.ROW_HINT.key(row), rowHint);
			}
		}
		
		return rowHints;
	}
	
	public final HashMap buildColumnHints(int boardWidth, int boardHeight) {
		HashMap columnHints = new HashMap();
		
		// Same mapping for columns, over the tile's width.
		for (int column = 0; column < getTileColumnWidth(boardWidth); column++) {
			String key = Enums.DataKey.COLUMN_HINT_MULTI.key(boardWidth, boardHeight, column);
		
			if (hints.containsKey(key)) {
				ArrayList columnHint = (ArrayList) hints.get(key);
				columnHints.put(Enums.DataKey.COLUMN_HINT.key(column), columnHint);
			}
		}
		
		return columnHints;
	}

	public final TouchInput [] [] createSubGrid(int boardWidth, int boardHeight) {
		TouchInput [] [] subGrid = new TouchInput [getTileColumnWidth(boardWidth)] [getTileRowHeight(boardHeight)];
		// The tile's first cell in this board: with tileWidth 10 and tileHeight 8, tile (2, 1)
		// starts at (20, 8).
		int startX = boardWidth * tileWidth, startY = boardHeight * tileHeight;
		
		// Each tile cell gets local coordinates plus the parent cell's palette and cross palette.
		for (int x = 0; x < subGrid.length; x++)
			for (int y = 0; y < subGrid[0].length; y++)
				subGrid[x][y] = new TouchInput(x, y, cells[startX + x][startY + y].getPalette(),
													 cells[startX + x][startY + y].getCrossPalette());
		
		return subGrid;
	}
	
	public final void load(ProgressBar progress) { 
		// prefs is set on every load, tiles included, since the tip and checkpoint counters read
		// it.
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// The primary bar advances by 33 for each phase, and the secondary bar shows the step
		// within the phase.
		if (progress != null) {
			progress.setProgress(33);
			progress.setSecondaryProgress(0);
		}
		
		hintMode = (Language) settings.getEnum(R.string.P4);
		
		// Only table-backed boards read the database; tiles already hold their data.
		if (puzzleId >= 0) {	
			if (progress != null)
				progress.setSecondaryProgress(0);			
			
			// A table that is already set is reused instead of read again.
			if (table == null)
				table = settings.getPuzzle(puzzleId);			
			
			if (progress != null) {
				// A tag set on the progress bar cancels loading: a toast is shown and load returns
				// at this step, leaving the later steps undone.
				if (progress.getTag() != null) {
					Toaster.show(app.getString(R.string.B5));
					return;
				}
				else 
					progress.setSecondaryProgress(30);
			}
			
			// hints must be read before loadDimensions, which takes hint counts and palettes from
			// it.
			hints = (HashMap) GriddlerUtils.deserializeOrDefault(table.getData(), new HashMap());
			
			if (progress != null) {
				if (progress.getTag() != null) {
					Toaster.show(app.getString(R.string.B5));
					return;
				}
				else
					progress.setSecondaryProgress(60);
			}
			
			// For a non-root board, or when the R.string.P3 setting is on, the stored solution is
			// loaded as the editable cells, and solution stays null. Otherwise the user's progress
			// is loaded, and the solution supplies the cross palettes.
			if (!isRoot || settings.getBoolean(R.string.P3))
				userSolution = (HashMap) GriddlerUtils.deserializeOrDefault(table.getSolution(), new HashMap());					
			else {
				userSolution = (HashMap) GriddlerUtils.deserializeOrDefault(table.getUserSolution(), new HashMap());
				
				if (progress != null) {
					if (progress.getTag() != null) {
						Toaster.show(app.getString(R.string.B5));
						return;
					}
					else 
						progress.setSecondaryProgress(80);
				}
				
				solution = (HashMap) GriddlerUtils.deserializeOrDefault(table.getSolution(), new HashMap());	
			}
			
			if (progress != null) {
				if (progress.getTag() != null) {
					Toaster.show(app.getString(R.string.B5));
					return;
				}
				else
					progress.setSecondaryProgress(100);
			}
			
			if (progress != null) {
				progress.setProgress(progress.getProgress() + 33);
				progress.setSecondaryProgress(0);
			}
			
			// Dimensions are needed before buildCells sizes the grid.
			loadDimensions();
			
			if (progress != null) {
				if (progress.getTag() != null) {
					Toaster.show(app.getString(R.string.B5));
					return;
				}
				else
					progress.setSecondaryProgress(33);
			}
			
			// buildCells consumes the deserialized maps, removing entries as it reads them.
			buildCells(progress);

			if (progress != null) {
				if (progress.getTag() != null) {
					Toaster.show(app.getString(R.string.B5));
					return;
				}
				else
					progress.setSecondaryProgress(66);
			}
			
			loadMisc();
			
			if (progress != null) {
				if (progress.getTag() != null) {
					Toaster.show(app.getString(R.string.B5));	
					return;
				}
				else
					progress.setSecondaryProgress(100);
			}
			
			if (progress != null) {
				progress.setProgress(progress.getProgress() + 33);
				progress.setSecondaryProgress(0);
			}
		}		
			
		// Starts the timing span used by getSolveTime and saveUser.
		lastTimeMillis = System.currentTimeMillis();
		
		for (int k = 0; k < selectedIndices.length; k++)  // select top color
			selectedIndices[k] = colorPalettes[k].size() - 1;
				
		// -1 is the int value of Color.WHITE; if the last color of slot 0 is white or the main
		// area color, black at index 0 is selected instead.
		if (getSelectedColor(0) == -1 || getSelectedColor(0) == ColorRole.MAIN_AREA.color)  // select black over white
			selectedIndices[0] = 0;
			
		cellTypes = ShapeOption.getMultiSided();
		
		// Root multi-part boards build a temporary GridState for each tile just to compute its
		// solved flag; progress runs over tiles, so tile (1, 0) of a 2 by 3 layout reports (1 * 3
		// + 0) * 100 / 6 = 50.
		if (isRoot)
			if (isMulti()) {
				blockDone = new boolean [tilesAcross] [tilesDown];
				for (int tileX = 0; tileX < blockDone.length; tileX++)
					for (int tileY = 0; tileY < blockDone[tileX].length; tileY++) {
						blockDone[tileX] [tileY] = new GridState(this, tileX, tileY).isSolved();
					
						if (progress != null) {						
							if (progress.getTag() != null) {
								Toaster.show(app.getString(R.string.B5));
								return;
							}
							
							progress.setSecondaryProgress((tileX * blockDone[tileX].length + tileY) * 100 / 
									(blockDone.length * blockDone[tileX].length));
						}
					}
			} else {				
				// Single boards get line flags computed from the cells and their hint shapes
				// collected for nextHint.
				rowsDone = new boolean [height];
				colsDone = new boolean [width];
				refreshAllHints();
				collectShapes();
			}
		
		recordHistory = true;
		// Height over width: a board 20 wide and 10 high gives 0.5.
		aspect = (float) height / width;
		// A non-root board loaded with R.string.P3 on starts dirty, so the next save writes it even
		// without edits.
		if (!isRoot && settings.getBoolean(R.string.P3))
			dirty = true;
	}
	
	public GridState getSubBoard(int boardWidth, int boardHeight, boolean forceRefresh) { 
		// One tile is cached; asking for another tile, or forcing a refresh, builds a new tile
		// from the current cells and replaces the cache.
		return !forceRefresh &&
				subBoardCache != null && 
				subBoardCache.tileX == boardWidth && 
				subBoardCache.tileY == boardHeight ? subBoardCache
												  : (subBoardCache = new GridState(this, boardWidth, boardHeight)); 
	}

	public final void loadDimensions() {
		width = table.getWidth();
		height = table.getHeight();
		// Multi tile sizes are at least 1; single boards use one tile as large as the board.
		tileWidth = Math.max(table.getMultiWidth(), 1);
		tileHeight = Math.max(table.getMultiHeight(), 1);
		
		if (!isMulti()) {
			tileWidth = width;
			tileHeight = height;
		}
	    
	    // Partial tiles round up: a 25 by 15 board with 10 by 10 tiles has 3 tiles across and 2
	    // down.
	    tilesAcross = (int)Math.ceil((double) width / tileWidth);
	    tilesDown = (int)Math.ceil((double) height / tileHeight);
			
	    // Hint counts default to 3 when the plain keys are absent.
	    columnHintCount = 3;
	    if (hints.containsKey("columnHintCount"))
	        columnHintCount = (Integer) hints.get("columnHintCount");
	    rowHintCount = 3;
	    if (hints.containsKey("rowHintCount"))
	        rowHintCount = (Integer) hints.get("rowHintCount");
	    // now the colorPalettes:
		for (int k = 0; k < colorPalettes.length; k++) {
			String key = Enums.DataKey.COLOR.key(k);
			// A missing COLOR entry is added as an empty list so the palette and the map share it;
			// a value that is not an ArrayList is bypassed with a new list that is not stored in
			// the map.
			if (!hints.containsKey(key))
				hints.put(key, new ArrayList < Integer > ());
			
			colorPalettes[k] = hints.get(key) instanceof ArrayList ? (ArrayList) hints.get(key)
																   : new ArrayList < Integer > ();
			initColors(k);
		}			
	}
	
	public void loadMisc() {
		miscByTile = (HashMap) GriddlerUtils.deserializeOrDefault(table.getMiscData(), new HashMap());
		
		// Entry (0, 0) exists after this and miscData is that same object, so persisting
		// miscByTile also persists miscData.
		if (!miscByTile.containsKey(Enums.DataKey.MULTI_MISC_DATA.key(0, 0)))
			miscByTile.put(Enums.DataKey.MULTI_MISC_DATA.key(0, 0), new GrMiscData());
		
		miscData = (GrMiscData)miscByTile.get(Enums.DataKey.MULTI_MISC_DATA.key(0, 0));
	}	
	
	/**
	 * Hints, palettes and hasTriangles are rebuilt from the cells by collectLineHints with
	 * addColors on. The palettes are then stored back into hints.
	 */
	public final void rebuildMultiHints() {
		hints.clear();
		clearColors(false);
		hasTriangles = false;
	
		for (int tileX = 0; tileX < tilesAcross; tileX++)
			for (int tileY = 0; tileY < tilesDown; tileY++) 
				buildHints(true, tileX, tileY);
		
		for (int paletteIndex = 0; paletteIndex < colorPalettes.length; paletteIndex++)
			hints.put(Enums.DataKey.COLOR.key(paletteIndex), colorPalettes[paletteIndex]);
	}
	
	public final void rebuildHints() {
		// Same as rebuildMultiHints, but over the whole board with plain row and column keys.
		hints.clear();
		clearColors(false);		
		hasTriangles = false;
		
		buildHints(false, 0, 0);
		
		for (int k = 0; k < colorPalettes.length; k++)
			hints.put(Enums.DataKey.COLOR.key(k), colorPalettes[k]);
	}

	public final void buildHints(boolean multi, int boardWidth, int boardHeight) {
		int startX, startY;		
		int endX = width, endY = height;
	
		// For a tile the bounds are its cells in this board: tile (1, 0) with tileWidth 10 and
		// width 25 spans columns 10 to 19.
		if (multi) {
			startX = tileWidth * boardWidth;
			endX = getTileColumnWidth(boardWidth) + startX;	
			startY = tileHeight * boardHeight;
			endY = getTileRowHeight(boardHeight) + startY;
		} else {
			startX = 0;
			startY = 0;
		}
		
		int maxHintCount = 0;
		
		for (int rowIndex = startY; rowIndex < endY; rowIndex++) {
			ArrayList hintRow = new ArrayList();
			// Hints are collected with addColors on, so the palettes are rebuilt from the cells at
			// the same time.
			collectLineHints(true, rowIndex, startX, endX, hintRow, true); 
			
			// Lines without runs get no entry, which getHints reports as null.
			if (!hintRow.isEmpty()) {
				// Tile keys use the tile-local line index.
				if (multi)
					hints.put(Enums.DataKey.ROW_HINT_MULTI.key(boardWidth, boardHeight, rowIndex - startY), hintRow);
				else 
					hints.put(Enums.DataKey.ROW_HINT.key(rowIndex), hintRow);
				
				if (hintRow.size() > maxHintCount) 
					maxHintCount = hintRow.size();
			}
		}
	
		// With no runs at all the count falls back to 3.
		maxHintCount = maxHintCount == 0 ? 3 : maxHintCount;
		
		// Tile counts go under per-tile keys, whole-board counts under the plain names that
		// loadDimensions reads.
		if (multi)
			hints.put(Enums.DataKey.ROW_HINT_COUNT.key(boardWidth, boardHeight), maxHintCount);
		else 
			hints.put("rowHintCount", maxHintCount);
		
		maxHintCount = 0;
		
		for (int columnIndex = startX; columnIndex < endX; columnIndex++) {
			ArrayList hintColumn = new ArrayList();
			collectLineHints(false, columnIndex, startY, endY, hintColumn, true);
			
			if (!hintColumn.isEmpty()) {
				if (multi)
					hints.put(Enums.DataKey.COLUMN_HINT_MULTI.key(boardWidth, boardHeight, columnIndex - startX), hintColumn);
				else
					hints.put(Enums.DataKey.COLUMN_HINT.key(columnIndex), hintColumn);
				
				if (hintColumn.size() > maxHintCount) 
					maxHintCount = hintColumn.size();
			} 
		}
		
		maxHintCount = maxHintCount == 0 ? 3 : maxHintCount;		
		
		if (multi)
			hints.put(Enums.DataKey.COLUMN_HINT_COUNT.key(boardWidth, boardHeight), maxHintCount);
		else
			hints.put("columnHintCount", maxHintCount);
	}	
	
	public final void buildCells(ProgressBar home) {
		cells = new TouchInput [width] [height];
		
		for (int rowIndex = 0; rowIndex < height; rowIndex++)
				for (int columnIndex = 0; columnIndex < width; columnIndex++) {
					// Each entry found is removed once read, so userSolution and solution are
					// emptied as the grid is built.
					String key = Enums.DataKey.SOLUTION.key(columnIndex, rowIndex);
					
					// Cells without a user entry start as editorEmptyShape when R.string.P3 is on
					// and as emptyShape otherwise.
					TintPalette savedCell = userSolution.containsKey(key) ? new TintPalette((int [])userSolution.remove(key))
																									: new TintPalette((settings.getBoolean(R.string.P3) ? Defaults.editorEmptyShape
																																		: Defaults.emptyShape));
					
					// The cross palette comes from the solution, or is null when no solution was
					// loaded or it has no entry for the cell.
					TintPalette newShapeAndColors = solution != null && solution.containsKey(key) ? new TintPalette((int [])solution.remove(key))
																									            : null;
					cells[columnIndex][rowIndex] = new TouchInput(columnIndex, rowIndex, savedCell, newShapeAndColors);				

					// Secondary progress counts cells in row order: on a 10 by 10 board, cell (3,
					// 2) reports 23.
					if (home != null) 
						home.setSecondaryProgress((rowIndex * this.width + columnIndex) * 100 / (this.height * this.width));
				}
	}
	
	// if a cell is filled save its solution:
	public final void captureSolution(ProgressBar home) {
		percentComplete = 0;
		// userSolution is rebuilt from scratch: only cells where isFilled(true) holds are stored,
		// as int arrays.
		userSolution.clear();
		
		int max = height * width;
		
		for (int h = 0; h < height; h++)
			for (int w = 0; w < width; w++) {
				TouchInput cell = cells[w][h];
				String key = Enums.DataKey.SOLUTION.key(cell.getX(), cell.getY());
				
				if (cell.isFilled(true)) {
					userSolution.put(key, cell.getPalette().toIntArray());
					percentComplete++;
				} else
					userSolution.remove(key);
				
				if (home != null)
					home.setSecondaryProgress((width * h + w) * 100 / max);
			}
	
		// percentComplete is the share of such cells, at least 1 when any exist: 1 filled cell of
		// 400 gives 0.25, raised to 1, and 200 of 400 give 50.
		float percent = max == 0 ? 0.0F : percentComplete * 100.0F / max;
		percentComplete = percent > 0.0F ? Math.max(1, Math.min(100, (int) percent))
							   : 0;
	}

	public final void saveProgress(ProgressBar home) {
		// Tiles have no table row and are not saved here.
		if (puzzleId < 0) return;
		if (home != null) {
			home.setProgress(0);
			home.setSecondaryProgress(0);
		}
		
		captureSolution(home);

		if (home != null) {
			home.setProgress(home.getProgress() + 50);
			home.setSecondaryProgress(0);
		}		
		
		// Non-root boards store the captured cells as the puzzle's solution and reset its solve
		// time.
		if (!isRoot) {
			table.setSolution(GriddlerUtils.serializeObject(userSolution));
			table.setSolveTime(0L);
		}
		
		// Palettes are cloned because rebuilding the hints empties and refills them from the
		// cells.
		for (int paletteIndex = 0; paletteIndex < colorPalettes.length; paletteIndex++)
			savedPalettes[paletteIndex] = (ArrayList) colorPalettes[paletteIndex].clone();
		
		// Hints and palettes are rebuilt from the cells before serialization.
		if (isMulti())
			rebuildMultiHints();
		else
			rebuildHints();
		
		table.setData(GriddlerUtils.serializeObject(hints));	
		table.setHeight(height);
		table.setWidth(width);
		// Color count and triangle flag come from the rebuilt palettes and cells.
		table.setColorCount(countColors());
		table.setTriangle(hasTriangles ? 1 : 0);
		
		// The clones go back into colorPalettes, so the in-memory palettes keep their earlier
		// order and colors while hints holds the rebuilt lists.
		System.arraycopy(savedPalettes, 0, colorPalettes, 0, colorPalettes.length);
		settings.savePuzzle(table, Enums.ColumnSet.ALL_DATA);
	}

	public final void saveUser(boolean exiting, final ProgressBar home) {
		// Tiles write back to their parent instead of the database.
		if (puzzleId < 0) {
			if (this.parent != null) {
				final GridState parent = this.parent;
				// The parent's tile flag and misc data are updated first.
				parent.setBlockDone(this.tileX, this.tileY, this.isSolved());
				parent.putMiscData(this.tileX, this.tileY, this.miscData);
		
				int blocksX = parent.getTileColumnWidth(this.tileX);
				int blocksY = parent.getTileRowHeight(this.tileY);
				int blockWidth = parent.tileWidth;
				int blockHeight = parent.tileHeight;
				
				// Each tile cell is written to the parent at its offset: local (2, 3) of tile (1,
				// 0) with 10 wide tiles goes to (12, 3). setCell skips unchanged cells, so the
				// parent becomes dirty only if something changed.
				for (int width = 0; width < blocksX; width++) {
					for (int height = 0; height < blocksY; height++) {
						TouchInput cell = this.cells[width] [height]; 
						parent.setCell(cell.getX() + (this.tileX * blockWidth), 
										 cell.getY() + (this.tileY * blockHeight), cell.getPalette());
					}
				}
				
				// The parent is saved only when exiting and something changed.
				if (parent.dirty && exiting) 
					parent.save(false, home);
			}
			
			return;
		}
		
		if (home != null) {
			home.setProgress(0);
			home.setSecondaryProgress(0);
		}
		
		captureSolution(home);

		if (home != null) {
				home.setProgress(home.getProgress() + 50);
				home.setSecondaryProgress(0);
		}		
		
		// Root boards store user progress, misc data and percentage, then add to the solve time
		// and restart the timing span.
		if (isRoot) {
			table.setUserSolution(GriddlerUtils.serializeObject(userSolution));
			if (home != null) 
				home.setSecondaryProgress(60);
			table.setMiscData(GriddlerUtils.serializeObject(miscByTile));
			table.setProgress(percentComplete);
			long millis = System.currentTimeMillis(); 
			// Solve time grows by the span since the last save or load.
			table.setSolveTime(table.getSolveTime() + (millis - lastTimeMillis));
			table.setModifyTime(millis);
			lastTimeMillis = millis;
		}
		
		if (home != null)
			home.setSecondaryProgress(80);	
		settings.savePuzzle(table, Enums.ColumnSet.USER_DATA);
		
		// The thumbnail file is removed when no cell is filled and rewritten otherwise; write
		// errors are logged.
		if (percentComplete == 0) {
			GriddlerUtils.getImageFile(puzzleId, 0).delete();
		} else try (FileOutputStream os = new FileOutputStream(GriddlerUtils.getImageFile(puzzleId, 0))) {
			writePng(os, cells);
		} catch (Exception ex) {
			Log.e(TAG, "Error", ex);
		}
		
		saved = true;
	}
	
	public void save(boolean exiting, ProgressBar home) {
		// a clean board is only saved when exiting with a modified parent board
		if (!dirty && (!exiting || parent == null || !parent.dirty)) return;
		
		// dirty is cleared before saving; root boards, tiles included, save through saveUser, and
		// others through saveProgress.
		dirty = false;
		if (isRoot)
			saveUser(exiting, home);
		else
			saveProgress(home);
	}
}
