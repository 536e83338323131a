/*
 * Defines the cell shapes a board can paint, each built from SVG path strings in a 100 x 100 box
 * and grouped into variants of one or more parts. The constructor parses every path, tags parts as
 * squares or three-corner shapes, and sets count, the number of colorable parts. loadSettings
 * picks the marker variant and the render mode from stored settings. drawScaled then either scales
 * the parsed paths into the cell or hands off to drawClassic, which draws each constant by hand.
 * Each constant owns a Paint, a Path and a Matrix that every draw call overwrites.
 */
package com.dralevan.griddlersplus;

import androidx.core.graphics.ColorUtils;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

import androidx.core.graphics.PathParser;

public enum ShapeOption
{
  /**
   * Uncolored, with two one-part variants: variant 0 holds both diagonal lines in one path string,
   * and variant 1 is a circle of radius 10 around the center.
   */
  EMPTY_CELL_MARKER(false, new String[][] {
    {"M 100,0 0,100 M 0,0 100,100"}, {"M50,50m-10,0a10,10 0,1 1,20 0a10,10 0,1 1,-20 0"}
}), SQUARE(true, new String[] {
    "M0,0h100v100h-100z"
}), TRIANGLE_1(true, new String[] {
    "M 0,0 H 100 L 0,100 Z", "M 100,100 H 0 L 100,0 Z"
}), TRIANGLE_2(true, new String[] {
    "M 100,0 V 100 L 0,0 Z", "M 0,100 V 0 L 100,100 Z"
});


    /**
     * Set by loadSettings; when false, every draw goes through drawClassic.
     */
    public static boolean useFastRender;

    /**
     * Cache for getMaxCount, where 0 means it has not been computed yet.
     */
    public static int maxCount;
    /**
     * Filled on the first getMultiSided call and reused afterwards.
     */
    public static final List multiSided = new ArrayList();

    public static ShapeOption[] getAll() {
        return (new ShapeOption[] {
            EMPTY_CELL_MARKER, SQUARE, TRIANGLE_1, TRIANGLE_2
        });
    }

    public static List getMultiSided() {
        if (multiSided.isEmpty()) {
            ShapeOption shapes[] = values();
            int shapeCount = shapes.length;
            for (int index = 0; index < shapeCount; index++) {
                ShapeOption shape = shapes[index];
                // Only colored constants have count > 0, so this collects SQUARE, TRIANGLE_1 and
                // TRIANGLE_2.
                if (shape.count > 0)
                    multiSided.add(shape);
            }
        }

        return multiSided;
    }

    public static int getMaxCount() {
        if (maxCount == 0) {
            ShapeOption shapes[] = values();
            int shapeCount = shapes.length;
            for (int index = 0; index < shapeCount; index++) {
                ShapeOption shape = shapes[index];
                // With the current constants the result is 2, from the two-part triangles.
                maxCount = Math.max(maxCount, shape.count);
            }

        }
        return maxCount;
    }

    public static void loadSettings(GrApplication application) {
        // The stored integer is capped at the last variant index, which is 1 here, so any larger
        // value selects variant 1.
        EMPTY_CELL_MARKER.variant = Math.min(EMPTY_CELL_MARKER.paths.length - 1, application.getDatabase(false).getInt(R.string.l4));
        useFastRender = application.getDatabase(false).getBoolean(R.string.R3);
    }

    public static ShapeOption next(int ordinal) {
        int nextOrdinal = ordinal + 1;
        // Past the last constant it wraps to the first: next(3) returns EMPTY_CELL_MARKER.
        return nextOrdinal < values().length ? values()[nextOrdinal] : EMPTY_CELL_MARKER;
    }

    /**
     * Largest part count over all variants for colored constants, and 0 for the uncolored marker.
     */
    public final int count;
    public final Matrix matrix = new Matrix();
    public int variant;
    public final Path path = new Path();
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path paths[][] ;
    /**
     * Per part of each variant: 1 for a square, 2 for a part with exactly three detected corners,
     * 0 otherwise.
     */
    public final int kinds[][] ;

    ShapeOption(boolean colored, String pathData[]) {
        this(colored, new String[][] {
            pathData
        });
    }

    ShapeOption(boolean colored, String pathData[][] ) {
        this.paths = new Path[pathData.length][];
        this.kinds = new int[pathData.length][];
        int partCount = 0;
        for(int variantIndex = 0; variantIndex < pathData.length; variantIndex++){
        if(colored)
        partCount = Math.max(pathData[variantIndex].length, partCount);
        kinds[variantIndex] = new int[pathData[variantIndex].length];
        paths[variantIndex] = new Path[pathData[variantIndex].length];
            for (int part = 0; part < pathData[variantIndex].length; part++) {
                paths[variantIndex][part] = PathParser.createPathFromPathData(pathData[variantIndex][part]);
                RectF bounds = new RectF();
                if (paths[variantIndex][part].isRect(bounds) && bounds.width() == bounds.height())
                    kinds[variantIndex][part] = 1;
                else {
                    // Count sharp corners along the outline; three of them mark a triangle
                    PathMeasure measure = new PathMeasure(paths[variantIndex][part], false);
                    float position[] = new float[2];
                    float before[] = new float[2];
                    float after[] = new float[2];
                    int corners = 0;
                    // Samples the first contour every 1 unit and compares the heading into each
                    // sample with the heading out of it. A turn strictly between the two bounds
                    // below counts as a corner.
                    for (float distance = 1.0F; distance < measure.getLength() - 1.0F;)
                    {
                        measure.getPosTan(distance, position, null);
                        measure.getPosTan(distance - 1.0F, before, null);
                        measure.getPosTan(1.0F + distance, after, null);
                        float turn = (float)Math.abs(Math.atan2(after[1] - position[1], after[0] - position[0]) - Math.atan2(position[1] - before[1], position[0] - before[0]));
                        double minTurn = 0.78539816339744828D;
                        if (minTurn < (double)turn  && (double)turn  < 5.4977871437821381D)
                            corners++;
                        distance += 1.0F;
                    }

                    if (corners == 3)
                        kinds[variantIndex][part] = 2;
                }
            }
        }
        count = partCount;
        path.setFillType(android.graphics.Path.FillType.EVEN_ODD);
    }

