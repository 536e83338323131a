/*
 * Two shared looks whose shape and colour anyone can set. Since each enum constant is a single
 * instance, a change is seen by every user.
 */
package unnamed;

import com.dralevan.griddlersplus.ShapeOption;

/** The look of a filled cell and of the empty-cell marker, reset when the theme colours load. */
public enum CellStyle {
    FILLED, EMPTY_MARKER;

    /**
     * Both fields are public and start as null and 0 until a setter runs.
     */
    public ShapeOption shape;
    public int color;

    public void setShape(ShapeOption shape) {
        this.shape = shape;
    }

    public void setShapeAndColor(ShapeOption shape, int color) {
        this.shape = shape;
        this.color = color;
    }
}
