package unnamed;

import android.graphics.Canvas;

import com.dralevan.griddlersplus.ShapeOption;

import java.io.Serializable;
import java.util.Arrays;

/**
 * The look of a cell or a hint: a shape and one colour for each of its parts. It is stored as an
 * int array of the shape's ordinal followed by the colours.
 */
public class TintPalette implements Serializable {
    private static final long serialVersionUID = 1L;

    private ShapeOption shape = ShapeOption.SQUARE;
    private int[] colors = new int[ShapeOption.getMaxCount()];

    public TintPalette() {
    }

    public TintPalette(int[] data) {
        shape = ShapeOption.values()[data[0]];
        for (int i = 0; i < colors.length; i++)
            colors[i] = data[Math.min(i + 1, data.length - 1)];
    }

    public TintPalette(ShapeOption shape, int[] colors) {
        set(shape, colors);
    }

    public TintPalette(TintPalette other) {
        copyFrom(other);
    }

    /** Parts beyond the given colours take the last one. */
    public TintPalette set(ShapeOption shape, int[] colors) {
        this.shape = shape;
        for (int i = 0; i < this.colors.length; i++)
            this.colors[i] = colors[Math.min(i, colors.length - 1)];
        return this;
    }

    public TintPalette copyFrom(TintPalette other) {
        return set(other.shape, other.colors);
    }

    public TintPalette setColor(int index, int color) {
        colors[index] = color;
        return this;
    }

    public int getColor(int index) {
        return colors[index];
    }

    public ShapeOption getShapeType() {
        return shape;
    }

    public int[] toIntArray() {
        int[] data = new int[colors.length + 1];
        data[0] = shape.ordinal();
        System.arraycopy(colors, 0, data, 1, colors.length);
        return data;
    }

    public void draw(Canvas canvas, float left, float right, float top, float bottom) {
        shape.draw(canvas, left, right, top, bottom, colors);
    }

    /** Draws with the given outline width and opacity (0 to 255). */
    public void draw(Canvas canvas, float stroke, int alpha, float left, float right, float top, float bottom) {
        shape.drawScaled(canvas, stroke, alpha, left, right, top, bottom, colors);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TintPalette && ((TintPalette) o).shape == shape
                && Arrays.equals(((TintPalette) o).colors, colors);
    }

    @Override
    public int hashCode() {
        return 31 * shape.hashCode() + Arrays.hashCode(colors);
    }
}