    public void draw(Canvas canvas, float left, float right, float top, float bottom, int... colors) {
        // Uses a 5 px stroke and full opacity.
        drawScaled(canvas, 5F, 255, left, right, top, bottom, colors);
    }

    /**
     * The alpha runs from 0 to 255. Parts beyond the given colors reuse the last color.
     */
    public void drawScaled(Canvas canvas, float strokeWidth, int alpha, float left, float right, float top, float bottom, int... colors) {
        if (colors == null || colors.length == 0)
            return;
        if (useFastRender) {
            // The marker has count 0 and is drawn with FILL_AND_STROKE so its open lines show at
            // the stroke width; colored shapes are only filled.
            paint.setStyle(count != 0 ? Paint.Style.FILL : Paint.Style.FILL_AND_STROKE);
            paint.setStrokeWidth(strokeWidth);
            // Maps the 100 x 100 path box onto the cell. A 40 x 40 cell at (10, 20) scales by 0.4
            // and is shifted, so the point (100, 100) lands at (50, 60).
            matrix.setScale(Math.abs(left - right) / 100F, Math.abs(top - bottom) / 100F);
            matrix.postTranslate(left, top);
            // Runs at least once, so the marker, whose count is 0, still draws part 0 of its
            // current variant.
            for (int part = 0; part < Math.max(count, 1); part++) {
                paint.setColor(ColorUtils.setAlphaComponent(colors[Math.min(part, colors.length - 1)], alpha));
                // Square parts skip the path and fill the cell rectangle directly.
                if (isSquare(part))
                    canvas.drawRect(left, top, right, bottom, paint);
                else {
                    paths[variant][part].transform(matrix, path);
                    canvas.drawPath(path, paint);
                }
            }

        } else {
            drawClassic(canvas, strokeWidth, alpha, left, right, top, bottom, colors);
        }
    }

    public int getCount() {
        return count;
    }

    public boolean isSquare(int part) {
        // Reads the current variant; part must be below that variant's part count.
        return kinds[variant][part] == 1;
    }

    public boolean isTriangle() {
        // Tests only part 0 of the current variant.
        return kinds[variant][0] == 2;
    }

    public void drawClassic(Canvas canvas, float strokeWidth, int alpha, float left, float right, float top, float bottom, int... colors) {
        // Needs at least count colors. A triangle given one color therefore draws nothing here,
        // while the fast path reuses that color for both parts.
        if (colors == null || colors.length < count)
            return;
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.FILL);
        // Cases follow declaration order: 0 EMPTY_CELL_MARKER, 1 SQUARE, 2 TRIANGLE_1, 3
        // TRIANGLE_2.
        switch (ordinal()) {
            case 0:
            paint.setColor(ColorUtils.setAlphaComponent(colors[0], alpha));
            switch(variant) {
                case 0:
                canvas.drawLine(left, top, right, bottom, paint);
                canvas.drawLine(left, bottom, right, top, paint);
                break;

                case 1:
                // The radius is an eighth of the cell width, e.g. 5 px in a 40 px cell.
                canvas.drawCircle((left + right) / 2.0F, (top + bottom) / 2.0F, (right - left) / 8.0F, paint);
                break;
                default:
                return;
            }
            break;

            case 1:
            paint.setColor(ColorUtils.setAlphaComponent(colors[0], alpha));
            canvas.drawRect(left, top, right, bottom, paint);
            break;

            // TRIANGLE_1: colors[0] fills the upper-left half and colors[1] the lower-right half, matching
            // its path order.
            case 2:
            path.rewind();
            path.moveTo(right, top);
            path.lineTo(right, bottom);
            path.lineTo(left, bottom);
            path.lineTo(right, top);
            paint.setColor(ColorUtils.setAlphaComponent(colors[1], alpha));
            canvas.drawPath(path, paint);
            path.rewind();
            path.moveTo(left, top);
            path.lineTo(right, top);
            path.lineTo(left, bottom);
            path.lineTo(left, top);
            paint.setColor(ColorUtils.setAlphaComponent(colors[0], alpha));
            canvas.drawPath(path, paint);
            break;

            // TRIANGLE_2: colors[0] fills the upper-right half and colors[1] the lower-left half.
            case 3:
            path.rewind();
            path.moveTo(left, top);
            path.lineTo(left, bottom);
            path.lineTo(right, bottom);
            path.lineTo(left, top);
            paint.setColor(ColorUtils.setAlphaComponent(colors[1], alpha));
            canvas.drawPath(path, paint);
            path.rewind();
            path.moveTo(left, top);
            path.lineTo(right, top);
            path.lineTo(right, bottom);
            path.lineTo(left, top);
            paint.setColor(ColorUtils.setAlphaComponent(colors[0], alpha));
            canvas.drawPath(path, paint);
            break;

            default:
            paint.setColor(Color.RED);
            canvas.drawRect(left, top, right, bottom, paint);
            break;
        }

    }

    public int previous() {
        // Unlike next, this does not wrap: EMPTY_CELL_MARKER gives -1.
        return ordinal() - 1;
    }
}
