package com.dralevan.griddlersplus;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.ColorUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import java.util.ArrayList;

/** This view class renders a single puzzle together with its row and column hints,
 * the status bars and the solution preview. It also handles touches on hints and cells.
 * @see BaseGriddlersView */
public class GriddlersView extends BaseGriddlersView {

    /* Images */
    private Bitmap tickBitmap = null; // null if the tick image could not be loaded
    /* End Images */

    public GriddlersView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GriddlersView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected float getColumnHintSize() {
        // The column hint area is one square per hint slot plus a padding gap. For example, 4
        // slots at squareSize 30 with hintPadding 10 give 130.
        return model.getMaxColumnHintCount() * squareSize + hintPadding;
    }

    /* This method is used when drawing the two background areas for column/row hints. */
    protected float getColumnHintSizeWithoutPadding() {
        return model.getMaxColumnHintCount() * squareSize;
    }

    @Override
    protected float getRowHintSize() {
        return model.getMaxRowHintCount() * squareSize + hintPadding;
    }

    /* This method is used when drawing the two background areas for column/row hints. */
    protected float getRowHintSizeWithoutPadding() {
        return model.getMaxRowHintCount() * squareSize;
    }

    @Override
    protected float clampScrollX(float x) {
        // Comparing against the current scroll tells the direction. Only the limit in that
        // direction is enforced; every other value passes through unchanged.
        if ((x - getScrollX()) < 0) {
            // The gesture was a SCROLL to the LEFT
            if (x < 0) {
                // Scrolling further to the left isn't possible.
                return 0;
            }
        } else {
            // The gesture was a SCROLL to the RIGHT
            if (model.getColumnCount() * squareSize + getRowHintSize() + offsetX - x
                    < this.getWidth() - getVerticalScrollbarWidth()) {
                // The rightmost column is already at the end of the view, so keep the
                // current horizontal scrolling.
                return getScrollX();
            }
        }
        return x;
    }

    @Override
    protected float clampScrollY(float y) {
        if ((y - getScrollY()) < 0) {
            // The gesture was a SCROLL to the TOP
            if (y < 0) {
                // Scrolling further to the top isn't possible.
                return 0;
            }
        } else {
            // The gesture was a SCROLL to the BOTTOM
            if (model.getRowCount() * squareSize + getColumnHintSize() + offsetY - y
                    < this.getHeight() - getHorizontalScrollbarHeight()) {
                // The bottom row is already at the end of the view, so keep the
                // current vertical scrolling.
                return getScrollY();
            }
        }
        return y;
    }

    @Override
    protected void onTouchDown(MotionEvent event) {
        super.onTouchDown(event);
        refreshView();
    }

    @Override
    protected void onTouchUp(MotionEvent event) {
        super.onTouchUp(event);
        refreshView();
    }

