/*
 * Holds one board cell: its position, the palette the player put there, and a cross palette with
 * the solution's content. The filled checks test both palettes against the blank colours, and
 * isBlank compares them to tell whether the cell shows what belongs there. Equality and hashing go
 * by the player's palette only. clone gives an independent palette but keeps the same cross
 * palette.
 */
package unnamed;

import android.graphics.Canvas;

import com.dralevan.griddlersplus.ColorRole;
import com.dralevan.griddlersplus.ShapeOption;

/**
 * A cell of the board: where it is, what the player put there (its palette) and, when the
 * solution is loaded, what belongs there (its cross palette).
 */
public class TouchInput implements Cloneable {
    private int x, y;
    private TintPalette palette;
    /**
     * Kept as given, not copied, so it stays the caller's object.
     */
    private final TintPalette crossPalette;

    public TouchInput(int x, int y, TintPalette palette, TintPalette crossPalette) {
        this.x = x;
        this.y = y;
        this.crossPalette = crossPalette;
        // setPalette copies, so later changes to the caller's palette don't reach this cell.
        setPalette(palette);
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    /** The column the cell is drawn in. */
    public float getColumn() {
        return x;
    }

    /** The row the cell is drawn in. */
    public float getRow() {
        return y;
    }

    /** Moves a cell that previews a drawing from one place to the next. */
    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public TintPalette getPalette() {
        return palette;
    }

    /** A null palette empties the cell. */
    public void setPalette(TintPalette palette) {
        this.palette = new TintPalette(palette != null ? palette : Defaults.emptyShape);
    }

    public TintPalette getCrossPalette() {
        return crossPalette;
    }

    public ShapeOption getShape() {
        return palette.getShapeType();
    }

    public int getColor(int index) {
        return palette.getColor(index);
    }

    /**
     * A palette counts as filled when any of its shape's parts, at least one, differs from both
     * the main area colour and the blank white. E.g. a square with every slot 0xFFFFFFFF is not
     * filled. The marker shape answers countMarker instead, and null is never filled.
     */
    private static boolean filled(TintPalette palette, boolean countMarker) {
        if (palette == null)
            return false;
        if (palette.getShapeType() == ShapeOption.EMPTY_CELL_MARKER)
            return countMarker;
        for (int i = 0; i < Math.max(palette.getShapeType().getCount(), 1); i++)
            if (palette.getColor(i) != ColorRole.MAIN_AREA.color && palette.getColor(i) != Defaults.emptyShape.getColor(0))
                return true;
        return false;
    }

    /** Whether the player coloured the cell; with countMarker an empty-cell marker counts too. */
    public boolean isFilled(boolean countMarker) {
        return filled(palette, countMarker);
    }

    /** Whether the solution colours the cell. */
    public boolean isCrossed(boolean countMarker) {
        return filled(crossPalette, countMarker);
    }

    /** Whether the cell shows what the solution has there: its colours, or nothing. */
    public boolean isBlank() {
        // A coloured cell is right only with the exact same palette. An uncoloured cell is right
        // when the solution has nothing there, e.g. empty over a red solution cell gives false.
        return isFilled(false) ? palette.equals(crossPalette) : !isCrossed(false);
    }

    public void draw(Canvas canvas, float left, float right, float top, float bottom) {
        palette.draw(canvas, left, right, top, bottom);
    }

    /** Draws with the given outline width and opacity (0 to 255). */
    public void draw(Canvas canvas, float stroke, int alpha, float left, float right, float top, float bottom) {
        palette.draw(canvas, stroke, alpha, left, right, top, bottom);
    }

    /** A cell equals a palette that it shows, and a cell that shows the same palette. */
    @Override
    public boolean equals(Object o) {
        // A cell can be compared with a bare TintPalette as well as with another cell.
        return palette.equals(o instanceof TouchInput ? ((TouchInput) o).palette : o);
    }

    @Override
    public int hashCode() {
        return palette.hashCode();
    }

    @Override
    public TouchInput clone() {
        try {
            TouchInput copy = (TouchInput) super.clone();
            // The copy gets its own palette, so drawing on it leaves the original alone;
            // crossPalette stays shared.
            copy.palette = new TintPalette(palette);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
