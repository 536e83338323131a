/*
 * An abstract Android view that draws a puzzle grid held in a GridState and turns touches into
 * cell edits, line or block selections, scrolling and pinch zoom. Subclasses supply the square
 * size, the per-point touch handling and the drawing; the helpers here share the geometry in
 * squareSize, originX/Y and marginX/Y, which setSquareSize and updateLayout keep in step. A
 * gesture starts in onTouch on ACTION_DOWN, may be switched to DRAG or SCROLL by a LongPressTask
 * after 300 ms, and is then routed on each move and finished on ACTION_UP. setDataModel must run
 * before the first layout or draw, because onLayoutChange, setSquareSize and every drawing method
 * read dataModel.
 */
package com.dralevan.griddlersplus;

import androidx.core.math.MathUtils;
import androidx.core.graphics.ColorUtils;
import androidx.appcompat.content.res.AppCompatResources;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.os.Debug;
import android.os.Looper;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.TimerTask;

import unnamed.ActionEvent;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import unnamed.DataListener;
import unnamed.TintPalette;
import unnamed.TintPalettes;
import unnamed.TouchInput;

/**
 * The view is its own touch, layout-change and data-change listener, so input, resizing and model
 * events all land on this one object.
 */
public abstract class GridBoardView extends View implements
		View.OnTouchListener, DataListener, View.OnLayoutChangeListener {

	// constants
	public static final String logTag = "b";

	/**
	 * One Paint is shared by every drawing method, so each one sets style, color and stroke itself
	 * before drawing rather than relying on what an earlier call left behind.
	 */
	public final Paint paint;
	
	// cached objects
	public final Rect selectionRectCopy;
	/**
	 * Reused by measureText and drawSizeLabel, so its contents are only valid until the next call.
	 */
	public final Rect textBounds;
	/**
	 * Held in cell coordinates: left/top is the cell under the touch-down point and right/bottom
	 * is the cell under the current drag point, so the rect may be reversed. All four set to -1
	 * means there is no selection.
	 */
	public final Rect selectionRect;
	/**
	 * Reused by floodFill as the palette written into every filled cell.
	 */
	public final TintPalette fillValue;
	public final TouchInput drawCell;
	/**
	 * The main-area color blended 30% toward red; drawCells uses it to shade cells inside the
	 * checkpoint.
	 */
	public final int highlightColor;
	public final Bitmap scrollIcon;
	public final Matrix iconMatrix;
	/**
	 * Its animated value runs from 68 down to 0 over 800 ms; drawScrollHint uses it both as the
	 * icon alpha and to push the icons outward.
	 */
	public final ValueAnimator scrollbarFadeAnimator;
	
	// data model
	public GridState dataModel;
	
	// transforms
	public float lastEventX = -1.0f;
	/**
	 * With lastEventX, the touch position of the last drag move that was acted on; it starts at -1
	 * so handleDragMove ignores moves until a touch-down has set it.
	 */
	public float lastEventY = -1.0f;
	/**
	 * Finger distance at the previous zoom step; onZoom divides by it, and onTouch updates it
	 * after each step so the scale changes by small increments.
	 */
	public float pinchStartDistance = 0.0f;
	
	/**
	 * Last seen first-pointer position, updated on every move, even one inside the touch slop;
	 * used for scroll deltas and as the scroll-hint anchor.
	 */
	public float lastY = 0.0f;
	public float lastX = 0.0f;
	public float lastSecondX = 0.0f;
	public float lastSecondY = 0.0f;
	
	/**
	 * Where the first pointer went down; the touch slop and the block-selection anchor are
	 * measured from here.
	 */
	public float downX = 0.0f;
	public float downY = 0.0f;
	public float secondDownX = 0.0f;
	public float secondDownY = 0.0f;
	
	/**
	 * Drawing metrics, in pixels, recomputed by setSquareSize whenever the square size changes.
	 */
	public float gridLineWidth;
	public float thickLineWidth;
	public float headerWidth;
	public float headerHeight;
	public float padding;
	public float squareSize;
	public float marginX;
	public float marginY;
	/**
	 * The grid is drawn at origin + margin, where the margin leaves room for the hint headers.
	 */
	public float originX;
	public float originY;
	public float contentRight;
	public float contentBottom;
	
	/**
	 * Margin minus half a thick line, and the aspect-fitted ranges inside it; see setSquareSize.
	 */
	public float scrollLimitX;
	public float scrollLimitY;
	public float scrollRangeX;
	public float scrollRangeY;
	
	public float scaleLimit = -1.0f;
	public float scrollOffsetX;
	public float scrollOffsetY;
	
	/**
	 * The gesture being tracked. It is set on touch-down, may change on later moves or from a
	 * LongPressTask, and goes back to NONE on pointer-up and up.
	 */
	public Enums.GestureMode touchMode = Enums.GestureMode.NONE;
	/**
	 * The grid in cells as (0, 0, width, height); handleDragMove tests a sorted selection against
	 * it to drop drags that lie fully off the grid.
	 */
	public Rect gridBounds;
	
	/**
	 * Reused by the debug overlay so each frame does not allocate a new MemoryInfo.
	 */
	public final Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
	/**
	 * Non-null while a long press is pending; LongPressTask.run sets it back to null, so only one
	 * can be scheduled at a time.
	 */
	public TimerTask longPressTask;
	/**
	 * Set by any move past the slop, a second pointer or a lift; a pending LongPressTask checks it
	 * and does nothing once it is set.
	 */
	public boolean longPressCancelled;
	/**
	 * Makes the block-selection help appear at most once per view instance.
	 */
	public boolean helpShown;
	/**
	 * Counts how many layout passes have refit the grid; only the first three do.
	 */
	public int layoutPassCount;
	/**
	 * Scroll hints started by this view; startScrollHint stops at three.
	 */
	public int hintCount;

	/**
	 * Fields are built before setDataModel runs, so nothing here may touch dataModel.
	 */
	public GridBoardView(Context context,
			AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// initial state
		this.paint = new Paint();
		this.textBounds = new Rect();
		this.selectionRect = new Rect();
		this.fillValue = new TintPalette();
		this.selectionRectCopy = new Rect();
		// Starts with no selection, so hasSelection is false until a block drag sets the rect.
		clearSelection();
		this.drawCell = new TouchInput(0, 0, TintPalettes.ERASER, null);
		this.scrollIcon = GriddlerUtils.drawableToBitmap(AppCompatResources.getDrawable(context, R.drawable.scroll_hint));
		// The value range doubles as an alpha: 68 is about a quarter opacity, fading to fully
		// transparent.
		this.scrollbarFadeAnimator = ValueAnimator.ofInt(68, 0).setDuration(800);
		this.iconMatrix = new Matrix();
		
		// initial configuraton
		setFocusable(true);
		setOnTouchListener(this);
		setHorizontalFadingEdgeEnabled(false);
		setVerticalFadingEdgeEnabled(false);
		paint.setAntiAlias(true);
		addOnLayoutChangeListener(this);

		// Read once here, so the highlight does not follow later changes to the main-area color.
		highlightColor = ColorUtils.blendARGB(ColorRole.MAIN_AREA.color, Color.RED, 0.3f);
	}

	/**
	 * Draws every filled cell at full opacity except those inside the selection, then draws the
	 * selection as a half-transparent preview of what releasing the drag would write.
	 */
	public void drawCells(Canvas canvas, boolean alignSuccess) {
		float leftOrigin = originX + marginX;
		float topOrigin = originY + marginY;
		boolean selectionActive = hasSelection();

		// Cells are inset by a stroke of 80% of the thick line width so their fill stays clear of
		// the grid lines.
		float stroke = thickLineWidth * 0.8f;
		// draw individual cells
		for (int y = 0; y < dataModel.getHeight(); y++) {
			for (int x = 0; x < dataModel.getWidth(); x++) {
				// draw cell
				TouchInput cell = dataModel.getCell(x, y);
				
				// highlight cells inside the checkpoint
				if (dataModel.isInsideCheckpoint(x, y)) {
					// Checkpoint shading is inset by only half the stroke, so it shows as a band
					// around the cell content drawn on top of it.
					float cellLeft = leftOrigin + cell.getColumn() * squareSize;
					float cellTop = topOrigin + cell.getRow() * squareSize;
					paint.setColor(highlightColor);
					canvas.drawRect(cellLeft + stroke / 2, cellTop + stroke / 2, cellLeft + squareSize - stroke / 2, cellTop + squareSize - stroke / 2, paint);
				}
				
				// draw non-selection cells, selected cells are drawn afterwards
				if ((!selectionActive || !GriddlerUtils.isPointInRect(x, y, selectionRect))
						&& cell.isFilled(alignSuccess)) {
					// Selected cells are skipped here because the preview loop below draws them,
					// and drawing both would stack the two.
					drawCell(canvas, cell, 255, topOrigin, leftOrigin, stroke);
				}
			}
		}

		// The preview reuses the single cached drawCell, moving it to each selected position
		// instead of allocating cells.
		if (selectionActive) {
		    // draw selected cells
		    ToolMode drawMode = dataModel.getMode();
		    // With setting q4 on, the preview takes its mode from the anchor cell, matching what
		    // fillBlockSelection will apply.
		    if (dataModel.getSetting(R.string.q4)) {
		        drawMode = cellModeAt(selectionRect.left, selectionRect.top);
		    }
		    // configure cached drawing cell tint value
		    if (drawMode == ToolMode.DRAW) {
		        drawCell.setPalette(dataModel.getCurrentSolution());
		    } else if (drawMode == ToolMode.ERASER) {
		        drawCell.setPalette(TintPalettes.ERASER);
		    } else if (drawMode == ToolMode.EMPTY_CELL_MARKER) {
		        drawCell.setPalette(TintPalettes.MARKER);
		    }
		    // The selection may run in either direction, so each axis keeps its own step sign.
		    boolean px = selectionRect.left < selectionRect.right;
		    boolean py = selectionRect.top < selectionRect.bottom;
		    int selectedDx = selectionRect.left;
		    int selectedDy = selectionRect.top;
		    // Both ends are inclusive: with left 5 and right 2 the loop visits columns 5, 4, 3 and
		    // 2.
		    while (px ? selectedDx <= selectionRect.right : selectedDx >= selectionRect.right) {
		        selectedDy = selectionRect.top;
		        while (py ? selectedDy <= selectionRect.bottom : selectedDy >= selectionRect.bottom) {
		            drawCell.setPosition(selectedDx, selectedDy);
		            drawCell(canvas, drawCell, 128, topOrigin, leftOrigin, stroke);
		            selectedDy += py ? 1 : -1;
		        }
		        selectedDx += px ? 1 : -1;
		    }
		}
	}

	/**
	 * Turns cell coordinates into a pixel box inset by the full stroke on every side and lets the
	 * cell draw itself there at the given opacity.
	 */
	public void drawCell(Canvas canvas, TouchInput cell, int opacity, float topOrigin, float leftOrigin, float stroke) {
	    float cellLeft = leftOrigin + cell.getColumn() * squareSize;
	    float cellTop = topOrigin + cell.getRow() * squareSize;
	    cell.draw(canvas, gridLineWidth, opacity
	            , cellLeft + stroke
	            , cellLeft + squareSize - stroke
	            , cellTop + stroke
	            , cellTop + squareSize - stroke);
	}

	/**
	 * Paints the grid background, then thin gray lines on every boundary, then thick black lines
	 * on every fifth boundary plus an outer border.
	 */
	public final void drawGrid(Canvas canvas) {
		float leftOrigin = originX + marginX;
		float topOrigin = originY + marginY;
		paint.setStyle(Style.FILL);
		paint.setColor(ColorRole.MAIN_AREA.color);
		canvas.drawRect(leftOrigin, topOrigin, leftOrigin + dataModel.getWidth() * squareSize, topOrigin + dataModel.getHeight() * squareSize, paint);
		// draw thin grid lines
		paint.setColor(Color.GRAY);
		paint.setStyle(Style.STROKE);
		paint.setStrokeWidth(gridLineWidth);
		// The loop runs to height inclusive, so a grid of n rows gets n + 1 lines.
		for (int y = 0; y < dataModel.getHeight() + 1; y++)
			canvas.drawLine(leftOrigin, y * squareSize + topOrigin, leftOrigin + dataModel.getWidth() * squareSize, y * squareSize + topOrigin, paint);
		for (int x = 0; x < dataModel.getWidth() + 1; x++)
			canvas.drawLine(x * squareSize + leftOrigin, topOrigin, x * squareSize + leftOrigin, topOrigin + dataModel.getHeight() * squareSize, paint);

		// draw thick grid lines
		paint.setColor(Color.BLACK);
		paint.setStrokeWidth(thickLineWidth);
		// Thick lines fall on indices 0, 5, 10 and so on; with a 12-wide grid they fall on 0, 5
		// and 10, and the border rectangle below closes the edge at 12.
		for (int y = 0; y < dataModel.getHeight() + 1; y += 5)
			canvas.drawLine(leftOrigin, y * squareSize + topOrigin, leftOrigin + dataModel.getWidth() * squareSize, y * squareSize + topOrigin, paint);
		for (int x = 0; x < dataModel.getWidth() + 1; x += 5) {
			canvas.drawLine(x * squareSize + leftOrigin, topOrigin, x * squareSize + leftOrigin, topOrigin + dataModel.getHeight() * squareSize, paint);
		}
		// Drawn with the current black stroke, so this frames the whole grid even when its size is
		// not a multiple of five.
		canvas.drawRect(leftOrigin, topOrigin, leftOrigin + dataModel.getWidth() * squareSize, topOrigin + dataModel.getHeight() * squareSize, paint);
	}
	
	/**
	 * Only in SCROLL mode: tints the visible area and, while the fade animator runs, draws arrow
	 * icons around the last touch point on each axis that overflows.
	 */
	public void drawScrollHint(Canvas canvas) {
	    if (touchMode == Enums.GestureMode.SCROLL) {

	        paint.setStyle(Style.FILL);
	        paint.setColor(ColorRole.SELECT_SCROLL.color);
	        // The canvas is in content coordinates, so the visible area is offset by the scroll
	        // position.
	        canvas.drawRect(getScrollX(), getScrollY()
	                , getWidth() + getScrollX(), getHeight() + getScrollY(), paint);

	        boolean hGrid = computeHorizontalScrollRange() > getWidth(); 
	        boolean vGrid = computeVerticalScrollRange() > getHeight(); 
	        // draw scrollbar hint
            if (hGrid || vGrid) {
                // Read even when the animator is idle; the check below skips drawing unless it is
                // running with a positive value.
                int value = (Integer)scrollbarFadeAnimator.getAnimatedValue();
                if (scrollIcon != null && scrollbarFadeAnimator.isStarted() && value > 0) {
                    // Shifting the value into the alpha byte gives black at that alpha, so the
                    // icon's opacity fades with the animation.
                    paint.setColor((scrollbarFadeAnimator.isStarted() ? value : 0) << 24);
                    // The gap grows as the value falls: 68 gives 30 dp and 0 gives 166 dp, so the
                    // arrows drift outward while fading.
                    int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (68 - value) * 2 + 30
                            , getResources().getDisplayMetrics());
                    float cx = (float)scrollIcon.getWidth() / 2;
                    float cy = (float)scrollIcon.getHeight() / 2; 
                    // These locals shadow the layout fields originX/Y and hold the last touch
                    // point in content coordinates.
                    float originX = lastX + getScrollX();
                    float originY = lastY + getScrollY();
                    if (vGrid) {
                        // Each icon is scaled 1.25 times, centred on the origin by preTranslate,
                        // then rotated and moved into place. Unrotated it sits below the touch and
                        // turned 180 degrees it sits above; for the horizontal axis, 90 degrees
                        // sits left and -90 sits right.
                        iconMatrix.setScale(1.25f, 1.25f);
                        iconMatrix.preTranslate(-cx, -cy);
                        iconMatrix.postTranslate(originX, 
                                originY + (1.25f * cy) + margin);
                        canvas.drawBitmap(scrollIcon, iconMatrix, paint);

                        iconMatrix.setScale(1.25f, 1.25f);
                        iconMatrix.preTranslate(-cx, -cy);
                        iconMatrix.postRotate(180.0f);
                        iconMatrix.postTranslate(originX, 
                                originY - (1.25f * cy) - margin);
                        canvas.drawBitmap(scrollIcon, iconMatrix, paint);
                    }
                    if (hGrid) {
                        iconMatrix.setScale(1.25f, 1.25f);
                        iconMatrix.preTranslate(-cx, -cy);
                        iconMatrix.postRotate(90.0f);
                        iconMatrix.postTranslate(originX - (1.25f * cx) - margin, 
                                originY);
                        canvas.drawBitmap(scrollIcon, iconMatrix, paint);

                        iconMatrix.setScale(1.25f, 1.25f);
                        iconMatrix.preTranslate(-cx, -cy);
                        iconMatrix.postRotate(-90.0f);
                        iconMatrix.postTranslate(originX + (1.25f * cx) + margin,
                                originY);
                        canvas.drawBitmap(scrollIcon, iconMatrix, paint);
                    }
                }
            }
	    }
	}

    /**
     * Plays the fade only when some axis overflows and both the stored count and this view's count
     * are below three; this view's third play adds one to the stored count.
     */
    public void startScrollHint() {
        // trigger scroll hint fade animation based on settings available
        if ((computeHorizontalScrollRange() > getWidth() || computeVerticalScrollRange() > getHeight())
                && dataModel.getSettingInt(R.string.pref_scroll_hint_count) < 3
                && hintCount < 3) {
            if (scrollbarFadeAnimator.isStarted()) {
                scrollbarFadeAnimator.cancel();
            }
            // Clears earlier listeners so repeated starts do not stack invalidate callbacks.
            scrollbarFadeAnimator.removeAllUpdateListeners();
            scrollbarFadeAnimator.addUpdateListener(animation -> invalidate());
            scrollbarFadeAnimator.start();
            hintCount++;
            // The stored count rises once per view that reaches three plays, so hints stop for
            // good after three such views.
            if (hintCount == 3) {
                // update prefs to stop hint
                dataModel.setPref(R.string.pref_scroll_hint_count, dataModel.getSettingInt(R.string.pref_scroll_hint_count) + 1);
            }
        }
    }

	/**
	 * Draws a "W x H" label in a padded box, with the box's bottom edge on the text baseline at
	 * the centre of the anchor cell.
	 */
	public void drawSizeLabel(Canvas canvas) {
		if (hasSelection()) {
			// Sizes count cells inclusively, so left 2 and right 5 gives width 4 in either
			// direction.
			int w = Math.abs(selectionRect.width()) + 1;
			int h = Math.abs(selectionRect.height()) + 1;
			// draw selection size indicator
			String text = new StringBuilder()
				    .append(w)
				    .append("x")
				    .append(h)
				    .toString();
			measureText(text);
			int x = (int) (cellToScreenX(selectionRect.left) + squareSize / 2) + getScrollX();
			int y = (int) (cellToScreenY(selectionRect.top) + squareSize / 2) + getScrollY();
			// offsetTo puts the box's bottom at y, the baseline drawText uses; the box is then
			// grown 5 px on each side.
			textBounds.offsetTo(x, y - textBounds.height());
			textBounds.left -= 5;
			textBounds.top -= 5;
			textBounds.bottom += 5;
			textBounds.right += 5;
			paint.setStyle(Style.FILL);
			paint.setStrokeWidth(gridLineWidth);
			paint.setColor(ColorRole.MAIN_AREA.color);
			canvas.drawRect(textBounds, paint);
			paint.setColor(Color.BLACK);
			paint.setStyle(Style.STROKE);
			canvas.drawRect(textBounds, paint);
			paint.setStyle(Style.FILL);
			canvas.drawText(text, x, y, paint);
		}
	}

	/**
	 * Measure target text without drawing in view
	 * @param text content
	 * @return measured text bounds. Returned rect is reused between calls and
	 *         not to be stored long term outside of renderer.
	 */
	public Rect measureText(String text) {
		paint.getTextBounds(text, 0, text.length(), textBounds);
		return textBounds;
	}

	/**
	 * Acts on a move only in DRAW mode or once the pointer has gone at least one square from the
	 * last handled move. In block mode it rebuilds the selection; otherwise it edits the cell
	 * under the finger.
	 */
	public void handleDragMove(MotionEvent event) {
		// bucket fill ignores drag moves
		if (dataModel.isMode(ToolMode.BUCKET_FILL)) {
			return;
		}
		// only process drag moves with target range
		if (touchMode == Enums.GestureMode.DRAW
		        || (lastEventX >= 0 && lastEventY >= 0
		        && (Math.abs(lastEventX - event.getX()) >= squareSize
		        || Math.abs(lastEventY - event.getY()) >= squareSize))) {
			// handle drag event for block selection

			if (dataModel.isBlockMode(Enums.DrawMethod.BLOCK)) {
				// The selection is rebuilt from the down point on every move, so it always spans
				// anchor to finger.
				clearSelection();

				selectionRect.left = screenToCellX(downX);
				selectionRect.top = screenToCellY(downY);
				selectionRect.right = screenToCellX(event.getX());
				selectionRect.bottom = screenToCellY(event.getY());
				// A sorted copy is needed for the intersection test because the live rect may run
				// right-to-left or bottom-to-top.
				selectionRectCopy.set(selectionRect);
				selectionRectCopy.sort();
				if (!GriddlerUtils.rectsIntersect(selectionRectCopy, gridBounds)) {
					clearSelection();
				} else {
					clampSelection();
				}

				// After the selection has been cleared these store -1.
				dataModel.setSelectedX(selectionRect.right);
				dataModel.setSelectedY(selectionRect.bottom);
			} else {
				// update cell at location
				handleTouchAt(event, true);
			}
			// Recorded only for handled moves, so the one-square threshold is measured from the
			// last cell change.
			lastEventX = event.getX();
			lastEventY = event.getY();
		}
	}

	/**
	 * View-relative pixel position of a cell's left edge: with squareSize 20, originX 10, marginX
	 * 40 and no scroll, cell 3 maps to 110.
	 */
	public float cellToScreenX(int cellX) {
		return cellX * squareSize + originX + marginX - getScrollX();
	}

	public float cellToScreenY(int cellY) {
		return cellY * squareSize + originY + marginY - getScrollY();
	}

	/**
	 * Limits a scroll position using originX as one bound and, as the other, contentRight minus
	 * the width left after originX and any visible scrollbar; see clamp for how the two bounds are
	 * applied.
	 */
	public float clampX(float x) {
		return clamp(x, originX, contentRight - (getWidth() - originX - getVerticalScrollbarWidth()));
	}

	public float clampY(float y) {
		return clamp(y, originY, contentBottom - (getHeight() - originY - getHorizontalScrollbarHeight()));
	}

	/**
	 * On release in block mode, writes every cell of the inclusive selection, honoring the
	 * conflict policy, then clears the selection whether or not anything changed.
	 */
	public void fillBlockSelection(MotionEvent event) {
		if (dataModel.isBlockMode(Enums.DrawMethod.BLOCK) && hasSelection()) {
			// Direction flags: 1 steps forward, 0 steps backward, as in drawCells.
			int w = (selectionRect.left < selectionRect.right) ? 1 : 0;
			int h = (selectionRect.top < selectionRect.bottom) ? 1 : 0;
			int cx = selectionRect.left;
			int cy;
			boolean cellChanged = false;
			// Preference h4 holds the conflict policy: OVERWRITE edits every cell, SKIP edits only
			// cells equal to the anchor.
			Enums.ConflictPolicy blockDrawMode = (Enums.ConflictPolicy)dataModel.getPref(R.string.h4);
			boolean breakLoop = false;
			// Cloned before any edit, so SKIP compares against the anchor's value from before the
			// fill even after the anchor itself changes.
			TouchInput initialCell = dataModel.getCell(
					selectionRect.left, selectionRect.top).clone();
			// The context mode is taken once from the anchor, so every cell in the block gets the
			// same tool.
			ToolMode targetMode = modeForCell(initialCell);
            while (!breakLoop && (w != 0 ? cx <= selectionRect.right : cx >= selectionRect.right)) {
                cy = selectionRect.top;
                while (!breakLoop && (h != 0 ? cy <= selectionRect.bottom : cy >= selectionRect.bottom)) {
                    // Checked before each cell, so the fill stops right where the checkpoint
                    // override starts and keeps the cells already written.
                    if (dataModel.isOverridingCheckpoint()) {
                        // show an info modal indicating what happened and stop filling
                        new MaterialAlertDialogBuilder(getContext())
                                .setTitle(R.string.block_limit_title)
                                .setMessage(getContext().getString(R.string.block_limit_message, 200))
                                .setPositiveButton(R.string.ok, null)
                                .show();
                        // The flag ends the outer loop too, since the break only leaves the inner
                        // one.
                        breakLoop = true;
                        break;
                    }
                    // handle block draw mode action
                    boolean updateCell;
                    switch (blockDrawMode) {
                        case OVERWRITE:
                            // if context sensitive mode is selected, match each cell
                            // to context processor
                            updateCell = dataModel.getSetting(R.string.q4) 
                                    ? applyToolAt(cx, cy, targetMode)
                                    : applyEditAt(cx, cy);
                            cellChanged |= updateCell;
                            break;
                        case SKIP:
                            // only change cells matching the first selected cell
                            if (initialCell.equals(dataModel.getCell(cx, cy))) {
                                // if context sensitive mode is selected, match each cell
                                // to context processor
                                updateCell = dataModel.getSetting(R.string.q4)
                                        ? applyToolAt(cx, cy, targetMode)
                                        : applyEditAt(cx, cy);
                                cellChanged |= updateCell;
                            }
                            break;
                        // Any other policy leaves every cell unchanged.
                        default:
                            break;
                    }
                    cy += h != 0 ? 1 : -1;
                }
                cx += w != 0 ? 1 : -1;
            }
			// apply a little aural feedback to this action if cells changed
			if (cellChanged) {
				// The sound plays only if at least one cell really changed.
				getGrApplication().playSound(R.raw.block_fill);
			}
			// clear selection for all modes
			clearSelection();
		}
	}

	/**
	 * Empty hook run on every touch-down, before the long press is scheduled.
	 */
	public void onTouchDown(MotionEvent event) {
		
	}

	/**
	 * Runs on the UI thread, posted by LongPressTask, and treats the held point as the first cell
	 * of a drag.
	 */
	public void onTouchDragStart(MotionEvent event) {
		handleTouchAt(event, true);
	}

	/**
	 * A plain tap: any selection is dropped and the touched cell is handled as a non-drag edit.
	 */
	public void onTouchDragEnd(MotionEvent event) {
        clearSelection();
        handleTouchAt(event, false);
	}
	
	public boolean handleTouchAt(MotionEvent event, boolean dragging) {
	    return handleTouchAt(event.getX(), event.getY(), dragging);	    
	}

	/**
	 * Scales by the ratio of the current to the previous finger distance: 220 over 200 turns a 20
	 * px square into 22 px, within setSquareSize's 1 to 500 clamp.
	 */
	public void onZoom(MotionEvent event, float pinchDistance) {
		// scale view according to delta value
		float deltaScale = pinchDistance / pinchStartDistance;
		float newSize = squareSize * deltaScale;
		setSquareSize(newSize);
		updateLayout(getWidth(), getHeight());
	}

	/**
	 * Any coordinate at 0 or above counts as a selection; clearSelection is the only place shown
	 * that sets all four to -1.
	 */
	public final boolean hasSelection() {
		return selectionRect.left >= 0 || selectionRect.right >= 0
				|| selectionRect.top >= 0 || selectionRect.bottom >= 0;
	}

	/**
	 * Records the target as the selected cell. Block drags change nothing here, since the block is
	 * written on release. A tap with q4 on uses the cell's context mode; everything else uses the
	 * current mode.
	 */
	public boolean applyCellAt(boolean dragging, int xCell, int yCell) {
		dataModel.setSelectedX(xCell);
		dataModel.setSelectedY(yCell);
		if (dataModel.isBlockMode(Enums.DrawMethod.BLOCK) && dragging) {
			return false;
		} else if (!dragging && dataModel.getSetting(R.string.q4)) {
			// handle cell draw action
			return applyToolAt(xCell, yCell, cellModeAt(xCell, yCell));
		} else {
			return applyEditAt(xCell, yCell);
		}
	}

	/**
	 * -1 in all four fields is the "no selection" marker that hasSelection tests for.
	 */
	public void clearSelection() {
		selectionRect.left = selectionRect.top = selectionRect.right
				= selectionRect.bottom = -1;
	}

	/**
	 * With r4 off, a diagonal drag is cut to a single line along its longer axis; on a tie it
	 * becomes horizontal. Then every corner is clamped into the grid.
	 */
	public final void clampSelection() {
		// restrict selection to a single line unless rectangles are allowed
		if (!dataModel.getSetting(R.string.r4)) {
			int dx = Math.abs(selectionRect.left - selectionRect.right);
			int dy = Math.abs(selectionRect.top - selectionRect.bottom);
			// Example: left 2, right 6, top 1, bottom 3 gives dx 4 and dy 2, so bottom becomes 1
			// and the row from column 2 to 6 remains.
			if (dx != 0 && dy != 0) {
                if (dx < dy) {
                    selectionRect.right = selectionRect.left;
                } else {
                    selectionRect.bottom = selectionRect.top;
                }
			}
		}
		// Clamping keeps the anchor/end order, so a reversed selection stays reversed.
		if (selectionRect.left < 0) {
			selectionRect.left = 0;
		}
		if (selectionRect.left >= dataModel.getWidth()) {
			selectionRect.left = dataModel.getWidth() - 1;
		}
		if (selectionRect.right < 0) {
			selectionRect.right = 0;
		}
		if (selectionRect.right >= dataModel.getWidth()) {
			selectionRect.right = dataModel.getWidth() - 1;
		}
		if (selectionRect.top < 0) {
			selectionRect.top = 0;
		}
		if (selectionRect.top >= dataModel.getHeight()) {
			selectionRect.top = dataModel.getHeight() - 1;
		}
		if (selectionRect.bottom < 0) {
			selectionRect.bottom = 0;
		}
		if (selectionRect.bottom >= dataModel.getHeight()) {
			selectionRect.bottom = dataModel.getHeight() - 1;
		}
	}

	public GrApplication getGrApplication() {
		return (GrApplication) getContext().getApplicationContext();
	}

	/**
	 * Context-sensitive mode of the cell at the given grid position.
	 */
	public ToolMode cellModeAt(int cx, int cy) {
		// handle cell value for context sensitive cell application
		return modeForCell(dataModel.getCell(cx, cy));
	}
	/**
	 * Only DRAW mode is context-sensitive: an empty cell draws, a filled non-marker cell becomes a
	 * marker, and a marker is erased. Any other mode is returned unchanged.
	 */
	public ToolMode modeForCell(TouchInput cell) {
		// retrieve target mode for cell context sensitivity mode
		ToolMode modeTarget = dataModel.getMode();
		// Reads getMode again instead of returning modeTarget; both hold the same mode here.
		if (modeTarget != ToolMode.DRAW) {
			return dataModel.getMode();
		}
		// ignore if cell is not interactable
		if (!cell.isFilled(true)) {
			// process cell as a normal draw cell
		} else if (cell.getShape() != ShapeOption.EMPTY_CELL_MARKER) {
			modeTarget = ToolMode.EMPTY_CELL_MARKER;
		} else {
			modeTarget = ToolMode.ERASER;
		}
		return modeTarget;
	}
	
	public void updateLayout(int width, int height) {
		// Text scales with the cells. The origin centres grid plus margin: width 400, 10 columns
		// of 20 and marginX 60 gives originX 70, and a grid wider than the view gives a negative
		// origin.
		paint.setTextSize(squareSize * 0.7f);

		// fit image area to screen area
		originX = (width - dataModel.getWidth() * squareSize - marginX) / 2;
		originY = (height - dataModel.getHeight() * squareSize - marginY) / 2;
	}

	/**
	 * Recomputes the square size for the given area, resets scroll to the top-left corner and
	 * re-centres the grid.
	 */
	public void fitToView(int width, int height) {
		// reset zoom to field render size
		float newSquareSize = computeSquareSize(width, height);
		setSquareSize(newSquareSize);
		scrollTo(0, 0);
		updateLayout(width, height);
	}
	
	public abstract float computeSquareSize(int width, int height);
	public abstract boolean handleTouchAt(float x, float y, boolean dragging);
	public abstract void drawContent(Canvas canvas);


	/**
	 * Lets the next three layout passes refit the grid again.
	 */
	public void resetLayoutPassCount() {
	    layoutPassCount = 0;
	}

	/**
	 * Resetting before requestLayout means the layout that follows refits the grid.
	 */
	public void refreshSize() {
	    resetLayoutPassCount();
	    requestLayout();
	}
	
	/**
	 * Scrolls just enough that the given cell's square lies inside the visible rect. A negative
	 * index first snaps that axis back to zero.
	 */
	public void scrollToVisible(int cellX, int cellY) {
	    if (cellX < 0) {
	        setScrollX(0);
	    }
	    if (cellY < 0) {
	        setScrollY(0);
	    }
	    
        // Allocated per call and filled by getLocalVisibleRect in the view's own coordinates.
        Rect clip = new Rect();
        getLocalVisibleRect(clip);
        // With G4 on the root board, the clip's left and top edges are moved inward by the header
        // area, so a cell under the headers counts as hidden.
        if (dataModel.getSetting(R.string.G4)
                && dataModel.isRoot()) {
            clip.left += (int)(originX + marginX);
            clip.top += (int)(originY + marginY);
        }
	    // Adding the scroll back gives content coordinates, the same space as the clip rect.
	    int left = (int)cellToScreenX(cellX) + getScrollX();
	    int top = (int)cellToScreenY(cellY) + getScrollY();
	    int right = left + (int)squareSize;
	    int bottom = top + (int)squareSize;
	    
	    
        // At most one scroll per edge; a cell larger than the clip is first aligned on its left
        // and top, then moved again by the right and bottom checks.
        if (clip.left > left){
            scrollBy(left - clip.left, 0);
        }
        if (clip.right < right){
            scrollBy(right - clip.right, 0);
        }
        if (clip.top > top){
            scrollBy(0, top - clip.top);
        }
        if (clip.bottom < bottom){
            scrollBy(0, bottom - clip.bottom);
        }
	}
	
	/**
	 * View update listener implementation.
	 * 
	 * Reset view zoom to grid size - based off of grid size, keeping all columns and rows visible at once.
	 * Only executes on the first three layout passes.
	 * 
	 */
	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom,
			int oldLeft, int oldTop, int oldRight, int oldBottom) {
		// Scrollbar size follows the view on every layout change, while refitting is limited by
		// the counter.
		updateScrollBarSize(getWidth(), getHeight());
		
		// Refitting only on the early passes stops later layout changes from undoing the user's
		// zoom and scroll.
		if (layoutPassCount < 3) {
			fitToView(getWidth(), getHeight());
			layoutPassCount++;
		}
		
	}
	
	@Override
	public void onDataChanged(ActionEvent event) {
		// Only these four events change what this view draws; other events are ignored.
		if (event == ActionEvent.DPAD || event == ActionEvent.SOLUTION
				|| event == ActionEvent.TIP || event == ActionEvent.DRAG_MODE) {
			if (event == ActionEvent.DRAG_MODE) {
				updateScrollBars();
			}
			// invalidate is called directly on the main thread; from other threads it is posted to
			// the main thread.
			if (Looper.getMainLooper().isCurrentThread()) {
				invalidate();
			} else {
				post(this::invalidate);
			}
			// A tip may have filled the last wrong cell, so completion is checked after each one.
			if (event == ActionEvent.TIP) {
				tryFinish();
			}
		}
	}

	@Override
	public final void onDraw(Canvas canvas) {
	    
	    // Times drawContent for the optional debug overlay.
	    long time = System.currentTimeMillis();
	    
	    drawContent(canvas);
		
		// The overlay keeps its figures in the model's extras: idt is the first draw time, cdt the
		// latest, .dc a draw counter and adt a running average. Keys starting with a dot are
		// counted but not shown.
		if (dataModel.getSetting(R.string.pref_debug_overlay)) {
            int elapsed = (int)(System.currentTimeMillis() - time);
            int total = 0;
            // The first timed draw only records idt, so startup cost stays out of the average.
            if (dataModel.getExtra("idt") == null) {
                dataModel.putExtra("idt", elapsed);
            } else {
                dataModel.putExtra("cdt", elapsed);
                total = dataModel.getExtra(".dc") == null
                        ? 0
                        : (Integer)dataModel.getExtra(".dc");
                dataModel.putExtra(".dc", total + 1);
                // The average starts at the fourth counted draw and is then kept as a running
                // mean: adt 10 over 4 draws plus a 15 ms draw gives (40 + 15) / 5 = 11.
                if (total == 3) {
                    dataModel.putExtra("adt", (float)elapsed);
                } else if (total > 3) {
                    dataModel.putExtra("adt", ((Float)dataModel.getExtra("adt") * total + elapsed) / (total + 1));
                }
            }
            Debug.getMemoryInfo(memoryInfo);
            dataModel.putExtra("mem", "total->" + memoryInfo.getTotalPss() +
                    ", heap->" + memoryInfo.dalvikPss + "\n" +
                    "native->" + memoryInfo.nativePss +
                    ", other->" + memoryInfo.otherPss);
            float size = paint.getTextSize();
		    paint.setTextSize(50.0f);
		    paint.setStyle(Style.FILL);
		    paint.setColor(Color.RED);
		    total = 0;
            // Counts every shown line first, so the block can be stacked up from the bottom edge.
            for (String k : (Set<String>) dataModel.getExtras().keySet()) {
                if (!k.startsWith(".")) {
                    total += dataModel.getExtra(k).toString().split("\n").length;
                }
            }
		    for (String x : (Set<String>) dataModel.getExtras().keySet()) {
		        if (x.startsWith(".")) {
                    continue;
                }
		        String[] t = dataModel.getExtra(x).toString().split("\n");
		        String s = x + ": ";
		        for (int i = 0; i < t.length; i++) {
		            float left = getScrollX();
		            // total counts down per line, so the first line sits highest and the last sits
		            // one text height above the bottom of the view.
		            float top = getScrollY() + getHeight() - total-- * paint.getTextSize();
		            if (i == 0) {
		                canvas.drawText(s + t[i], left, top, paint);
		            } else {
		                // Continuation lines are indented by the width of the "key: " label so
		                // they line up under the first line's value.
		                canvas.drawText(t[i], left + measureText(s).right, top, paint);
		            }
		        }
		    }
		    Log.i(logTag, dataModel.getExtras().toString());
            paint.setTextSize(size);
        }
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Movement shorter than this slop from the down point counts as a tap, not a drag.
		float touchSlop = getResources().getDimension(R.dimen.touch_slop);
		// handle touch enter parameters
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		// A touch-down inside a visible scrollbar strip starts a scrollbar drag for that axis;
		// anywhere else starts a draw gesture.
		case MotionEvent.ACTION_DOWN:
	        // update modes based on focus area
	        if (event.getX() > getWidth() - getVerticalScrollbarWidth()) {
	            touchMode = Enums.GestureMode.SCROLL_VERT;
	        } else if (event.getY() > getHeight() - getHorizontalScrollbarHeight()) {
	            touchMode = Enums.GestureMode.SCROLL_HORI;
	        } else {
                touchMode = Enums.GestureMode.DRAW;
	        }
			// Both the last and the down positions start at the touch point.
			lastX = downX = event.getX(0);
			lastY = downY = event.getY(0);
			
			// handle down event
			onTouchDown(event);

			// start timing for long press event
			MotionEvent longMotionEvent = MotionEvent.obtain(event);
			// Only one long press can be pending; the copied event is handed to LongPressTask,
			// which recycles it after starting the drag.
			if (longPressTask == null) {
				longPressCancelled = false;
				
				// no long press in the scroll bar region
				if (downX < getWidth() - getVerticalScrollbarWidth()
						&& downY < getHeight() - getHorizontalScrollbarHeight()) {
					// Fires after 300 ms unless a move past the slop, a second finger or a lift
					// sets longPressCancelled first.
					longPressTask = new LongPressTask(this, longMotionEvent);
					getGrApplication().scheduleTask(longPressTask, 300);
				}
			}
			// Seeds the drag threshold in handleDragMove.
			lastEventX = event.getX();
			lastEventY = event.getY();

			break;

		// A second finger cancels any long press and drops the selection; whether the gesture
		// scrolls or zooms is left to the next moves.
		case MotionEvent.ACTION_POINTER_DOWN:
			
			// cancel long press task
			longPressCancelled = true;
			
			// start a two finger gesture
			pinchStartDistance = GriddlerUtils.getPinchDistance(event);
			lastSecondX = secondDownX = event.getX(1);
			lastSecondY = secondDownY = event.getY(1);
			// Undecided until the fingers' motion shows whether they move together or apart.
			touchMode = Enums.GestureMode.ZOOM_OR_SCROLL;
			
			clearSelection();
			invalidate();
			
			break;

		// Nothing reacts until either finger leaves the slop around its own down point.
		case MotionEvent.ACTION_MOVE:
			
			// only react once a pointer has moved past the touch slop
			if (GriddlerUtils.isDistanceGreater(downX, event.getX(), downY, event.getY(), touchSlop)
					|| (event.getPointerCount() > 1 && GriddlerUtils.isDistanceGreater(secondDownX, event.getX(1), secondDownY, event.getY(1), touchSlop))) {
				// cancel long press task
				longPressCancelled = true;
				
				// The new distance becomes the base, so each move scales by its own small ratio.
				if (touchMode == Enums.GestureMode.ZOOM) {
					float pinchDistance = GriddlerUtils.getPinchDistance(event);
					onZoom(event, pinchDistance);
					pinchStartDistance = pinchDistance;
				} else if (touchMode == Enums.GestureMode.SCROLL) {
					// scroll content
					float x = getScrollX() + lastX - event.getX(0);
					float y = getScrollY() + lastY - event.getY(0);
					// Content follows the finger: moving it left by 30 px adds 30 to the scroll,
					// and clampX/Y keep the grid inside its bounds.
					scrollTo((int)clampX(x), (int)clampY(y));
				} else if (touchMode == Enums.GestureMode.SCROLL_VERT) {
	                // scroll content
	                float y = clampY(getScrollY()
	                        - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, lastY - event.getY(0)
	                                , getResources().getDisplayMetrics()));
	                // Scrollbar drags run the other way: moving down scrolls down, and the pixel
	                // delta is passed through a dp conversion.
	                scrollTo(getScrollX(), (int)y);
				} else if (touchMode == Enums.GestureMode.SCROLL_HORI) {
	                // scroll content
	                float x = clampX(getScrollX()
	                        - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, lastX - event.getX(0)
	                                , getResources().getDisplayMetrics()));
	                scrollTo((int)x, getScrollY());
				} else if (touchMode == Enums.GestureMode.DRAW) {
					// In scroll pointer mode, a draw gesture becomes a scroll once past the slop,
					// and the hint starts after the current event.
					if (dataModel.isPointerMode(Enums.ControlMode.SCROLL)) {
						touchMode = Enums.GestureMode.SCROLL;
						post(this::startScrollHint);
					} else {
						handleDragMove(event);
					}
				} else if (touchMode == Enums.GestureMode.DRAG) {
					handleDragMove(event);
				} else if (touchMode == Enums.GestureMode.ZOOM_OR_SCROLL) {
					if (event.getPointerCount() > 1) {
						// parallel movement scrolls, opposite movement zooms
						float x1 = (event.getX()) - downX;
						float y1 = (event.getY()) - downY;
						float x2 = event.getX(1) - secondDownX;
						float y2 = event.getY(1) - secondDownY;
						// Angle between the two fingers' displacement vectors from their down
						// points: both moving right gives 0, moving apart gives pi.
						double theta = Math.acos((x1 * x2 + y1 * y2)
								/ (Math.hypot(x1, y1) * Math.hypot(x2, y2)));
						theta = Math.abs(theta);
						// NaN comes up when either finger has not moved, since the vector length
						// is zero; the mode then stays undecided.
						if (!Double.isNaN(theta)) {
							// Under 60 degrees scrolls, over 120 zooms, and anything between waits
							// for the next move.
							if (theta < Math.PI / 3) {
								touchMode = Enums.GestureMode.SCROLL;
							} else if (theta > Math.PI * 2 / 3) {
								touchMode = Enums.GestureMode.ZOOM;
							}
						}
					} else {
						touchMode = Enums.GestureMode.NONE;
					}
				}
				invalidate();
			}
			// Updated even for moves inside the slop, so scroll deltas are always measured against
			// the previous event.
			lastX = event.getX(0);
			lastY = event.getY(0);
			if (event.getPointerCount() > 1) {
				lastSecondX = event.getX(1);
				lastSecondY = event.getY(1);
			}
			
			break;
		// Lifting one finger of two ends the gesture entirely; the remaining finger does nothing
		// until a new touch-down.
		case MotionEvent.ACTION_POINTER_UP:
			
			// cancel long press task
			longPressCancelled = true;
			
			// Ending a zoom is the moment the block-selection help may appear.
			if (touchMode == Enums.GestureMode.ZOOM) {
				showBlockSelectionHelp();
			}
			touchMode = Enums.GestureMode.NONE;
			lastSecondY = secondDownY = lastSecondX = secondDownX = 0;
			invalidate();
			
			break;
		// Ends the gesture: a draw that stayed inside the slop is a tap; a long-press drag or a
		// moved draw tries the block fill, which does nothing outside block mode or without a
		// selection.
		case MotionEvent.ACTION_UP:
			
			// cancel long press task
			longPressCancelled = true;
			
			// A DRAG from a long press never counts as a tap, even if the finger did not move.
			if (touchMode == Enums.GestureMode.DRAG || touchMode == Enums.GestureMode.DRAW) {
				if (touchMode != Enums.GestureMode.DRAG
						&& !GriddlerUtils.isDistanceGreater(downX, event.getX(),
                        downY, event.getY(),
                        touchSlop)) {
					// handle as a single tap
					onTouchDragEnd(event);
                } else {
				    // fill block value
                    fillBlockSelection(event);
				}
                // notify listener inputs
                dataModel.notifyListeners(ActionEvent.BAR_DATA);
			} else if (touchMode == Enums.GestureMode.ZOOM) {
				showBlockSelectionHelp();
			} else if (touchMode == Enums.GestureMode.SCROLL) {
				// scroll ending is used as scroll dismiss event
				dataModel.notifyListeners(ActionEvent.SOLUTION);
			}
			touchMode = Enums.GestureMode.NONE;
			// lastEventX/Y are not reset here; the next touch-down sets them.
			lastY = downY = lastX = downX = 0;
			
			invalidate();
			
			break;
		}
		// Every event is consumed, so this view receives the full gesture stream.
		return true;
	}
	
	/**
	 * Haptics follow the app's t4 setting alone: when it is off nothing fires, and when it is on
	 * the system-wide setting is overridden.
	 */
	@Override
	public boolean performHapticFeedback(int feedbackConstant, int flags) {
	    return dataModel.getSetting(R.string.t4)
	            && super.performHapticFeedback(feedbackConstant, flags | HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
	}

	/**
	 * Shows the block-selection help sheet once per view, in block-selection mode, unless the user
	 * dismissed it for good.
	 */
	public void showBlockSelectionHelp() {
		// prompt for information on use of this mode
		if (!helpShown && dataModel.isPointerMode(Enums.ControlMode.BLOCK_SELECTION)
				&& !dataModel.getSetting(R.string.pref_block_help_dismissed)) {
			helpShown = true;
			try {
				// show only the last paragraph of the help text
				String html = getContext().getString(R.string.help_text);
				// Keeps the text from the last "<b>" up to the last "<br><br>"; if either is
				// missing, substring throws and the catch below only logs it.
				int start = html.lastIndexOf("<b>");
				int end = html.lastIndexOf("<br><br>");
				html = html.substring(start, end);

				BottomSheetBuilder sb = new BottomSheetBuilder(getContext())
                        .setTitle(R.string.block_selection_title)
                        .addMessage(Html.fromHtml(html)
                                , new GrHelpView.LinkTouchHandler(topic -> {
                                getContext().startActivity(new Intent(getContext(), GrHelpActivity.class)
                                        .putExtra("id", topic));
                                return true;
                        }))
                        .addButton(R.string.ok)
                        .addButton(R.string.do_not_show_again, v -> {
                        dataModel.setPref(R.string.pref_block_help_dismissed, true);
                    })
                        .addButton(R.string.settings, v -> {
                        ((GridActivity)GriddlerUtils.findActivity(getContext(), GridActivity.class))
                        .getSettingsLauncher()
                        .launch(new Intent(getContext(), GrSettingsActivity.class)
                                .putExtra("settings_mode", Enums.ScreenType.PLAYVIEW.ordinal()));
                    });
				sb.show();
			} catch (Throwable t) {
				// Any failure building or showing the sheet is logged, and the gesture goes on
				// without it.
				Log.e(logTag , "Error", t);
			}
		}
	}

	/**
	 * Inverse of cellToScreenX. floor, not a cast, makes points left of the grid negative: -0.5
	 * cells becomes -1, not 0.
	 */
	public int screenToCellX(float x) {
		return (int) Math.floor((x + getScrollX() - originX - marginX)
				/ squareSize);
	}

	public int screenToCellY(float y) {
		return (int) Math.floor((y + getScrollY() - originY - marginY)
				/ squareSize);
	}

	/**
	 * Set a new data model for this view
	 * @param dataModel data model to view.
	 */
	public void setDataModel(GridState dataModel) {
		// The view registers itself to get onDataChanged calls from this model.
		this.dataModel = dataModel;
		dataModel.addListener(this);
		// A starting size so all metrics exist before the first layout pass sets the fitted size.
		setSquareSize(10);
		// Right and bottom equal width and height, one past the last cell index.
		this.gridBounds = new Rect(0, 0, dataModel.getWidth(),
				dataModel.getHeight());
	}

	/**
	 * Set the base fillSize for various rendered items in this view.
	 * @param size fillSize of square grid cell.
	 */
	public void setSquareSize(float size) {
		// Clamped to 1 to 500 px, then every metric below is derived from it, so a change to one
		// metric belongs here.
		squareSize = MathUtils.clamp(size, 1f, 500f);
		padding = squareSize * 0.4f;
		// field scaling measures
		if (this instanceof GridView) {
			// Only GridView computes header margins; other subclasses keep whatever marginX/Y they
			// already had.
			headerWidth = dataModel.getRowHintCount() * squareSize;
            headerHeight = dataModel.getColumnHintCountValue() * squareSize;
			marginX = headerWidth + padding;
			marginY = headerHeight + padding;
		}
		contentRight = dataModel.getWidth() * squareSize + marginX;
		contentBottom = dataModel.getHeight() * squareSize + marginY;

		// Thick lines are a tenth of a square and thin lines a twenty-sixth: a 26 px square gives
		// 2.6 px and 1 px.
		thickLineWidth = squareSize / 10f;
		gridLineWidth = squareSize / 26f;
		// The margin area less half a thick line, so the limit stops at the grid's outer border.
		scrollLimitX = marginX - thickLineWidth / 2;
		scrollLimitY = marginY - thickLineWidth / 2;
		// Fits a region with the model's aspect inside both limits. Aspect 1, limitX 99 and limitY
		// 59 give fittedWidth 59, so both ranges become 59 and the region is centred with offsetX
		// 20 and offsetY 0.
		float fittedWidth = scrollLimitY / dataModel.getAspect();
		scrollRangeX = scrollLimitX;
		scrollRangeY = scrollRangeX * dataModel.getAspect();
		if (scrollLimitX > fittedWidth) {
			scrollRangeX = fittedWidth;
			scrollRangeY = scrollLimitY;
		}
		// scaleLimit is the fitted width per grid column: 59 over a 10-column grid gives 5.9.
		scaleLimit = scrollRangeX / dataModel.getWidth();
		scrollOffsetX = (scrollLimitX - scrollRangeX) / 2;
		scrollOffsetY = (scrollLimitY - scrollRangeY) / 2;
	}

	/**
	 * Applies the current mode with no context sensitivity.
	 */
	public final boolean applyEditAt(int xCell, int yCell) {
		return applyToolAt(xCell, yCell, dataModel.getMode());
	}
	
	/**
	 * Returns whether the cell changed for draw, eraser and marker; bucket fill and color picker
	 * always report true. Eraser writes through setCell directly and skips the tip handling in
	 * applyCell.
	 */
	public final boolean applyToolAt(int xCell, int yCell, ToolMode mode) {
		TouchInput cell = dataModel.getCell(xCell, yCell);
		switch (mode) {
		case DRAW:
			return applyCell(cell, dataModel.getCurrentSolution());
		case ERASER:
			return dataModel.setCell(xCell, yCell, TintPalettes.ERASER);
		case EMPTY_CELL_MARKER:
			return applyCell(cell, TintPalettes.MARKER);
		case BUCKET_FILL:
			// The target is copied first, so the fill compares against the clicked cell's value
			// from before any cell changes.
			floodFill(new TintPalette(cell.getPalette()), xCell, yCell);
            return true;
		case COLOR_PICKER:
			// make sure the cell is not the marker.
			// if it is, then just the eraser is selected
			if (cell.getPalette().getShapeType() == ShapeOption.EMPTY_CELL_MARKER) {
				dataModel.selectSolution(TintPalettes.ERASER);
			} else {
				dataModel.selectSolution(cell.getPalette());
			}
			return true;
		default:
		}
		return false;
	}

	/**
	 * Returns the model's own result for whichever tint was applied.
	 */
	public final boolean applyCell(TouchInput cell, TintPalette tint) {
	    // On the root board with tips enabled, a change that differs from the cell's cross palette
	    // uses up a tip and applies the cross palette instead of the requested tint. Once tips
	    // reach zero, changes are applied as requested.
	    if (dataModel.isRoot() && dataModel.getSetting(R.string.e4) 
	            && !tint.equals(cell.getCrossPalette())) {
	        // changes that do not match the solution consume a tip while tips remain
	        if (dataModel.getTotalTips() <= 0) {
	            return dataModel.applyCell(cell, tint);
	        } else {
	            // consume a tip and mark the cell correctly
	            dataModel.setSelectedCell(cell);
	            boolean result = dataModel.applyCell(cell, cell.getCrossPalette());
	            
	            dataModel.useTip();
                // update bar displays when using a tip
                dataModel.notifyListeners(ActionEvent.BAR_DATA);
	            
	            // show a dialog once no tips remain
	            if (dataModel.getTotalTips() == 0 && !dataModel.isAnimating()) {
	                dataModel.showDialog(GriddlerUtils.findActivity(getContext(), GridActivity.class));
	            }
	            return result;
	        }
	    } else {
	        return dataModel.applyCell(cell, tint);
	    }
	}

	/**
	 * Breadth-first fill: cells equal to the target are changed to the selected palette and their
	 * four neighbors are queued. Keys are parsed back by splitting on ':', and off-grid neighbors
	 * are queued but rejected when taken out.
	 */
	public final void floodFill(TintPalette targetValue, int xCell, int yCell) {
		// Each key is examined once, which also ends the fill when the fill value equals the
		// target and cells would match forever.
		Set<String> progress = new HashSet<String>();
		// Used as a FIFO queue through offer, add and poll.
		LinkedList<String> tmpStack = new LinkedList<String>();
		tmpStack.offer(Enums.DataKey.SOLUTION.key(xCell, yCell));
		// process queued cells until no matching neighbors remain
		while (!tmpStack.isEmpty()) {
			String key = tmpStack.poll();
			if (!progress.contains(key)) {
				String[] cord = key.split(":");
				int cx = Integer.parseInt(cord[0]);
				int cy = Integer.parseInt(cord[1]);
				if (GriddlerUtils.isInRange(cx, 0, dataModel.getWidth() - 1)
						&& GriddlerUtils.isInRange(cy, 0, dataModel.getHeight() - 1)
						&& dataModel.getCell(cx, cy).equals(targetValue)) {
				    dataModel.getCurrentSolution();
                    // process updates to cell
				    dataModel.setCell(cx, cy, fillValue.set(dataModel.getSelectedType(), dataModel.getSelectedColors()));
					// queue neighbors
					tmpStack.add(Enums.DataKey.SOLUTION.key(cx + 1, cy));
					tmpStack.add(Enums.DataKey.SOLUTION.key(cx - 1, cy));
					tmpStack.add(Enums.DataKey.SOLUTION.key(cx, cy + 1));
					tmpStack.add(Enums.DataKey.SOLUTION.key(cx, cy - 1));
				}
				// Marked as seen whether or not it matched, so non-matching cells are also checked
				// once.
				progress.add(key);
			}
		}
	}

	/**
	 * Runs only when the model reports solved. Puzzles with an id are marked finished and
	 * reloaded, saved only on first completion, and counted in the cloud when the source is the
	 * application; puzzles without an id go to finishPuzzle.
	 */
	public boolean tryFinish() {
		// Captured before marking finished, so the save and finishPuzzle can tell a first
		// completion from a repeat.
		boolean completed = dataModel.getFinished() > 0;
		// complete puzzle when solution is matched
		if (dataModel.isSolved()) {
			if (dataModel.getPuzzleId() >= 0L) {
				dataModel.setFinished(true);
				((GridActivity)GriddlerUtils.findActivity(getContext(), GridActivity.class))
				        .reloadPuzzle(dataModel.getPuzzleId(), false);
				if (!completed) {
				    dataModel.save(false, null);
				}
				if (dataModel.getSource() == Enums.SourceEnum.APPLICATION) {
				    // queue counters update
				    getGrApplication().updateCloudCounter(dataModel.getPuzzleId()
				            , "finish_count", 1);
				}
			} else {
				((GridActivity)GriddlerUtils.findActivity(getContext(), GridActivity.class))
                    .finishPuzzle(!completed, true);
			}
		}
		// Reflects the state after any finishing above.
		return dataModel.getFinished() > 0;
	}
	
    /**
     * A scrollbar that has nothing to scroll reports zero width, so the touch hit tests and clampX
     * do not reserve room for it.
     */
    @Override
    public int getVerticalScrollbarWidth() {
        return computeVerticalScrollRange() > getHeight()
                ? super.getVerticalScrollbarWidth()
                : 0;
    }
    /**
     * Same rule for the horizontal bar: zero height when the content fits the width.
     */
    @Override
    public int getHorizontalScrollbarHeight() {
        return computeHorizontalScrollRange() > getWidth()
                ? super.getHorizontalScrollbarHeight()
                : 0;
    }

	/**
	 * With a negative offset, the position is kept between offset and range: offset -50 and range
	 * 300 turn 400 into 300 and -80 into -50. Otherwise the offset is tested first as an upper
	 * limit and the range then as a lower one.
	 */
	public final float clamp(float position, float offset, float range) {
		return offset < 0
				? (position < offset
				? offset
				: (position > range
				? range
				: position))
				: (position > offset
				? offset
				: (position < range
				? range
				: position));
	}

    /**
     * Resizes the scrollbars to the current view size, run when the drag mode changes.
     */
    public void updateScrollBars() {
        updateScrollBarSize(getWidth(), getHeight());
    }
    
	public void updateScrollBarSize(int w, int h) {
	    // The bar size is the W4 option's factor times the view's shorter side.
	    setScrollBarSize((int)(((Enums.SizeOption)dataModel.getPref(R.string.W4)).getSizeFactor() * Math.min(w, h)));
	    
        // update scroll bar style
        setVerticalScrollBarEnabled(dataModel.getPref(R.string.W4) != Enums.SizeOption.NONE);
        // Both bars are shown unless W4 is NONE.
        setHorizontalScrollBarEnabled(dataModel.getPref(R.string.W4) != Enums.SizeOption.NONE);
	}

}