    @Override
    protected boolean handleTouchAt(float x, float y, boolean isLongClick) {
        // Compute core x position of hint areas
        float coreYPosOfColHints = offsetY;
        float coreXPosOfRowHints = offsetX;
        // With locked hints the hint areas follow the scroll. The scroll term below then cancels,
        // and hint indices become screen-relative.
        if (model.getBooleanSetting(R.string.setting_lock_hints_during_scroll)) {
            // We need to consider the scrollbar offset
            coreYPosOfColHints += getScrollY();
            coreXPosOfRowHints += getScrollX();
        }

        // Any touch clears the highlight, so drawHighlighter skips drawing until it is set again.
        highlightedColumn = -1;
        highlightedRow = -1;

        // Determine if user has clicked a row hint cell
        int colIndex = (int) Math.floor((getScrollX() + x - coreXPosOfRowHints) / squareSize);
        int rowIndex = getRowAt(y);
        if ((colIndex >= 0) && (colIndex < model.getMaxRowHintCount())
                && (rowIndex >= 0) && (rowIndex < model.getRowCount())) {
            // The user has clicked a row hint
            if (!isLongClick) // only execute at normal click, not long click
            {
                // Determine tool, color and shape from that row hint
                int size = model.getRowHints(rowIndex) == null ? 0 : model.getRowHints(rowIndex).size();
                // Hints are right-aligned in their slots, so the slot is shifted by the empty
                // leading slots. With 5 slots and 2 hints, slot 3 maps to hint 0 and slot 1 maps
                // to -2. When no hint comes back, the empty-cell marker tool is chosen instead.
                GrHintEntry hint = model.getRowHint(rowIndex, colIndex - (model.getMaxRowHintCount() - size));
                if (hint != null) {
                    model.setColor(Enums.ColorSlot.PRI, hint.getColor(Enums.ColorSlot.PRI));
                    model.setColor(Enums.ColorSlot.SEC, hint.getColor(Enums.ColorSlot.SEC));
                    model.setShape(hint.getShape());
                    model.setTool(Enums.EditorTool.DRAW);
                } else {
                    model.setTool(Enums.EditorTool.EMPTY_CELL_MARKER);
                }
                // Give feedback to the user
                playSound(R.raw.tool_selected);
            }
            // A long click on a hint is still consumed, so it never reaches the column hint or
            // cell tests.
            return true;
        }

        // Determine if user has clicked a column hint cell
        colIndex = getColumnAt(x);
        rowIndex = (int) Math.floor((getScrollY() + y - coreYPosOfColHints) / squareSize);
        if ((colIndex >= 0) && (colIndex < model.getColumnCount())
                && (rowIndex >= 0) && (rowIndex < model.getMaxColumnHintCount())) {
            // The user has clicked a column hint.
            if (!isLongClick) // only execute at normal click, not long click
            {
                // Determine tool, color and shape from that column hint
                int size = model.getColumnHints(colIndex) == null ? 0 :
                        model.getColumnHints(colIndex).size();
                GrHintEntry hint = model.getColumnHint(colIndex, rowIndex - (model.getMaxColumnHintCount() - size));
                if (hint != null) {
                    model.setColor(Enums.ColorSlot.PRI, hint.getColor(Enums.ColorSlot.PRI));
                    model.setColor(Enums.ColorSlot.SEC, hint.getColor(Enums.ColorSlot.SEC));
                    model.setShape(hint.getShape());
                    model.setTool(Enums.EditorTool.DRAW);
                } else {
                    model.setTool(Enums.EditorTool.EMPTY_CELL_MARKER);
                }
                // Give feedback to the user
                playSound(R.raw.tool_selected);
            }
            return true;
        }

        // Otherwise the user may have touched a grid cell
        colIndex = getColumnAt(x);
        rowIndex = getRowAt(y);
        if ((colIndex >= 0) && (colIndex < model.getColumnCount())
                && (rowIndex >= 0) && (rowIndex < model.getRowCount())) {
            // Only a touch inside the grid bounds reaches handleCellTouch.
            handleCellTouch(isLongClick, colIndex, rowIndex);
        }
        // The touch is reported as handled even when it hit nothing.
        return true;
    }

    @Override
    protected void resetOffsets(int width, int height) {
        super.resetOffsets(width, height);
        // Zeroed after the base call, so the board always starts at the top-left corner whatever
        // the base set.
        offsetX = 0;
        offsetY = 0;
    }

    @Override
    protected int computeHorizontalScrollRange() {
        int puzzleWidth = (int) getGridWidth();
        // If a board narrower than the view has been scrolled, the range grows to width plus
        // scroll. This keeps the scrollbar consistent with the scrolled position.
        return ((puzzleWidth < getWidth()) && (getScrollX() != 0)) ?
                (getWidth() + getScrollX()) : puzzleWidth;
    }

    @Override
    protected int computeVerticalScrollRange() {
        int puzzleHeight = (int) getGridHeight();
        return ((puzzleHeight < getHeight()) && (getScrollY() != 0)) ?
                (getHeight() + getScrollY()) : puzzleHeight;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Layers are painted in order and later ones cover earlier ones. Hints cover the status
        // bars, and the highlighter, overlay and help indicator go on top of everything.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getGrApplication().getBoardPartColor(Enums.BoardPart.BACKGROUND));
        // draw the whole background
        canvas.drawPaint(paint);

        drawBoardBackground(canvas);

        // draw the logical solution grid
        drawSolutionGrid(canvas, true);

        // draw status bars unless the help level is hard
        if (!Enums.Difficulty.HARD.matches(model.getSetting(
                R.string.setting_help_level))) {
            drawStatusBars(canvas);
        }

        // draw the hints for rows and columns
        drawRowHints(canvas);
        drawColumnHints(canvas);

        // draw the solution preview
        drawSolutionCells(canvas);

        // draw highlighter
        drawHighlighter(canvas);

        drawOverlay(canvas);

        // draw little circle for help indicator
        drawHelpIndicator(canvas);
    }

