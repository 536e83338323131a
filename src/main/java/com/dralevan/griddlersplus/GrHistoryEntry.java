/*
 * Holds a cell's position together with its palette before and after one change. The fields are
 * final, and both palettes are new TintPalette objects built in the constructor. The getters
 * return those objects themselves.
 */
package com.dralevan.griddlersplus;

import java.io.Serializable;

import unnamed.Defaults;
import unnamed.TintPalette;

/** One change of a cell, as undo and redo replay it. */
public class GrHistoryEntry implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int x, y;
    private final TintPalette oldShapeAndColors, newShapeAndColors;

    public GrHistoryEntry(int x, int y, TintPalette oldShapeAndColors, TintPalette newShapeAndColors) {
        this.x = x;
        this.y = y;
        this.oldShapeAndColors = new TintPalette(oldShapeAndColors);
        // A null palette empties the cell, as TouchInput.setPalette takes it.
        this.newShapeAndColors = new TintPalette(newShapeAndColors != null ? newShapeAndColors : Defaults.emptyShape);
    }

    public int getXCoord() {
        return x;
    }

    public int getYCoord() {
        return y;
    }

    public TintPalette getOldShapeAndColors() {
        return oldShapeAndColors;
    }

    public TintPalette getNewShapeAndColors() {
        return newShapeAndColors;
    }
}
