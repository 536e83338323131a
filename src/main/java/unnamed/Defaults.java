/*
 * Holds the shared blank-cell palette that play and the editor both start from.
 */
package unnamed;

import com.dralevan.griddlersplus.ShapeOption;

/** The look of a cell that holds nothing: a square in the white of the board's main area. */
public class Defaults {
    /**
     * A one-colour array: TintPalette.set copies that colour into every part.
     */
    public static final TintPalette emptyShape = new TintPalette(ShapeOption.SQUARE, new int[]{0xFFFFFFFF});
    // The editor starts from the same blank cell as play.
    public static final TintPalette editorEmptyShape = emptyShape;
}
