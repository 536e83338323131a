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

/** This view class renders the sub-grids of a multi puzzle together with a status mark
 * for each of them and handles touches on the sub-grids.
 * @see BaseGriddlersView */
public class MultiGriddlersView extends BaseGriddlersView {

    /* Images */
    private final Bitmap tickBitmap;
    private final Bitmap crossBitmap;
    private final int fullAlpha;
    /* End Images */

    /* Coords cache for last touched cell
     * This is necessary to darken the last touched cell and give the user a visual feedback about
     * his touch. */
    private int touchedColumn, touchedRow;

    /* Set when a cell was touched, so the next draw darkens it. */
    private boolean hasTouchedCell;

    private final Matrix cellMatrix;

    public MultiGriddlersView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MultiGriddlersView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        /* Images */
        tickBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.status_tick);
        crossBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.status_cross);
        fullAlpha = 0xFF;
        cellMatrix = new Matrix();
        /* End Images */
    }

    /**
     * These overrides are empty so the base touch handling does not run for the sub-grid overview.
     */
    @Override
    protected void onTouchStart(MotionEvent event) {
        // intentionally empty
    }

    @Override
    protected void onTouchDown(MotionEvent event) {
        // intentionally empty
    }

    @Override
    protected void onTouchMove(MotionEvent event) {
        // intentionally empty
    }

    @Override
    protected void clearSelection() {
        // Do not call parent method here!
    }

    @Override
    public boolean performHapticFeedback(int feedbackConstant, int flags) {
        // Haptic feedback is always suppressed for this view.
        return false;
    }

    @Override
    protected boolean handleTouchAt(float x, float y, boolean isLongClick) {
        // Long clicks are consumed without any action.
        if (isLongClick) return true;

        // Calculate scrolling
        x += getScrollX();
        y += getScrollY();

        // Determine touched column and row number
        touchedColumn = (int) Math.floor((x - offsetX - getRowHintSize())
                / (squareSize * model.getSubGridWidth()));
        touchedRow = (int) Math.floor((y - offsetY - getColumnHintSize())
                / (squareSize * model.getSubGridHeight()));
        if ((touchedColumn >= 0) && (touchedColumn < model.getHorizontalSubGridCount())
                && (touchedRow >= 0) && (touchedRow < model.getVerticalSubGridCount())) {
            // darken the touched cell on the next draw
            hasTouchedCell = true;
            // The touch is forwarded only while the solution state is 0. The cast requires the
            // host context to be a GriddlersActivity.
            if (model.getSolutionState() == 0) {
                ((GriddlersActivity) getContext()).onSubGridTouched(model.getCurrentPuzzle(),
                        touchedColumn, touchedRow, true);
            }
        }

        return true;
    }

    /* Draw grid */
    protected void drawGrid(Canvas canvas) {
        float x_1 = offsetX + getRowHintSize();
        float y_1 = offsetY + getColumnHintSize();
        float y_2 = y_1 + model.getRowCount() * squareSize;
        float x_2 = x_1 + model.getColumnCount() * squareSize;

        // Draw matrix's bg
        paint.setColor(getGrApplication().getBoardPartColor(Enums.BoardPart.MAIN_AREA));
        canvas.drawRect(x_1, y_1, x_2, y_2, paint);

        paint.setColor(-16777216);
        paint.setStrokeWidth((float) thickLineWidth);
        // Draw horizontal lines
        for (int yi = 0, yis = model.getRowCount() + model.getSubGridHeight(); yi < yis;
             yi += model.getSubGridHeight()) {
            if (yi > model.getRowCount()) {
                canvas.drawLine(x_1, y_2, x_2, y_2, paint);
            } else {
                float ys = yi * squareSize + y_1;
                canvas.drawLine(x_1, ys, x_2, ys, paint);
            }
        }
        // Draw vertical lines
        for (int xi = 0, xis = model.getColumnCount() + model.getSubGridWidth(); xi < xis;
             xi += model.getSubGridWidth()) {
            if (xi > model.getColumnCount()) {
                canvas.drawLine(x_2, y_1, x_2, y_2, paint);
            } else {
                float xs = xi * squareSize + x_1;
                canvas.drawLine(xs, y_1, xs, y_2, paint);
            }
        }
    }

    protected void drawStatusMarks(Canvas canvas) {

        // Scale factor for the mark images
        float scalingFactor = squareSize * model.getSubGridWidth() / 1500;

        for (float x = 0; x < model.getHorizontalSubGridCount(); x++) {
            for (float y = 0; y < model.getVerticalSubGridCount(); y++) {
                boolean updatedStatus = model.isSubGridSolved((int) x, (int) y);
                float posX = x * squareSize * model.getSubGridWidth() + offsetX + getRowHintSize();
                float posY = y * squareSize * model.getSubGridHeight() + offsetY + getColumnHintSize();
                // The matrix is reset for every sub-grid. Scaling before translating keeps the
                // offset itself unscaled.
                cellMatrix.reset();
                cellMatrix.postScale(scalingFactor, scalingFactor);
                cellMatrix.postTranslate(posX, posY);
                if (updatedStatus)
                    canvas.drawBitmap(tickBitmap, cellMatrix, paint);
                else
                    canvas.drawBitmap(crossBitmap, cellMatrix, paint);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getGrApplication().getBoardPartColor(Enums.BoardPart.BACKGROUND));
        // draw the whole background
        canvas.drawPaint(paint);

        // draw the logical solution grid
        drawGrid(canvas);
        drawSolutionGrid(canvas, false);

        // draw status ticks and crosses
        paint.setAlpha(fullAlpha);
        drawStatusMarks(canvas);

        // Draw darkened cell, where the user has touched
        if (hasTouchedCell) {
            paint.setColor(Color.argb(0x66, 0, 0, 0));
            float posX = touchedColumn * squareSize * model.getSubGridWidth()
                    + offsetX + getRowHintSize();
            float posY = touchedRow * squareSize * model.getSubGridHeight() + offsetY
                    + getColumnHintSize();
            canvas.drawRect(posX, posY, posX + squareSize * model.getSubGridWidthAt(
                    touchedColumn, touchedRow), posY + squareSize * model.getSubGridHeightAt(
                    touchedColumn, touchedRow), paint);
            hasTouchedCell = false;
        }
    }

    @Override
    protected float computeSquareSize(int width, int height) {
        // There are no hint slots here; only the cells plus 0.4 of a square must fit on each axis.
        return Math.min(width / (1 * model.getColumnCount() + 0.4f),
                height / (1 * model.getRowCount() + 0.4f));
    }
}
