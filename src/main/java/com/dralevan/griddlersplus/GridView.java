/*
 * Draws a puzzle grid with its row hint band on the left and column hint band on top, and handles
 * taps on it. drawContent paints layers back to front: background, grid and cells, then status
 * markers, the two hint bands, the drawBoard area, the selection highlight, the size label, the
 * tip indicator and the scroll hint. handleTouchAt sends a tap to a row hint, a column hint or a
 * cell, in that order. A hint tap picks a drawing tool; a cell tap edits the grid. Every painter
 * shares the inherited paint, so each one sets its own style, colour and stroke width. When
 * setting R.string.G4 is on, hit-testing and the hint bands, markers and board are shifted by the
 * scroll position.
 */
package com.dralevan.griddlersplus;

import androidx.core.graphics.ColorUtils;
import androidx.core.content.res.ResourcesCompat;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.ArrayList;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import unnamed.TintPalette;
import unnamed.TouchInput;

public class GridView extends GridBoardView {

    /**
     * Decoded once per view and used by both hint painters to mark completed hints on VERY_EASY
     * difficulty.
     */
    public final Bitmap checkBitmap = BitmapFactory
            .decodeResource(getResources(), R.drawable.status_tick);
    /**
     * Shared by both hint painters; setScale resets it on each use, so no transform carries over
     * from the previous hint.
     */
    public final Matrix bitmapMatrix = new Matrix();

    public GridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Limits a proposed horizontal scroll x. Moving left past the current scroll is clamped only
     * at 0. Moving right keeps the current scroll once the content between x and contentRight
     * would no longer fill the view width, less the scrollbar and a thick line. Example:
     * contentRight 1000, width 500, scrollbar 10 and thickLineWidth 4 give a 486 threshold, so x
     * 600 (400 remaining) returns getScrollX() unchanged.
     */
    @Override
    public float clampX(float x) {
        if (x - getScrollX() < 0) {
            if (x < 0)
                return 0;
        } else if (contentRight - x < (getWidth()
                - getVerticalScrollbarWidth() - thickLineWidth)) {
            return getScrollX();
        }
        return x;
    }

    /**
     * Vertical counterpart of clampX, using contentBottom, the view height and the horizontal
     * scrollbar height.
     */
    @Override
    public float clampY(float y) {
        if (y - getScrollY() < 0) {
            if (y < 0)
                return 0;
        } else if (contentBottom - y < (getHeight()
                - getHorizontalScrollbarHeight() - thickLineWidth)) {
            return getScrollY();
        }
        return y;
    }

    /**
     * Lets the base class apply the block fill first, then calls tryFinish so it sees the updated
     * cells.
     */
    @Override
    public void fillBlockSelection(MotionEvent event) {
        super.fillBlockSelection(event);
        tryFinish();
    }

    /**
     * Same order as fillBlockSelection: base drag handling first, then tryFinish.
     */
    @Override
    public void onTouchDragEnd(MotionEvent event) {
        super.onTouchDragEnd(event);
        tryFinish();
    }