    @Override
    protected float computeSquareSize(int width, int height) {
        // Each axis must fit its cells, its hint slots and 0.4 of a square. For example, width
        // 1000 with 20 columns and 5 row hint slots gives 1000 / 25.4 ≈ 39.4. The smaller of the
        // two axis results is used, so squares stay square.
        return Math.min(width / (1 * model.getColumnCount() + model.getMaxRowHintCount() + 0.4f),
                height / (1 * model.getRowCount() + model.getMaxColumnHintCount() + 0.4f));
    }

    @Override
    protected void setSquareSize(float squareSize) {
        super.setSquareSize(squareSize);
        // The tick is rescaled whenever the square size changes, and the old bitmap is recycled
        // first. If scaling fails, for example with a size below 1 pixel, tickBitmap is set to
        // null, so the recycled bitmap is never drawn and the ticks are simply skipped.
        try {
            if (tickBitmap != null)
                tickBitmap.recycle();
            Bitmap rawImg = BitmapFactory.decodeResource(getResources(), R.drawable.status_tick);
            tickBitmap = Bitmap.createScaledBitmap(rawImg, (int) this.squareSize, (int) this.squareSize, true);
        } catch (Exception checkEx) {
            tickBitmap = null;
            Log.e(TAG, checkEx.getMessage(), checkEx);
        }
    }

    /* Every time when one row or one column of cells is filled completely this info will be drawn
     * on the left or top of the view using a special color for signalization. */
    private void drawStatusBars(Canvas canvas) {

        // Compute core x position of hint areas
        float coreYPosOfColHints = offsetY;
        float coreXPosOfRowHints = offsetX;
        // The bar fills the padding gap minus half a thick line. For example, padding 10 and
        // thickLineWidth 4 give 8.
        float lineThickness = hintPadding - thickLineWidth / 2.0f;
        // Here the locked position replaces the offset instead of adding to it, matching
        // drawRowHints and drawColumnHints.
        if (model.getBooleanSetting(R.string.setting_lock_hints_during_scroll)) {
            // We need to consider the scrollbar offset
            coreYPosOfColHints = getScrollY();
            coreXPosOfRowHints = getScrollX();
        }

        // Half a thick line, used for the background-colored caps at both ends of each bar strip.
        float addDistAlongArea = thickLineWidth / 2.0f;

        // we need to shift each hint by (padding - bar effective width/2)
        float pos_x = coreXPosOfRowHints + getRowHintSizeWithoutPadding();
        float pos_y = this.offsetY + getColumnHintSize();

        paint.setColor(getGrApplication().getBoardPartColor(Enums.BoardPart.BACKGROUND));

        // Draw a line on the top
        canvas.drawRect(pos_x, pos_y - addDistAlongArea, pos_x + lineThickness, pos_y,
                paint);

        // Draw a line on the bottom
        canvas.drawRect(pos_x, pos_y + model.getRowCount() * squareSize,
                pos_x + lineThickness, model.getRowCount() * squareSize + pos_y + addDistAlongArea, paint);

        // One bar per row, colored by whether that row is complete.
        for (int rowNumber = 0; rowNumber < model.getRowCount(); rowNumber++) {

            // Check whether the row is complete
            if (model.isRowComplete(rowNumber)) {
                paint.setColor(ResourcesCompat.getColor(getResources(),
                        R.color.row_column_status_ok, null));
            } else {
                paint.setColor(ResourcesCompat.getColor(getResources(),
                        R.color.row_column_status_fail, null));
            }

            // Drawing a color bar
            canvas.drawRect(pos_x, pos_y, pos_x + lineThickness, pos_y + squareSize, paint);

            // Advance drawing position
            pos_y += squareSize;
        }

        // we need to shift each hint by (padding - bar effective width/2)
        pos_y = coreYPosOfColHints + getColumnHintSizeWithoutPadding();
        pos_x = offsetX + getRowHintSize();

        paint.setColor(getGrApplication().getBoardPartColor(Enums.BoardPart.BACKGROUND));

        // Draw a line on the left
        canvas.drawRect(pos_x - addDistAlongArea, pos_y, pos_x, lineThickness + pos_y,
                paint);

        // Draw a line on the right
        canvas.drawRect(pos_x + model.getColumnCount() * squareSize, pos_y,
                model.getColumnCount() * squareSize + pos_x + addDistAlongArea, lineThickness + pos_y, paint);

        for (int colNumber = 0; colNumber < model.getColumnCount(); colNumber++) {

            // Check whether the column is complete
            if (model.isColumnComplete(colNumber)) {
                paint.setColor(ResourcesCompat.getColor(getResources(),
                        R.color.row_column_status_ok, null));
            } else {
                paint.setColor(ResourcesCompat.getColor(getResources(),
                        R.color.row_column_status_fail, null));
            }

            // Drawing a color bar
            canvas.drawRect(pos_x, pos_y, pos_x + squareSize, lineThickness + pos_y, paint);

            // Advance drawing position
            pos_x += squareSize;
        }
    }

