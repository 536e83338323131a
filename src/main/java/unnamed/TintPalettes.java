/*
 * Holds what the eraser and the empty-cell marker put into a cell. ERASER is the same instance as
 * Defaults.emptyShape, so a change to one shows in both.
 */
package unnamed;

import com.dralevan.griddlersplus.ShapeOption;

/** What the eraser and the empty-cell marker put into a cell. */
public class TintPalettes {
    public static final TintPalette ERASER = Defaults.emptyShape;
    public static final TintPalette MARKER = new TintPalette(ShapeOption.EMPTY_CELL_MARKER, new int[]{0xFF000000});
}
