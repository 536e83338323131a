/*
 * Keeps a shape plus a fixed-size colour array and can rebuild itself from the int array that
 * toIntArray writes. Setters change the palette in place and return it so calls chain. The draw
 * methods hand the colours to the shape, and the filter methods tint icons.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Shader;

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
    /**
     * One slot for each part of the shape with the most parts, so any shape fits without resizing.
     */
    private int[] colors = new int[ShapeOption.getMaxCount()];

    public TintPalette() {
    }

    public TintPalette(int[] data) {
        // data[0] is the ShapeOption ordinal, so reordering that enum changes stored shapes.
        // Colours are read from data[1] on, and slots past the data repeat its last value.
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

    /** Parts beyond the given colours take the last one; with none given, the colours stay. */
    public TintPalette set(ShapeOption shape, int[] colors) {
        this.shape = shape;
        // E.g. four slots set from {a, b} become a, b, b, b.
        for (int i = 0; i < this.colors.length && colors.length > 0; i++)
            this.colors[i] = colors[Math.min(i, colors.length - 1)];
        return this;
    }

    /** A pixel colour as a cell: the background colour gives the empty cell. */
    public TintPalette mapColor(ShapeOption shape, int color, int background) {
        // Changes this palette itself and returns it.
        return color == background ? copyFrom(Defaults.emptyShape) : set(shape, new int[]{color});
    }

    public TintPalette copyFrom(TintPalette other) {
        // Copies the values element by element, so the two palettes never share an array.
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

    /**
     * One longer than the colour array: the ordinal, then every slot, which the int[] constructor
     * reads back.
     */
    public int[] toIntArray() {
        int[] data = new int[colors.length + 1];
        data[0] = shape.ordinal();
        System.arraycopy(colors, 0, data, 1, colors.length);
        return data;
    }

    /** Tints an icon in the given part's colour. */
    public ColorFilter getFilter(int index) {
        return new PorterDuffColorFilter(colors[index], PorterDuff.Mode.SRC_IN);
    }

    /** Tints an icon in the opposite of the first colour, so that it shows over drawGradient. */
    public ColorFilter getSelectedFilter() {
        // Flips the red, green and blue bits and forces full opacity, e.g. 0xFF336699 gives
        // 0xFFCC9966.
        return new PorterDuffColorFilter(0xFF000000 | ~colors[0], PorterDuff.Mode.SRC_IN);
    }

    /** Fills the area with the shape's colours, from left to right. */
    public void drawGradient(Canvas canvas, int left, int right, int top, int bottom) {
        Paint paint = new Paint();
        // At least one colour. Several colours spread evenly, since positions are null, along a
        // horizontal line because both ends use top.
        int count = Math.max(shape.getCount(), 1);
        if (count == 1)
            paint.setColor(colors[0]);
        else
            paint.setShader(new LinearGradient(left, top, right, top, Arrays.copyOf(colors, count), null, Shader.TileMode.CLAMP));
        canvas.drawRect(left, top, right, bottom, paint);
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
        // Compares every slot, including those beyond the shape's own part count; hashCode uses
        // the same fields.
        return o instanceof TintPalette && ((TintPalette) o).shape == shape
                && Arrays.equals(((TintPalette) o).colors, colors);
    }

    @Override
    public int hashCode() {
        return 31 * shape.hashCode() + Arrays.hashCode(colors);
    }
}