    /* For each row in the matrix all shapes of the associated row hints get drawn
     * to the left of the grid, the last hint next to the grid.
     * In addition, grid lines are drawn here. */
    private void drawRowHints(Canvas canvas) {

        // Compute core position of the row hint area
        float coreYPosOfRowHints = offsetY + getColumnHintSize();
        // With locked hints the area stays at the left edge of the visible region, while its y
        // still follows the grid.
        float coreXPosOfRowHints = model.getBooleanSetting(R.string.setting_lock_hints_during_scroll)
                ? getScrollX() : offsetX;

        // Draw row hints' white bg
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getGrApplication().getBoardPartColor(Enums.BoardPart.HINT_AREA));
        canvas.drawRect(coreXPosOfRowHints,
                coreYPosOfRowHints,
                coreXPosOfRowHints + model.getMaxRowHintCount() * squareSize,
                coreYPosOfRowHints + model.getRowCount() * squareSize, paint);

        // draw row hints' horizontal grid lines
        paint.setStrokeWidth((float) thinLineWidth);
        // The loop runs count+1 times so the closing border is drawn. Every fifth line, including
        // the first, is thick and black.
        for (int hLine = 0; hLine < (model.getRowCount() + 1); hLine++) {
            if (0 == (hLine % 5)) {
                paint.setColor(Color.BLACK);
                paint.setStrokeWidth((float) thickLineWidth);
            } else {
                paint.setColor(Color.GRAY);
                paint.setStrokeWidth((float) thinLineWidth);
            }
            float lineY = coreYPosOfRowHints + hLine * squareSize;
            canvas.drawLine(coreXPosOfRowHints, lineY,
                    model.getMaxRowHintCount() * squareSize + coreXPosOfRowHints,
                    lineY, paint);
        }
        // draw row hints' vertical grid lines
        for (int vLine = 0; vLine < (model.getMaxRowHintCount() + 1); vLine++) {
            if (0 == (vLine % 5)) {
                paint.setColor(Color.BLACK);
                paint.setStrokeWidth((float) thickLineWidth);
            } else {
                paint.setColor(Color.GRAY);
                paint.setStrokeWidth((float) thinLineWidth);
            }
            float lineX = vLine * squareSize + coreXPosOfRowHints;
            canvas.drawLine(lineX, coreYPosOfRowHints, lineX, coreYPosOfRowHints
                    + model.getRowCount() * squareSize, paint);
        }

        // get all marked shapes, their hints are drawn with reduced alpha
        int[] markedShapes = model.getMarkedShapes();