    /**
     * Tests the row hint band first, then the column hint band, then the cells; the first one
     * whose slot and grid index are both in range wins, and the method always returns true. With
     * performActionOnly set, hint taps do nothing and only the cell branch acts, passing the flag
     * on to applyCellAt.
     */
    @Override
    public boolean handleTouchAt(float x, float y, boolean performActionOnly) {
        float effectiveOriginY = originY;
        float effectiveOriginX = originX;
        // With the R.string.G4 setting on, hit-testing shifts the origin by the scroll offset, matching
        // how drawBoard positions the board.
        if (dataModel.getSetting(R.string.G4)) {
            effectiveOriginY += getScrollY();
            effectiveOriginX += getScrollX();
        }

        // Unless R.string.a5 is set, every tap clears the selected row and column, which hides
        // drawHighlight.
        if (!dataModel.getSetting(R.string.a5)) {
            dataModel.setSelectedX(-1);
            dataModel.setSelectedY(-1);
        }

        // Slot within the row hint band, measured from x, where the half thick line offsets the
        // band's outer border. effectiveRowY is the grid row under the tap, and a hit needs both
        // in range.
        int rowHintUnderCursor = (int) Math
                .floor((x + getScrollX() - effectiveOriginX - thickLineWidth / 2.0f) / squareSize);
        int effectiveRowY = screenToCellY(y);

        // Same for the column hint band, using y for the slot and x for the grid column.
        int columnHintUnderCursor = (int) Math
                .floor((y + getScrollY() - effectiveOriginY - thickLineWidth / 2.0f) / squareSize);
        int effectiveColumnX = screenToCellX(x);

        if (rowHintUnderCursor >= 0
                && rowHintUnderCursor < dataModel.getRowHintCount()
                && effectiveRowY >= 0
                && effectiveRowY < dataModel.getHeight()) {
            if (!performActionOnly) {
                // Hints are right-aligned in the band, so the slot is shifted by the number of
                // empty leading slots. Example: getRowHintCount() 4 and a row with 2 hints; slot 3
                // gives 3 - (4 - 2) = 1, the second hint, while slot 1 gives -1.
                int relativeHintUnderCursor =
                        rowHintUnderCursor
                                - (dataModel.getRowHintCount() - (dataModel.getHints(true, effectiveRowY) != null ? dataModel.getHints(true,
                                effectiveRowY).size()
                                : 0));
                GrHintEntry hint = dataModel.getHint(true, effectiveRowY,
                        relativeHintUnderCursor);
                // A hint selects its shape and colours and switches to DRAW; when getHint yields
                // null, as for an empty slot, the tool becomes EMPTY_CELL_MARKER instead.
                if (hint != null) {
                    dataModel.selectSolution(hint.getShapeAndColors());
                    dataModel.setMode(ToolMode.DRAW);
                } else {
                    dataModel.setMode(ToolMode.EMPTY_CELL_MARKER);
                }
                getGrApplication().playSound(R.raw.tool_selected);
            }
        } else if (columnHintUnderCursor >= 0
                && columnHintUnderCursor < dataModel.getColumnHintCountValue()
                && effectiveColumnX >= 0
                && effectiveColumnX < dataModel.getWidth()) {
            if (!performActionOnly) {
                // Column hints are bottom-aligned, so the same shift applies using the column's
                // hint count.
                int relativeHintUnderCursor =
                        columnHintUnderCursor
                                - (dataModel.getColumnHintCountValue() - (dataModel.getHints(false, effectiveColumnX) != null ? dataModel
                                .getHints(false, effectiveColumnX).size() : 0));
                GrHintEntry hint = dataModel.getHint(false, effectiveColumnX,
                        relativeHintUnderCursor);
                if (hint != null) {
                    dataModel.selectSolution(hint.getShapeAndColors());
                    dataModel.setMode(ToolMode.DRAW);
                } else {
                    dataModel.setMode(ToolMode.EMPTY_CELL_MARKER);
                }
                getGrApplication().playSound(R.raw.tool_selected);
            }
        } else {
            // Outside both hint bands the tap maps to a grid cell; a tap beyond the grid does
            // nothing.
            int effectiveCellX = screenToCellX(x), effectiveCellY = screenToCellY(y);
            if (effectiveCellX >= 0 && effectiveCellX < dataModel.getWidth()
                    && effectiveCellY >= 0
                    && effectiveCellY < dataModel.getHeight()) {
                // While isOverridingCheckpoint is true, cell edits are blocked and only a dialog
                // is shown, its message formatted with the value 200.
                if (dataModel.isOverridingCheckpoint()) {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(
                            getContext());
                    builder.setTitle(getContext().getString(R.string.v0));
                    builder.setMessage(getContext().getString(
                            R.string.D5, 200));
                    builder.setPositiveButton(R.string.U, null);
                    builder.show();
                } else {
                    // The sound plays only when applyCellAt returns true.
                    if (applyCellAt(performActionOnly, effectiveCellX,
                            effectiveCellY)) {
                        getGrApplication().playSound(R.raw.block_fill);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Keeps the base layout but pins the origin to 0,0; the grid and hint bands are then placed
     * through marginX, marginY and the header sizes.
     */
    @Override
    public void updateLayout(int width, int height) {
        super.updateLayout(width, height);
        originX = 0;
        originY = 0;
    }

    /**
     * Paints the column hint band above the grid in this order: fill, thin gray lines on every
     * cell boundary, black thick lines every fifth boundary, a thick outline, then each column's
     * hints. The band starts at originX + marginX so it lines up with the grid columns.
     */
    public final void drawColumnHints(Canvas canvas) {
        float effectiveOriginY = originY;
        float effectiveOriginX = originX + marginX;
        float effectiveColumnHintTop = effectiveOriginY;

        // With G4 on, the band's top follows the vertical scroll offset, keeping it at the top of
        // the visible area.
        if (dataModel.getSetting(R.string.G4)) {
            effectiveColumnHintTop = +getScrollY();
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(ColorRole.HINT_AREA.color);
        canvas.drawRect(effectiveOriginX, effectiveColumnHintTop,
                effectiveOriginX + dataModel.getWidth() * squareSize,
                effectiveColumnHintTop
                        + dataModel.getColumnHintCountValue() * squareSize, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.GRAY);
        paint.setStrokeWidth(gridLineWidth);
        for (int x = 0; x < dataModel.getWidth() + 1; x++) {
            float xPos = effectiveOriginX + x * squareSize;
            canvas.drawLine(xPos, effectiveColumnHintTop, xPos,
                    effectiveColumnHintTop + dataModel.getColumnHintCountValue()
                            * squareSize, paint);
        }
        for (int y = 0; y < dataModel.getColumnHintCountValue() + 1; y++) {
            float yPos = effectiveColumnHintTop + y * squareSize;
            canvas.drawLine(effectiveOriginX, yPos, effectiveOriginX
                    + dataModel.getWidth() * squareSize, yPos, paint);
        }

        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(thickLineWidth);
        // Stepping by 5 from 0 draws thick lines at 0, 5, 10 and so on, including the last
        // boundary only when it is a multiple of 5.
        for (int i = 0; i < dataModel.getColumnHintCountValue() + 1; i += 5) {
            float yPos = effectiveColumnHintTop + i * squareSize;
            canvas.drawLine(effectiveOriginX, yPos, effectiveOriginX
                    + dataModel.getWidth() * squareSize, yPos, paint);
        }
        for (int i = 0; i < dataModel.getWidth() + 1; i += 5) {
            float xPos = effectiveOriginX + i * squareSize;
            canvas.drawLine(xPos, effectiveColumnHintTop, xPos,
                    effectiveColumnHintTop + dataModel.getColumnHintCountValue()
                            * squareSize, paint);
        }

        // The paint is still in STROKE style, so this draws the thick outline around the band over
        // the outer gray lines.
        canvas.drawRect(effectiveOriginX, effectiveColumnHintTop,
                effectiveOriginX + dataModel.getWidth() * squareSize,
                effectiveColumnHintTop
                        + dataModel.getColumnHintCountValue() * squareSize, paint);

        TintPalette currentSolution = dataModel.getCurrentSolution();
        paint.setStrokeWidth(gridLineWidth);
        // Columns whose getHints returns null are skipped.
        for (int x = 0; x < dataModel.getWidth(); x++) {
            ArrayList<GrHintEntry> hints = dataModel.getHints(false, x);
            if (hints == null) {
                continue;
            }
            float hintLeft = effectiveOriginX + x * squareSize;
            for (int y = 0; y < hints.size(); y++) {
                // hints are stacked bottom-up, last entry closest to the grid
                float hintTop = squareSize
                        * (dataModel.getColumnHintCountValue() - y - 1)
                        + effectiveColumnHintTop;
                // Example: getColumnHintCountValue() 3 with hints [a, b]. At y 0, b is drawn in
                // slot 2 next to the grid; at y 1, a is drawn in slot 1; slot 0 stays empty.
                GrHintEntry hint = hints.get(hints.size() - y - 1);
                TintPalette shapeAndColors = hint.getShapeAndColors();
                // Hints whose shape and colours equal the current tool selection are faded to
                // getFadeAlpha(); all others are opaque.
                int alpha = currentSolution.equals(shapeAndColors)
                        ? dataModel.getFadeAlpha() : 255;
                // Inset by the stroke width on each side, so the swatch stays inside the cell's
                // grid lines.
                shapeAndColors.draw(canvas, gridLineWidth, alpha,
                        hintLeft + paint.getStrokeWidth(),
                        squareSize + hintLeft - paint.getStrokeWidth(),
                        hintTop + paint.getStrokeWidth(),
                        squareSize + hintTop - paint.getStrokeWidth());
                // measureText fills textBounds, which is used to centre the label in the cell; the
                // y value is a baseline, so half the leftover height is taken back from the cell's
                // bottom.
                measureText(hint.getSHint());
                float textPosX = (squareSize - textBounds.width()) / 2.0f
                        + hintLeft;
                float textPosY = hintTop + squareSize
                        - (squareSize - textBounds.height()) / 2.0f;
                // On VERY_EASY, a completed hint gets its text at alpha 153 plus a tick bitmap.
                // The bitmap is scaled by the smaller of the two ratios so it fits the cell
                // without distortion.
                if (hint.isCompleted()
                        && dataModel.getPref(R.string.z4) == Enums.Difficulty.VERY_EASY) {
                    drawHintText(canvas, hint, textPosX, textPosY, 153);
                    float scale = Math.min(squareSize / checkBitmap.getWidth(),
                            squareSize / checkBitmap.getHeight());
                    bitmapMatrix.setScale(scale, scale);
                    bitmapMatrix.postTranslate(hintLeft, hintTop);
                    canvas.drawBitmap(checkBitmap, bitmapMatrix, paint);
                } else {
                    drawHintText(canvas, hint, textPosX, textPosY, alpha);
                }
            }
        }
    }

    /**
     * Draws a band one cell wide through the selected column and row, from the view's edge to the
     * far side of the grid, so it also crosses the hint bands. Nothing is drawn while either index
     * is negative, as after a tap that clears them.
     */
    public final void drawHighlight(Canvas canvas) {
        if (dataModel.getSelectedX() < 0
                || dataModel.getSelectedY() < 0) {
            return;
        }
        float effectiveOriginX = originX + marginX;
        float effectiveOriginY = originY + marginY;
        paint.setStrokeWidth(squareSize);
        paint.setColor(ColorRole.HIGHLIGHTER.color);
        // The stroke is squareSize wide and centred on the line, so adding half of it lays the
        // band exactly over the selected cell.
        float lineX = dataModel.getSelectedX() * squareSize
                + effectiveOriginX + paint.getStrokeWidth() / 2;
        canvas.drawLine(lineX, 0, lineX,
                effectiveOriginY + dataModel.getHeight() * squareSize, paint);

        float lineY = dataModel.getSelectedY() * squareSize
                + effectiveOriginY + paint.getStrokeWidth() / 2;
        canvas.drawLine(0, lineY, effectiveOriginX + dataModel.getWidth()
                * squareSize, lineY, paint);
    }

    /**
     * Paints the header area (headerWidth by headerHeight) in the background colour. It then
     * paints a box scrollRangeX by scrollRangeY, offset by scrollOffsetX and scrollOffsetY, and
     * draws every filled cell inside it at scaleLimit per cell rather than squareSize.
     */
    public final void drawBoard(Canvas canvas) {
        float effectiveOriginX = originX;
        float effectiveOriginY = originY;
        if (dataModel.getSetting(R.string.G4)) {
            effectiveOriginX += getScrollX();
            effectiveOriginY += getScrollY();
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(ColorRole.BACKGROUND.color);
        canvas.drawRect(effectiveOriginX, effectiveOriginY, effectiveOriginX
                + headerWidth, effectiveOriginY + headerHeight, paint);

        float cellLeft = effectiveOriginX + scrollOffsetX;
        float cellTop = effectiveOriginY + scrollOffsetY;
        paint.setColor(ColorRole.MAIN_AREA.color);
        canvas.drawRect(cellLeft, cellTop, cellLeft
                + scrollRangeX, cellTop + scrollRangeY, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);
        canvas.drawRect(cellLeft, cellTop, cellLeft
                + scrollRangeX, cellTop + scrollRangeY, paint);
        // Back to FILL after the outline; each cell is placed by its own getColumn and getRow and
        // drawn at alpha 255.
        paint.setStyle(Paint.Style.FILL);

        for (int row = 0; row < dataModel.getHeight(); row++) {
            for (int column = 0; column < dataModel.getWidth(); column++) {
                TouchInput cell = dataModel.getCell(column, row);
                if (cell.isFilled(false)) {
                    float left = cellLeft + cell.getColumn() *
                            scaleLimit;
                    float top = cellTop + cell.getRow() *
                            scaleLimit;

                    cell.draw(canvas, gridLineWidth, 255, left, left + scaleLimit,
                            top, top + scaleLimit);
                }
            }
        }

    }

    /**
     * Draws status strips, one beside each grid row just right of headerWidth and one under each
     * grid column just below headerHeight. Each strip is padding minus half a thick line deep and
     * uses row_column_status_ok or row_column_status_fail, depending on isRowDone or isColumnDone.
     * Background patches half a thick line long cap both ends of each set of strips.
     */
    public final void drawMarkers(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        float effectiveOriginY = originY;
        float effectiveOriginX = originX;
        float strokedWidth = padding - thickLineWidth
                / 2.0f;
        // With G4 on, the origin is replaced by the scroll position rather than offset by it. The
        // row strips then keep their horizontal place in the view and the column strips their
        // vertical place, while along the other axis both still follow the grid.
        if (dataModel.getSetting(R.string.G4)) {
            effectiveOriginY = getScrollY();
            effectiveOriginX = getScrollX();
        }
        float effectiveWrappingEndX = effectiveOriginX + headerWidth;
        float effectiveRowMarkerX = effectiveWrappingEndX;
        float effectiveRowMarkerY = originY + marginY;
        paint.setColor(ColorRole.BACKGROUND.color);
        canvas.drawRect(effectiveRowMarkerX, effectiveRowMarkerY - thickLineWidth
                / 2.0f, effectiveRowMarkerX + strokedWidth,
                effectiveRowMarkerY, paint);
        canvas.drawRect(effectiveRowMarkerX, effectiveRowMarkerY + dataModel.getHeight()
                        * squareSize, effectiveRowMarkerX + strokedWidth,
                effectiveRowMarkerY + dataModel.getHeight() * squareSize
                        + thickLineWidth / 2.0f, paint);
        for (int y = 0; y < dataModel.getHeight(); y++) {
            if (dataModel.isRowDone(y)) {
                paint.setColor(ResourcesCompat.getColor(
                        getResources(), R.color.row_column_status_ok, null));
            } else {
                paint.setColor(ResourcesCompat.getColor(
                        getResources(), R.color.row_column_status_fail, null));
            }

            canvas.drawRect(effectiveRowMarkerX, effectiveRowMarkerY
                    + y * squareSize, effectiveRowMarkerX
                    + strokedWidth, effectiveRowMarkerY + y * squareSize
                    + squareSize, paint);
        }

        float effectiveWrappingEndY = effectiveOriginY + headerHeight;
        float effectiveColumnMarkerY = effectiveWrappingEndY;
        float effectiveColumnMarkerX = originX + marginX;
        paint.setColor(ColorRole.BACKGROUND.color);
        canvas.drawRect(effectiveColumnMarkerX - thickLineWidth
                / 2.0f, effectiveColumnMarkerY, effectiveColumnMarkerX, effectiveColumnMarkerY
                + strokedWidth, paint);
        canvas.drawRect(effectiveColumnMarkerX + dataModel.getWidth()
                        * squareSize, effectiveColumnMarkerY, effectiveColumnMarkerX
                        + dataModel.getWidth() * squareSize + thickLineWidth
                        / 2.0f, effectiveColumnMarkerY + strokedWidth, paint);
        for (int x = 0; x < dataModel.getWidth(); x++) {
            if (dataModel.isColumnDone(x)) {
                paint.setColor(ResourcesCompat.getColor(
                        getResources(), R.color.row_column_status_ok, null));
            } else {
                paint.setColor(ResourcesCompat.getColor(
                        getResources(), R.color.row_column_status_fail, null));
            }
            canvas.drawRect(effectiveColumnMarkerX + x * squareSize,
                    effectiveColumnMarkerY, effectiveColumnMarkerX + x * squareSize
                            + squareSize,
                    effectiveColumnMarkerY + strokedWidth, paint);
        }
    }

    /**
     * Mirror of drawColumnHints for the band left of the grid. It starts at originY + marginY to
     * line up with the grid rows, and with G4 on its left edge follows the horizontal scroll.
     */
    public final void drawRowHints(Canvas canvas) {
        float effectiveOriginY = originY + marginY;
        float effectiveRowHintLeft = originX;

        if (dataModel.getSetting(R.string.G4)) {
            effectiveRowHintLeft = getScrollX();
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(ColorRole.HINT_AREA.color);
        canvas.drawRect(effectiveRowHintLeft, effectiveOriginY,
                effectiveRowHintLeft
                        + dataModel.getRowHintCount() * squareSize, effectiveOriginY
                        + dataModel.getHeight() * squareSize, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.GRAY);
        paint.setStrokeWidth(gridLineWidth);
        for (int x = 0; x < dataModel.getRowHintCount() + 1; x++) {
            float xPos = effectiveRowHintLeft + x * squareSize;
            canvas.drawLine(xPos, effectiveOriginY, xPos, effectiveOriginY
                    + dataModel.getHeight() * squareSize, paint);
        }
        for (int y = 0; y < dataModel.getHeight() + 1; y++) {
            float yPos = effectiveOriginY + y * squareSize;
            canvas.drawLine(effectiveRowHintLeft, yPos, effectiveRowHintLeft
                    + dataModel.getRowHintCount() * squareSize, yPos, paint);
        }

        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(thickLineWidth);
        for (int i = 0; i < dataModel.getRowHintCount() + 1; i += 5) {
            float xPos = effectiveRowHintLeft + i * squareSize;
            canvas.drawLine(xPos, effectiveOriginY, xPos, effectiveOriginY
                    + dataModel.getHeight() * squareSize, paint);
        }
        for (int i = 0; i < dataModel.getHeight() + 1; i += 5) {
            float yPos = effectiveOriginY + i * squareSize;
            canvas.drawLine(effectiveRowHintLeft, yPos, effectiveRowHintLeft
                    + dataModel.getRowHintCount() * squareSize, yPos, paint);
        }

        canvas.drawRect(effectiveRowHintLeft, effectiveOriginY,
                effectiveRowHintLeft
                        + dataModel.getRowHintCount() * squareSize, effectiveOriginY
                        + dataModel.getHeight() * squareSize, paint);

        TintPalette currentSolution = dataModel.getCurrentSolution();
        paint.setStrokeWidth(gridLineWidth);
        for (int y = 0; y < dataModel.getHeight(); y++) {
            ArrayList<GrHintEntry> hints = dataModel.getHints(true, y);
            if (hints == null) {
                continue;
            }
            float hintTop = effectiveOriginY + y * squareSize;
            for (int x = 0; x < hints.size(); x++) {
                // hints are stacked right-to-left, last entry closest to the grid
                float hintLeft = squareSize
                        * (dataModel.getRowHintCount() - x - 1)
                        + effectiveRowHintLeft;
                // Example: getRowHintCount() 4 with hints [a, b, c]. At x 0, c is drawn in slot 3
                // beside the grid, and a ends up in slot 1.
                GrHintEntry hint = hints.get(hints.size() - x - 1);
                TintPalette shapeAndColors = hint.getShapeAndColors();
                int alpha = currentSolution.equals(shapeAndColors)
                        ? dataModel.getFadeAlpha() : 255;
                shapeAndColors.draw(canvas, gridLineWidth, alpha,
                        paint.getStrokeWidth() + hintLeft,
                        squareSize + hintLeft - paint.getStrokeWidth(),
                        paint.getStrokeWidth() + hintTop,
                        squareSize + hintTop - paint.getStrokeWidth());
                measureText(hint.getSHint());
                float textPosX = (squareSize - textBounds.width()) / 2.0f
                        + hintLeft;
                float textPosY = hintTop + squareSize
                        - (squareSize - textBounds.height()) / 2.0f;
                // Same completed-hint treatment as in drawColumnHints.
                if (hint.isCompleted()
                        && dataModel.getPref(R.string.z4) == Enums.Difficulty.VERY_EASY) {
                    drawHintText(canvas, hint, textPosX, textPosY, 153);
                    float scale = Math.min(squareSize / checkBitmap.getWidth(),
                            squareSize / checkBitmap.getHeight());
                    bitmapMatrix.setScale(scale, scale);
                    bitmapMatrix.postTranslate(hintLeft, hintTop);
                    canvas.drawBitmap(checkBitmap, bitmapMatrix, paint);
                } else {
                    drawHintText(canvas, hint, textPosX, textPosY, alpha);
                }
            }
        }
    }

    /**
     * Draws the label three times at the same spot, all at the given alpha: a white outline, a
     * slightly thinner black outline over it, then a fill in the hint's inverted colour.
     */
    public final void drawHintText(Canvas canvas, GrHintEntry hint, float textPosX,
                                   float textPosY, int alpha) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(ColorUtils.setAlphaComponent(Color.WHITE, alpha));
        paint.setStrokeWidth(gridLineWidth);
        canvas.drawText(hint.getSHint(), textPosX, textPosY, paint);
        paint.setColor(ColorUtils.setAlphaComponent(Color.BLACK, alpha));
        paint.setStrokeWidth(gridLineWidth * 0.9f);
        canvas.drawText(hint.getSHint(), textPosX, textPosY, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(ColorUtils.setAlphaComponent(hint.getInvertedColor(), alpha));
        paint.setStrokeWidth(gridLineWidth * 0.8f);
        canvas.drawText(hint.getSHint(), textPosX, textPosY, paint);
        // Restores full opacity and leaves the shared paint in FILL style for later painters.
        paint.setAlpha(255);
    }

    /**
     * Draws a shaded disc of radius 0.8 squares centred on getSelectedCell(), if there is one. The
     * radial gradient runs from transparent at the centre to the tip colour at alpha 255 -
     * getHighlightAlpha() at the rim.
     */
    public final void drawTipIndicator(Canvas canvas) {
        TouchInput tipCell = dataModel.getSelectedCell();
        if (tipCell != null) {
            float left = originX + marginX + tipCell.getColumn() * squareSize
                    + squareSize / 2;
            float top = originY + marginY + tipCell.getRow() * squareSize
                    + squareSize / 2;
            float radius = squareSize * 0.8f;
            paint.setStrokeWidth(thickLineWidth);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setColor(ColorRole.TIP_INDICATOR.color);
            paint.setShader(new RadialGradient(left, top, radius, Color.TRANSPARENT,
                    ColorUtils.setAlphaComponent(ColorRole.TIP_INDICATOR.color,
                            255 - dataModel.getHighlightAlpha()), Shader.TileMode.MIRROR));
            canvas.drawCircle(left, top, radius, paint);
            // The paint is shared, so the shader must be cleared here; left set, it would apply to
            // every later draw.
            paint.setShader(null);
        }
    }

    /**
     * Reports the content width as the scroll range. If the content is narrower than the view
     * while the view is scrolled, the range is extended to the visible right edge. Example:
     * contentRight 400, width 500 and getScrollX() 30 give 530.
     */
    @Override
    public int computeHorizontalScrollRange() {
        int result = (int) contentRight;
        if (result < getWidth() && getScrollX() != 0)
            result = getWidth() + getScrollX();

        return result;
    }

    /**
     * Vertical counterpart, using contentBottom and the view height.
     */
    @Override
    public int computeVerticalScrollRange() {
        int result = (int) contentBottom;
        if (result < getHeight() && getScrollY() != 0)
            result = getHeight() + getScrollY();
        return result;
    }

    /**
     * Fits the grid plus its hint slots, with 0.4 of a square spare, on each axis and takes the
     * smaller size. Example: width 1000 with 15 columns and 5 row hint slots gives 1000 / 20.4,
     * about 49.0; height 1600 with 15 rows and 6 column hint slots gives about 74.8; so 49.0 is
     * used.
     */
    @Override
    public float computeSquareSize(int width, int height) {
        return Math
                .min(width
                        / (dataModel.getWidth() + dataModel.getRowHintCount() + 0.4f),
                        height
                                / (dataModel.getHeight() + dataModel
                                .getColumnHintCountValue() + 0.4f));
    }

    /**
     * Layers are painted back to front, so the order matters: hint bands and markers cover the
     * grid edges, and the highlight, label and tip indicator sit over everything drawn before
     * them.
     */
    @Override
    public void drawContent(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(ColorRole.BACKGROUND.color);
        canvas.drawPaint(paint);

        drawGrid(canvas);
        drawCells(canvas, true);

        // Status markers are hidden on HARD difficulty.
        if (dataModel.getPref(R.string.z4) != Enums.Difficulty.HARD) {
            drawMarkers(canvas);
        }

        drawRowHints(canvas);
        drawColumnHints(canvas);
        drawBoard(canvas);
        drawHighlight(canvas);
        drawSizeLabel(canvas);
        drawTipIndicator(canvas);
        drawScrollHint(canvas);
    }
}
