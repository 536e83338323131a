/*
 * Shows a puzzle split into tiles. It draws the whole grid with thick lines on tile boundaries,
 * the cells, and a tick or cross bitmap per tile according to isBlockDone. A tap picks the tile
 * under it; while getFinished() is 0, GridActivity loads that tile, and the tapped tile is shaded
 * in the next drawContent pass. Dragging, block selection, scroll hints and haptic feedback from
 * the base view are switched off by empty overrides.
 */
package com.dralevan.griddlersplus;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class MultiGridView extends GridBoardView {

    /**
     * Set by handleTouchAt and cleared by drawContent after the shade is drawn, so the shade
     * appears in only one drawContent pass.
     */
    public boolean showHighlight;
    /**
     * Tile indices from the last tap; they may be out of range, and in that case showHighlight
     * stays false.
     */
    public int touchRow, touchColumn;

    public final Bitmap filledBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.status_tick);
    public final Bitmap emptyBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.status_cross);
    public final Matrix bitmapMatrix = new Matrix();

    public MultiGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MultiGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Always reports that no haptic feedback was performed, without calling the base class.
     */
    @Override
    public boolean performHapticFeedback(int feedbackConstant, int flags) {
        return false;
    }

    @Override
    public void showBlockSelectionHelp() {
    }

    @Override
    public void startScrollHint() {
    }

    @Override
    public void onTouchDragStart(MotionEvent event) {
    }

    @Override
    public void handleDragMove(MotionEvent event) {
    }

    @Override
    public void fillBlockSelection(MotionEvent event) {
    }

    /**
     * A tile spans squareSize times the tile width or height in pixels. Example: squareSize 20 and
     * tile width 5 give 100 px tiles, so x 250 with no scroll and no origin gives column floor(250
     * / 100) = 2.
     */
    @Override
    public boolean handleTouchAt(float x, float y, boolean performActionOnly) {
        if (performActionOnly) {
            return true;
        }

        float estimatedColumnX = x + getScrollX();
        float estimatedRowY = y + getScrollY();

        touchColumn = (int) Math.floor((estimatedColumnX - originX)
                / (squareSize * dataModel.getTileWidth()));
        touchRow = (int) Math.floor((estimatedRowY - originY)
                / (squareSize * dataModel.getTileHeight()));

        if (touchColumn >= 0 && touchColumn < dataModel.getTilesAcross()
                && touchRow >= 0 && touchRow < dataModel.getTilesDown()) {
            showHighlight = true;
            // The shade is set for any in-range tile, but the tile is loaded only while
            // getFinished() is 0.
            if (dataModel.getFinished() == 0) {
                GridActivity gridActivity = (GridActivity) GriddlerUtils.findActivity(
                        getContext(), GridActivity.class);
                gridActivity.loadPuzzle(dataModel.getPuzzleId(), touchColumn,
                        touchRow, true);
                getGrApplication().playSound(R.raw.block_fill);
            }
        }
        return true;
    }

    /**
     * Fills the main area, then draws thick lines at every tile boundary across and down.
     */
    public void drawGridLines(Canvas canvas) {
        int x, y;
        float startX = originX, startY = originY;
        final float endY = startY + dataModel.getHeight() * squareSize;
        final float endX = startX + dataModel.getWidth() * squareSize;
        paint.setColor(ColorRole.MAIN_AREA.color);
        canvas.drawRect(startX, startY, endX, endY, paint);
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(thickLineWidth);
        // When the grid size is not a multiple of the tile size, the last step overshoots and is
        // clamped to the edge. Example: height 12 with tile height 5 draws at y 0, 5 and 10, then
        // step 15 draws at endY.
        for (y = 0; y < dataModel.getHeight() + dataModel.getTileHeight(); y += dataModel
                .getTileHeight()) {
            if (y > dataModel.getHeight()) {
                canvas.drawLine(startX, endY, endX, endY, paint);
            } else {
                canvas.drawLine(startX, startY + y * squareSize, endX,
                        startY + y * squareSize, paint);
            }
        }
        for (x = 0; x < dataModel.getWidth() + dataModel.getTileWidth(); x += dataModel
                .getTileWidth()) {
            if (x > dataModel.getWidth()) {
                canvas.drawLine(endX, startY, endX, endY, paint);
            } else {
                canvas.drawLine(startX + x * squareSize, startY, startX + x
                        * squareSize, endY, paint);
            }
        }
    }

    public void drawCellBitmaps(Canvas canvas) {
        float tileWidth = dataModel.getTileWidth() * squareSize;
        float tileHeight = dataModel.getTileHeight() * squareSize;
        float originalBitmapWidth = getResources()
                .getDimension(R.dimen.cell_bitmap_width);
        // Both axes use the width ratio, so the bitmap keeps its aspect ratio.
        float scale = tileWidth / originalBitmapWidth; // scale it to tile width
        for (int x = 0; x < dataModel.getTilesAcross(); x++) {
            for (int y = 0; y < dataModel.getTilesDown(); y++) {
                bitmapMatrix.setScale(scale, scale);
                bitmapMatrix.postTranslate(x * tileWidth + originX, y
                        * tileHeight + originY);
                Bitmap bitmap = dataModel.isBlockDone(x, y) ? filledBitmap
                        : emptyBitmap;
                canvas.drawBitmap(bitmap, bitmapMatrix, paint);
            }
        }
    }

    /**
     * There are no hint bands here, so only the cells and 0.4 of a square spare count.
     */
    @Override
    public float computeSquareSize(int width, int height) {
        return Math.min(width / (dataModel.getWidth() + 0.4f), height
                / (dataModel.getHeight() + 0.4f));
    }

    @Override
    public void drawContent(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(ColorRole.BACKGROUND.color);
        canvas.drawPaint(paint);

        drawGridLines(canvas);
        drawCells(canvas, false);
        // Restores full opacity before the tile bitmaps are drawn with the shared paint.
        paint.setAlpha(255);
        drawCellBitmaps(canvas);

        if (showHighlight) {
            paint.setColor(0x66000000);
            // The shade starts at the tile's origin but takes its size from getTileColumnWidth and
            // getTileRowHeight for that tile, not from the fixed tile size.
            float left = originX + touchColumn * squareSize
                    * dataModel.getTileWidth();
            float top = originY + touchRow * squareSize
                    * dataModel.getTileHeight();
            canvas.drawRect(left, top, left + squareSize
                    * dataModel.getTileColumnWidth(touchColumn), top
                    + squareSize
                    * dataModel.getTileRowHeight(touchRow), paint);
            showHighlight = false;
        }
    }
}