        // draw hints
        paint.setStrokeWidth((float) thinLineWidth);
        for (int hintIndex = 0; hintIndex < model.getRowCount(); hintIndex++) {
            ArrayList<GrHintEntry> hints = model.getRowHints(hintIndex);
            if (hints == null) continue;
            float startY = coreYPosOfRowHints + hintIndex * squareSize;
            for (int h = 0; h < hints.size(); h++) {
                // the last hint is drawn next to the grid, so we invert all positions
                GrHintEntry hint = hints.get(hints.size() - h - 1);
                // The alphas are forced opaque before the marked-shape comparison so it does not
                // depend on an alpha set earlier. The reduced alpha is applied afterwards.
                hint.getShapeAndColors()[1] = ColorUtils.setAlphaComponent(
                        hint.getShapeAndColors()[1], 0xFF);
                hint.getShapeAndColors()[2] = ColorUtils.setAlphaComponent(
                        hint.getShapeAndColors()[2], 0xFF);
                boolean markedHint = CellAction.isMarked(markedShapes, hint.getShapeAndColors());
                int hintAlpha = markedHint ? model.getMarkedHintAlpha() : 0xFF;
                hint.getShapeAndColors()[1] = ColorUtils.setAlphaComponent(
                        hint.getShapeAndColors()[1], hintAlpha);
                hint.getShapeAndColors()[2] = ColorUtils.setAlphaComponent(
                        hint.getShapeAndColors()[2], hintAlpha);
                float startX = (model.getMaxRowHintCount() - h - 1) * squareSize + coreXPosOfRowHints;
                // draw the shape
                CellAction.drawShape(canvas, paint,
                        (model.getMaxRowHintCount() - h - 1) * squareSize + paint.getStrokeWidth() + coreXPosOfRowHints,
                        (model.getMaxRowHintCount() - h) * squareSize - paint.getStrokeWidth() + coreXPosOfRowHints,
                        startY + paint.getStrokeWidth(),
                        squareSize + startY - paint.getStrokeWidth(),
                        hint.getShapeAndColors(),
                        getEmptyCellMarker());
                // draw the text
                paint.setColor(hint.getInvertedPriColor());

                String hintValueStr = hint.getSHint();
                measureHintText(hintValueStr);
                // The text is centered horizontally. textY is the baseline, so for squareSize 40
                // and a text height of 20 it lands at startY + 30.
                float textX = startX + (squareSize - textBounds.width()) / 2.0f;
                float textY = startY + squareSize - (squareSize - textBounds.height()) / 2.0f;

                // On the very easy level, completed hints get faded text and a tick on top. The
                // alpha is restored before the tick so the tick and any later text stay opaque.
                if (hint.isCompleted() && Enums.Difficulty.VERY_EASY.matches(
                        model.getSetting(R.string.setting_help_level))) {
                    int alpha = 0x99;
                    paint.setAlpha(alpha);
                    canvas.drawText(hintValueStr, textX, textY, paint);
                    paint.setAlpha(0xFF);
                    if (tickBitmap != null) {
                        canvas.drawBitmap(tickBitmap, startX, startY, paint);
                    }
                } else {
                    canvas.drawText(hintValueStr, textX, textY, paint);
                }
            }
        }
    }

    /* For each column in the matrix all shapes of the associated column hints get drawn
     * above the grid, the last hint next to the grid.
     * In addition, grid lines are drawn here. */
    private void drawColumnHints(Canvas canvas) {
        float coreXPosOfColHints = offsetX + getRowHintSize();
        float coreYPosOfColHints = model.getBooleanSetting(R.string.setting_lock_hints_during_scroll)
                ? getScrollY() : offsetY;

        // Draw col hints' white bg
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getGrApplication().getBoardPartColor(Enums.BoardPart.HINT_AREA));
        canvas.drawRect(coreXPosOfColHints,
                coreYPosOfColHints,
                coreXPosOfColHints + model.getColumnCount() * squareSize,
                coreYPosOfColHints + model.getMaxColumnHintCount() * squareSize, paint);

        // draw col hints' vertical grid lines
        paint.setStrokeWidth((float) thinLineWidth);
        // This color is overwritten in the first loop pass.
        paint.setColor(Color.BLACK);
        for (int vLine = 0; vLine < (model.getColumnCount() + 1); vLine++) {
            if (0 == (vLine % 5)) {
                paint.setColor(Color.BLACK);
                paint.setStrokeWidth((float) thickLineWidth);
            } else {
                paint.setColor(Color.GRAY);
                paint.setStrokeWidth((float) thinLineWidth);
            }
            float lineX = coreXPosOfColHints + vLine * squareSize;
            canvas.drawLine(lineX, coreYPosOfColHints, lineX,
                    model.getMaxColumnHintCount() * squareSize + coreYPosOfColHints, paint);
        }

        // draw col hints' horizontal grid lines
        for (int hLine = 0; hLine < (model.getMaxColumnHintCount() + 1); hLine++) {
            if (0 == (hLine % 5)) {
                paint.setColor(Color.BLACK);
                paint.setStrokeWidth((float) thickLineWidth);
            } else {
                paint.setColor(Color.GRAY);
                paint.setStrokeWidth((float) thinLineWidth);
            }
            float lineY = hLine * squareSize + coreYPosOfColHints;
            canvas.drawLine(coreXPosOfColHints, lineY,
                    coreXPosOfColHints + model.getColumnCount() * squareSize,
                    lineY, paint);
        }

        // get all marked shapes, their hints are drawn with reduced alpha
        int[] markedShapes = model.getMarkedShapes();

        // draw hints
        paint.setStrokeWidth((float) thinLineWidth);
        for (int hintIndex = 0; hintIndex < model.getColumnCount(); hintIndex++) {
            ArrayList<GrHintEntry> hints = model.getColumnHints(hintIndex);
            if (hints == null) continue;
            // Column hints stack upward from the grid, mirroring the row hint layout.
            float startX = coreXPosOfColHints + hintIndex * squareSize;
            for (int h = 0; h < hints.size(); h++) {
                // the last hint is drawn next to the grid, so we invert all positions
                GrHintEntry hint = hints.get(hints.size() - h - 1);
                hint.getShapeAndColors()[1] = ColorUtils.setAlphaComponent(
                        hint.getShapeAndColors()[1], 0xFF);
                hint.getShapeAndColors()[2] = ColorUtils.setAlphaComponent(
                        hint.getShapeAndColors()[2], 0xFF);
                boolean markedHint = CellAction.isMarked(markedShapes, hint.getShapeAndColors());
                int hintAlpha = markedHint ? model.getMarkedHintAlpha() : 0xFF;
                hint.getShapeAndColors()[1] = ColorUtils.setAlphaComponent(
                        hint.getShapeAndColors()[1], hintAlpha);
                hint.getShapeAndColors()[2] = ColorUtils.setAlphaComponent(
                        hint.getShapeAndColors()[2], hintAlpha);
                // draw the shape
                CellAction.drawShape(canvas, paint,
                        startX + paint.getStrokeWidth(),
                        squareSize + startX - paint.getStrokeWidth(),
                        (model.getMaxColumnHintCount() - h - 1) * squareSize + paint.getStrokeWidth() + coreYPosOfColHints,
                        (model.getMaxColumnHintCount() - h) * squareSize - paint.getStrokeWidth() + coreYPosOfColHints,
                        hint.getShapeAndColors(),
                        getEmptyCellMarker());
                // draw the text
                paint.setColor(hint.getInvertedPriColor());

                String hintValueStr = hint.getSHint();
                measureHintText(hintValueStr);
                float textX = startX + (squareSize - textBounds.width()) / 2.0f;
                // The baseline is centered in slot max-h-1. For example, 3 slots, h 0, squareSize
                // 40 and a text height of 20 give coreY + 110.
                float textY = squareSize * (model.getMaxColumnHintCount() - h) + coreYPosOfColHints
                        - (squareSize - textBounds.height()) / 2.0f;

                if (hint.isCompleted() && Enums.Difficulty.VERY_EASY.matches(
                        model.getSetting(R.string.setting_help_level))) {
                    int alpha = 0x99;
                    paint.setAlpha(alpha);
                    canvas.drawText(hintValueStr, textX, textY, paint);
                    paint.setAlpha(255);
                    if (tickBitmap != null) {
                        canvas.drawBitmap(tickBitmap, startX,
                                squareSize * (model.getMaxColumnHintCount() - h - 1) + coreYPosOfColHints, paint);
                    }
                } else {
                    canvas.drawText(hintValueStr, textX, textY, paint);
                }
            }
        }
    }

    /**
     * Draws the preview in the corner where the hint areas meet. With locked hints it stays fixed
     * on screen.
     */
    private void drawSolutionCells(Canvas canvas) {
        // Compute core x/y position.
        float coreXPos = offsetX;
        float coreYPos = offsetY;
        if (model.getBooleanSetting(R.string.setting_lock_hints_during_scroll)) {
            // We need to consider the scrollbar offset
            coreXPos += getScrollX();
            coreYPos += getScrollY();
        }

        // draw squares behind mini cells
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getGrApplication().getBoardPartColor(Enums.BoardPart.BACKGROUND));
        canvas.drawRect(coreXPos, coreYPos, coreXPos + previewWidth, coreYPos
                + previewHeight, paint);

        // draw cell matrix
        coreXPos += previewMarginX;
        coreYPos += previewMarginY;
        paint.setColor(getGrApplication().getBoardPartColor(Enums.BoardPart.MAIN_AREA));
        canvas.drawRect(coreXPos, coreYPos, coreXPos + previewGridWidth, coreYPos
                + previewGridHeight, paint);
        // The same rectangle is drawn again as a black outline. FILL is restored because later
        // drawing relies on it.
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);
        canvas.drawRect(coreXPos, coreYPos, coreXPos + previewGridWidth, coreYPos
                + previewGridHeight, paint);
        paint.setStyle(Paint.Style.FILL);

        float startX, startY;
        for (int y = 0; y < model.getRowCount(); y++) {
            for (int x = 0; x < model.getColumnCount(); x++) {
                // now draw the actual cell
                GrSolutionEntry entry = model.getSolutionEntry(x, y);
                // Only visible entries are drawn, positioned by the entry's own coordinates rather
                // than the loop indices.
                if (entry.isVisible(false))
                {
                    startX = coreXPos + entry.getXCoord() * previewSquareSize;
                    startY = coreYPos + entry.getYCoord() * previewSquareSize;
                    CellAction.drawShape(canvas, paint, startX,
                            startX + previewSquareSize, startY, startY + previewSquareSize,
                            entry.getShapeAndColors(),
                            getEmptyCellMarker());
                }
            }
        }
    }

    private void drawHighlighter(Canvas canvas) {
        // Both indices must be set. handleTouchAt resets them to -1.
        if ((highlightedColumn < 0) || (highlightedRow < 0)) return;

        // Compute core position of the grid
        final float coreXPosOfGrid = offsetX + getRowHintSize();
        final float coreYPosOfGrid = offsetY + getColumnHintSize();

        // Draw vertical/horizontal line through center of selected cell
        paint.setStrokeWidth(squareSize);
        paint.setColor(getGrApplication().getBoardPartColor(Enums.BoardPart.HIGHLIGHTER));
        float pos_x = highlightedColumn * squareSize + coreXPosOfGrid + paint.getStrokeWidth() / 2.0f;
        canvas.drawLine(pos_x, 0, pos_x, coreYPosOfGrid + model.getRowCount() * squareSize, paint);
        float pos_y = highlightedRow * squareSize + coreYPosOfGrid + paint.getStrokeWidth() / 2.0f;
        canvas.drawLine(0, pos_y, coreXPosOfGrid + model.getColumnCount() * squareSize, pos_y, paint);
    }

    private void drawHelpIndicator(Canvas canvas) {
        GrSolutionEntry indicator = model.getHelpIndicator();
        if (indicator != null) {
            float xPos = offsetX + getRowHintSize() + indicator.getXCoord() * squareSize;
            float yPos = offsetY + getColumnHintSize() + indicator.getYCoord() * squareSize;
            paint.setStrokeWidth(thickLineWidth);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(getGrApplication().getBoardPartColor(Enums.BoardPart.HELP_INDICATOR));
            // The radius of 0.8 squares lets the circle extend beyond the cell.
            canvas.drawCircle(xPos + squareSize / 2.0f, yPos + squareSize / 2.0f, squareSize * 0.8f, paint);
        }
    }
}
