/*
 * Edits the board directly: each touch or drag point maps to a cell and is applied there, with a
 * fill sound when the cell changes. The scroll overrides center a grid smaller than the view. The
 * square size is chosen so the whole grid fits with a small margin. Drawing layers the background,
 * grid lines, cells, an optional row-and-column highlight, then labels and a scroll hint.
 */
package com.dralevan.griddlersplus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;

import unnamed.TouchInput;

/**
 * Grid board view in which touched cells are changed directly.
 * 
 */
public class NewGridView extends GridBoardView {

	public NewGridView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public NewGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * No setup is needed when a drag begins, since handleTouchAt applies each point as it arrives.
	 */
	@Override
	public void onTouchDragStart(MotionEvent e) {
	}

	@Override
	public boolean handleTouchAt(final float x, final float y,
		final boolean dragging) {
		int posX = screenToCellX(x);
		int posY = screenToCellY(y);
		// Points outside the grid are ignored, but the touch is still reported as handled; sound
		// plays only when applyCellAt reports a change.
		if (posX >= 0 && posX < dataModel.getWidth() && posY >= 0
			&& posY < dataModel.getHeight()) {
			if (applyCellAt(dragging, posX, posY))
				getGrApplication().playSound(R.raw.block_fill);
		}
		return true;
	}


	@Override
	public int computeHorizontalScrollOffset() {
		int activeWidth = (int) contentRight;
		// Content narrower than the view sits centered, so half the spare width is added: with a
		// 1000-pixel view and 600 pixels of content, the offset is scrollX + 200.
		if (activeWidth < getWidth())
			return getScrollX() + (getWidth() - activeWidth) / 2;
		return getScrollX() - (int) originX;
	}

	@Override
	public int computeHorizontalScrollRange() {
		int activeWidth = (int) contentRight;
		if (activeWidth > getWidth())
			return activeWidth;
		if (activeWidth - getScrollX() > getWidth())
			return activeWidth - getScrollX();
		// Content no wider than the view gets a range padded by the spare width: view 1000,
		// content 600 gives 1400. The vertical methods mirror these with heights.
		return getWidth() + (getWidth() - activeWidth);
	}

	@Override
	public int computeVerticalScrollOffset() {
		int activeHeight = (int) contentBottom;
		if (activeHeight < getHeight())
			return getScrollY() + (getHeight() - activeHeight) / 2;
		return getScrollY() - (int) originY;
	}

	@Override
	public int computeVerticalScrollRange() {
		int activeHeight = (int) contentBottom;
		if (activeHeight > getHeight())
			return activeHeight;
		if (activeHeight - getScrollY() > getHeight())
			return activeHeight - getScrollY();
		return getHeight() + (getHeight() - activeHeight);
	}

	/**
	 * Computes the pixel size of a grid square based on available room. Assumes
	 * a .4x margin will be placed around the grid.
	 * 
	 * @param viewportWidth
	 *            The width of the view.
	 * @param viewportHeight
	 *            The height of the view.
	 * @return The size of each grid square in the next layout.
	 */
	@Override
	public float computeSquareSize(int viewportWidth, int viewportHeight) {
		viewportWidth -= getVerticalScrollbarWidth();
		viewportHeight -= getHorizontalScrollbarHeight();
		// Each grid dimension gets an extra 0.4 of a square. A 10 by 15 grid in 1000 by 1600
		// pixels gives about 96.2 against 103.9, and the smaller wins so both fit.
		float widthBased = viewportWidth / (dataModel.getWidth() + .4f);
		float heightBased = viewportHeight / (dataModel.getHeight() + .4f);
		return Math.min(widthBased, heightBased);
	}

	@Override
	public ToolMode modeForCell(final TouchInput lastMove) {
		if (dataModel.getMode() != ToolMode.DRAW)
			return dataModel.getMode();
		// In draw mode, a touch whose last input reports filled switches to erasing; any other
		// mode passes through unchanged.
		return lastMove.isFilled(true)? ToolMode.ERASER: ToolMode.DRAW;
	}
	
	@Override
	public void drawContent(final Canvas canvas) {
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(ColorRole.BACKGROUND.color);
		canvas.drawPaint(paint);

		drawGrid(canvas);

		drawCells(canvas, false);

		// The highlight is drawn after the cells so it overlays them.
		if (dataModel.getSetting(R.string.a5))
			drawHighlight(canvas);

		drawSizeLabel(canvas);
		drawScrollHint(canvas);
	}

	private void drawHighlight(final Canvas canvas) {
		if (dataModel.getSelectedX() < 0 || dataModel.getSelectedY() < 0)
			return;
		float startX = originX + marginX;
		float startY = originY + marginY;

		paint.setStrokeWidth(squareSize);
		paint.setColor(ColorRole.HIGHLIGHTER.color);

		// The stroke is one square wide, so adding half of it centers the line on the selected
		// column: square 40 and column 3 give startX + 140.
		float position = startX + dataModel.getSelectedX() * squareSize
			+ paint.getStrokeWidth() / 2;
		canvas.drawLine(position, startY, position, startY + dataModel.getHeight()
			* squareSize, paint);
		position = startY + dataModel.getSelectedY() * squareSize
			+ paint.getStrokeWidth() / 2;
		canvas.drawLine(startX, position, startX + dataModel.getWidth() * squareSize,
			position, paint);
	}
}
