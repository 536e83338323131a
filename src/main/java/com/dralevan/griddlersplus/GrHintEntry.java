/*
 * A value object for a hint. Count and palette decide equals and hashCode. completed is a
 * changeable display flag outside both, so marking a hint done never changes how it compares or
 * hashes.
 */
package com.dralevan.griddlersplus;

import java.io.Serializable;

import unnamed.TintPalette;

/** One hint of a row or column: how many cells in a run, in which shape and colours. */
public class GrHintEntry implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int count;
    private final TintPalette shapeAndColors;
    private boolean completed;

    public GrHintEntry(int count, TintPalette shapeAndColors) {
        this.count = count;
        this.shapeAndColors = new TintPalette(shapeAndColors);
    }

    public int getCount() {
        return count;
    }

    /** The count as the hint shows it. */
    public String getSHint() {
        return String.valueOf(count);
    }

    /** Black or white, whichever reads better on the hint's first colour. */
    public int getInvertedColor() {
        int color = shapeAndColors.getColor(0);
        // Luminance runs from 0 to 1. Example: pure yellow is about 0.93, so the text is black;
        // pure blue is about 0.07, so the text is white.
        return androidx.core.graphics.ColorUtils.calculateLuminance(color) > 0.5 ? 0xFF000000 : 0xFFFFFFFF;
    }

    public TintPalette getShapeAndColors() {
        return shapeAndColors;
    }

    public int getColor(int index) {
        return shapeAndColors.getColor(index);
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    /** Two hints are the same when their runs are: count, shape and colours. */
    @Override
    public boolean equals(Object o) {
        return o instanceof GrHintEntry && ((GrHintEntry) o).count == count
                && ((GrHintEntry) o).shapeAndColors.equals(shapeAndColors);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal hints get equal hashes. Example:
        // count 3 gives 93 plus the palette's hash.
        return 31 * count + shapeAndColors.hashCode();
    }
}
