package com.dralevan.griddlersplus;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import java.io.File;

// Editor view for drawing new griddlers, by hand or from an image
public class NewGriddlersView extends BaseGriddlersView {
    public NewGriddlersView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NewGriddlersView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // With the draw tool: visible cell -> eraser
    // Empty/erased cell -> draw
    @Override
    protected Enums.EditorTool chooseTool(GrSolutionEntry grSolutionEntry) {
        Enums.EditorTool tool = grid.getTool();
        if (tool != Enums.EditorTool.DRAW) {
            return grid.getTool();
        }

        // With the draw tool, touching a filled cell erases it and touching an empty cell draws
        // it.
        if (grSolutionEntry.isVisible(true)) {
            return Enums.EditorTool.ERASER;
        } else {
            return Enums.EditorTool.DRAW;
        }
    }

    // Restrict drawing to the board itself
    @Override
    protected boolean onCellTouch(float x, float y, boolean down) {
        int col = toColumn(x);
        int row = toRow(y);

        if (col >= 0 && col < grid.getColumnCount() && row >= 0 && row < grid.getRowCount()) {
            applyTouch(down, col, row);
        }
        // The touch is consumed even when it lands outside the board.
        return true;
    }

    public void pixelate(Bitmap image, float levels)
    {
        if (image == null)
            return;

        int w = image.getWidth();
        int h = image.getHeight();

        int colors = 0;
        // Step size for quantising each channel, e.g. levels 4 gives 63, so a red of 200 becomes
        // 3*63 = 189. Levels of zero or less, or above 255, leave this at 0 and select the
        // black/white path.
        if (levels > 0)
            colors = (int)(255.0/levels);

        // How many pixels per cell
        float cellHeight, cellWidth;
        int offX = 0, offY = 0;

        // Zoom cancels out: the cell size ends up as w/columns or h/rows. The smaller one is used
        // so the whole grid fits in the image.
        float screenScaleX = w/(zoom*grid.getColumnCount());
        float screenScaleY = h/(zoom*grid.getRowCount());
        if (screenScaleX < screenScaleY)
        {
            cellHeight = cellWidth = zoom*screenScaleX;

            // Centre the grid on the longer axis. For example, a 200x100 image on a 10x10 grid
            // gives cells of 10 px and offX = (200-100)/2 = 50.
            offY = Math.abs((int)((h - cellHeight*grid.getRowCount())/2.0f));
        }
        else
        {
            cellHeight = cellWidth = zoom*screenScaleY;

            offX = Math.abs((int)((w - cellWidth*grid.getColumnCount())/2.0f));
        }


        // Background color is the averaged out color of the picture
        double rr = 0;
        double gg = 0;
        double bb = 0;
        for (int j = 0; j < image.getWidth(); ++j)
        {
            for (int k = 0; k < image.getHeight(); ++k)
            {
                rr += Color.red(image.getPixel(j, k));
                gg += Color.green(image.getPixel(j, k));
                bb += Color.blue(image.getPixel(j, k));
            }
        }

        double numberOfPixels = image.getWidth()*image.getHeight();
        int bgColor = Color.rgb((int)(rr/numberOfPixels), (int)(gg/numberOfPixels), (int)(bb/numberOfPixels));


        // All in one turn!
        grid.setBatch(true);
        grid.setRecording(false);
        grid.commit();
        // Repainting stays off while every cell is set, and the view is invalidated once at the
        // end.
        grid.setRepaintEnabled(false);

        // For each cell, do something appropriate
        for (int i = 0; i < grid.getRowCount(); ++i)
        {
            for (int j = 0; j < grid.getColumnCount(); ++j)
            {
                int r = 0;
                int g = 0;
                int b = 0;

                int cellPixels = 0;

                for (int q = 0; q < cellHeight; ++q)
                {
                    for (int l = 0; l < cellWidth; ++l)
                    {
                        int pixX = (int)(offX + j*cellWidth + l);
                        int pixY = (int)(offY + i*cellHeight + q);

                        // Pixels past the image edge are left out of the average instead of being
                        // read.
                        if (pixX >= w || pixY >= h)
                            continue;

                        r += Color.red(image.getPixel(pixX, pixY));
                        g += Color.green(image.getPixel(pixX, pixY));
                        b += Color.blue(image.getPixel(pixX, pixY));

                        ++cellPixels;
                    }
                }

                // Averaging out the colors
                if (cellPixels > 0)
                {
                    r /= cellPixels;
                    g /= cellPixels;
                    b /= cellPixels;
                }
                else
                {
                    // A cell that covers no image pixels counts as white.
                    r = 255;
                    g = 255;
                    b = 255;
                }

                if (colors > 0)
                {
                    // Level colors
                    r /= colors;
                    r *= colors;

                    g /= colors;
                    g *= colors;

                    b /= colors;
                    b *= colors;

                    int colored = Color.rgb(r, g, b);

                    // Cells whose levelled colour matches the board's main area colour are not
                    // touched.
                    if (colored != getGrApplication().getBoardColor(Enums.BoardPart.MAIN_AREA))
                        grid.applyAction(j, i, CellAction.create(0, colored, getGrApplication().getBoardColor(Enums.BoardPart.MAIN_AREA), false));
                }
                else
                {
                    // Black/white image
                    int cellBrightness = r + g + b;
                    // The brightness is the sum of the channels, set against the image's average
                    // colour.
                    if (cellBrightness < Color.red(bgColor) + Color.green(bgColor) + Color.blue(bgColor))
                    {
                        grid.applyAction(j, i, CellAction.create(0, Color.BLACK, getGrApplication().getBoardColor(Enums.BoardPart.MAIN_AREA), false));
                    }
                }
            }
        }

        grid.setRepaintEnabled(true);
        invalidate();
    }

