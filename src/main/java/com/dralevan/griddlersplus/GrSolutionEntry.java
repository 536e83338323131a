/*
 * Holds one cell of a solution grid: its coordinates, the current shape-and-colors array and an
 * original array it is checked against. Both arrays keep the shape code at index 0 and each color
 * slot at its ColorSlot ordinal plus one. Equality and isCorrect compare these arrays through
 * CellAction.sameShapes. Visibility is judged against the static mainAreaColor, which all entries
 * share.
 */
package com.dralevan.griddlersplus;

import java.io.Serializable;

public class GrSolutionEntry implements Serializable {
	private static final long serialVersionUID = 8627228269526565708L;

	/**
	 * A color equal to this value counts as not visible in the visibility checks.
	 */
	public static int mainAreaColor;

	private int xCoord, yCoord;
	private final int[] shapeAndColorsArray;
	private int[] oriShapeAndColorsArray;

	private boolean isShapeAndColorsVisible(int[] shapeAndColorsArray, boolean DefaultVisible) {
		if (shapeAndColorsArray == null) {
			return false;
		}
		// shape -1: visibility follows the given default
		if (shapeAndColorsArray[0] == -1) {
			return DefaultVisible;
		}
		// shape 0: only the primary color decides
		if (shapeAndColorsArray[0] == 0) {
			return shapeAndColorsArray[Enums.ColorSlot.PRI.ordinal() + 1] != mainAreaColor;
		}
		// Other shapes are visible if any color slot differs from mainAreaColor. For example,
		// shape 2 with every color equal to mainAreaColor is hidden, and one differing slot makes
		// it visible.
		for (int i = 1; i < shapeAndColorsArray.length; i++) {
			if (shapeAndColorsArray[i] != mainAreaColor) {
				return true;
			}
		}
		return false;
	}

	public GrSolutionEntry(int x, int y, int[] shapeAndColorsArray, int[] oriShapeAndColorsArray) {
		xCoord = x;
		yCoord = y;
		this.shapeAndColorsArray = shapeAndColorsArray;
		this.oriShapeAndColorsArray = oriShapeAndColorsArray;
		// Without an original array, one sized for the shape plus every color slot is created and
		// filled from Defaults.DEFAULT_COLORS. That array must hold at least this many values, or
		// arraycopy throws.
		if (oriShapeAndColorsArray == null) {
			this.oriShapeAndColorsArray = new int[Enums.ColorSlot.values().length + 1];
			setOriShapeAndColors(Defaults.DEFAULT_COLORS);
		}
	}

	@Override
	public boolean equals(Object obj) {
		// Only shape and colors are compared, not coordinates. A bare int[] in the same layout is
		// accepted too.
		if (obj instanceof GrSolutionEntry) {
			return CellAction.sameShapes(((GrSolutionEntry) obj).getShapeAndColors(), shapeAndColorsArray);
		} else if (obj instanceof int[]) {
			return CellAction.sameShapes(((int[]) obj), shapeAndColorsArray);
		} else {
			return false;
		}
	}

	public void setAlpha(int alpha) {
		// Moves alpha into the top byte and keeps each color's RGB. For example, alpha 0x80 turns
		// 0xFF112233 into 0x80112233. Index 0, the shape, is left alone.
		alpha <<= 24;
		for (int i = 1; i < shapeAndColorsArray.length; i++) {
			shapeAndColorsArray[i] = (shapeAndColorsArray[i] & 0x00FFFFFF) | alpha;
		}
	}

	@Override
	public GrSolutionEntry clone() {
		// Both arrays are cloned, so the copy can be edited without changing this entry.
		return new GrSolutionEntry(xCoord, yCoord, shapeAndColorsArray.clone(), oriShapeAndColorsArray.clone());
	}

	public int getColor(Enums.ColorSlot colorSlot) {
		return shapeAndColorsArray[colorSlot.ordinal() + 1];
	}

	public int[] getOriShapeAndColors() {
		return oriShapeAndColorsArray;
	}

	public int getShape() {
		return shapeAndColorsArray[0];
	}

	public int[] getShapeAndColors() {
		// Returns the internal array, so changes made by the caller alter this entry.
		return shapeAndColorsArray;
	}

	public int getXCoord() {
		return xCoord;
	}

	public int getYCoord() {
		return yCoord;
	}

	public boolean isCorrect() {
		return CellAction.sameShapes(shapeAndColorsArray, oriShapeAndColorsArray);
	}

	public boolean isOriVisible(boolean DefaultVisible) {
		return isShapeAndColorsVisible(oriShapeAndColorsArray, DefaultVisible);
	}

	public boolean isVisible(boolean DefaultVisible) {
		return isShapeAndColorsVisible(shapeAndColorsArray, DefaultVisible);
	}

	public void setColor(Enums.ColorSlot colorSlot, int color) {
		shapeAndColorsArray[colorSlot.ordinal() + 1] = color;
	}

	public void setCoords(int x, int y) {
		xCoord = x;
		yCoord = y;
	}

	public void setOriShapeAndColors(int[] oriShapeAndColorsArray) {
		// Copies into the existing array, so its length stays fixed and the source must be at
		// least as long.
		System.arraycopy(oriShapeAndColorsArray, 0, this.oriShapeAndColorsArray, 0, this.oriShapeAndColorsArray.length);
	}

	public void setShapeAndColors(int[] shapeAndColorsArray) {
		System.arraycopy(shapeAndColorsArray, 0, this.shapeAndColorsArray, 0, this.shapeAndColorsArray.length);
	}
}