    public void pixelateFile(File file, float levels)
    {
        if (file.exists())
        {
            // decodeFile returns null for data it cannot decode, and pixelate then returns without
            // changes.
            pixelate(BitmapFactory.decodeFile(file.getAbsolutePath()), levels);
        }
    }


    /** Compute the horizontal offset into the coordinate space from which to
     * start drawing a given instance. By calculating this value, the scroll bar
     * represents the offset of the region of the effective surface that is
     * currently visible.
     */
    @Override
    protected int computeHorizontalScrollOffset() {
        int width = (int)getGridWidth();

        if (width < getWidth()) {
            // When the grid is narrower than the view, shift by half the spare width so the thumb
            // matches the centred grid.
            return getScrollX() + (getWidth()-width)/2;
        }
        else {
            return getScrollX() - (int)gridMarginX/2;
        }
    }

    /** Compute the horizontal range that the horizontal scrollbar represents.
     */
    @Override
    protected int computeHorizontalScrollRange() {
        int width = (int)getGridWidth();

        if (width > getWidth()) {
            return width;
        }
        else {
            if (width-getScrollX() > getWidth()) {
                return width-getScrollX();
            }
            else {
                // A grid smaller than the view reports the view width plus the spare width as its
                // range.
                return getWidth() + (getWidth()-width);
            }
        }
    }

    /** Compute the vertical offset into the coordinate space from which to
     * start drawing a given instance. By calculating this value, the scroll bar
     * represents the offset of the region of the effective surface that is
     * currently visible.
     */
    @Override
    protected int computeVerticalScrollOffset() {
        int height = (int)getGridHeight();

        if (height < getHeight()) {
            return getScrollY() + (getHeight()-height)/2;
        }
        else {
            return getScrollY() - (int)gridMarginY/2;
        }
    }

    /** Compute the vertical range that the vertical scrollbar represents.
     */
    @Override
    protected int computeVerticalScrollRange() {
        int height = (int)getGridHeight();

        if (height > getHeight()) {
            return height;
        }
        else {
            if (height-getScrollY() > getHeight()) {
                return height-getScrollY();
            }
            else {
                return getHeight() + (getHeight()-height);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Fill background
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getGrApplication().getBoardColor(Enums.BoardPart.BACKGROUND));
        canvas.drawPaint(paint);

        // Drawn after the background fill and before the cells and hints, so those paint over it.
        drawGrid(canvas);
        drawCells(canvas, false);
        drawHints(canvas);
    }

    @Override
    protected float getCellSize(int width, int height) {
        // Adding 0.4 leaves 0.4 of a cell of spare room. For example, 1000 px for 10 columns gives
        // about 96 px. The smaller of the two axes is used so the whole grid fits.
        return Math.min((width - getVerticalScrollbarWidth())/(grid.getColumnCount() + 0.4f), (height - getHorizontalScrollbarHeight())/(grid.getRowCount() + 0.4f));
    }
}
