package com.dralevan.griddlersplus;

import androidx.core.graphics.ColorUtils;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

import androidx.core.graphics.PathParser;

/**
 * Cell shapes as SVG paths in a 100 x 100 box. Each constant holds one or more variants, and each
 * variant holds one path per colored part.
 */
public enum ShapeOption
{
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
     * Selects drawScaled's path-based rendering instead of drawClassic.
     */
    public static boolean useFastRender;

    public static int maxCount;
    public static final List multiSided = new ArrayList();

    public static ShapeOption[] getAll() {
        return (new ShapeOption[] {
            EMPTY_CELL_MARKER, SQUARE, TRIANGLE_1, TRIANGLE_2
        });
    }

    /**
     * Cached on the first call: every shape with at least one colored part, which is all but
     * EMPTY_CELL_MARKER.
     */
    public static List getMultiSided() {
        if (multiSided.isEmpty()) {
            ShapeOption shapeOptions[] = values();
            int i = shapeOptions.length;
            for (int j = 0; j < i; j++) {
                ShapeOption shapeOption1 = shapeOptions[j];
                if (shapeOption1.count > 0)
                    multiSided.add(shapeOption1);
            }
        }

        return multiSided;
    }

    /**
     * Cached, with 0 as the unset marker; a result of 0 would be recomputed on every call.
     */
    public static int getMaxCount() {
        if (maxCount == 0) {
            ShapeOption shapeOptions[] = values();
            int i = shapeOptions.length;
            for (int j = 0; j < i; j++) {
                ShapeOption shapeOption1 = shapeOptions[j];
                maxCount = Math.max(maxCount, shapeOption1.count);
            }

        }
        return maxCount;
    }

    public static void loadSettings(GrApplication grapplication) {
        // Clamps the stored choice to the last variant; for example, 5 becomes 1 when there are
        // two variants.
        EMPTY_CELL_MARKER.variant = Math.min(EMPTY_CELL_MARKER.paths.length - 1, grapplication.getDatabase(false).getInt(R.string.l4));
        useFastRender = grapplication.getDatabase(false).getBoolean(R.string.R3);
    }

    /**
     * Wraps past the last constant; next(3) returns EMPTY_CELL_MARKER.
     */
    public static ShapeOption next(int i) {
        int j = i + 1;
        return j < values().length ? values()[j] : EMPTY_CELL_MARKER;
    }

    /**
     * The largest number of paths in any variant, or 0 when flag is false. It is how many colors a
     * cell needs.
     */
    public final int count;
    public final Matrix matrix = new Matrix();
    public int variant;
    public final Path path = new Path();
    public final Paint paint = new Paint(1);
    public final Path paths[][] ;
    public final int kinds[][] ;

    ShapeOption(boolean flag, String as[]) {
        this(flag, new String[][] {
            as
        });
    }

    /**
     * Parses every path once and tags it in kinds: 1 for a square rectangle, 2 for an outline with
     * three corners, 0 otherwise.
     */
    ShapeOption(boolean flag, String as[][] ) {
        this.paths = new Path[as.length][];
        this.kinds = new int[as.length][];
        int i = 0;
        for(int k = 0; k < as.length; k++){
        if(flag)
        i = Math.max(as[k].length, i);
        kinds[k] = new int[as[k].length];
        paths[k] = new Path[as[k].length];
            for (int j1 = 0; j1 < as[k].length; j1++) {
                paths[k][j1] = PathParser.createPathFromPathData(as[k][j1]);
                RectF rectf = new RectF();
                if (paths[k][j1].isRect(rectf) && rectf.width() == rectf.height())
                    kinds[k][j1] = 1;
                else {
                    // Count sharp corners along the outline; three of them mark a triangle
                    PathMeasure pathmeasure = new PathMeasure(paths[k][j1], false);
                    float af[] = new float[2];
                    float af1[] = new float[2];
                    float af2[] = new float[2];
                    int i1 = 0;
                    for (float f1 = 1.0F; f1 < pathmeasure.getLength() - 1.0F;)
                    {
                        pathmeasure.getPosTan(f1, af, null);
                        pathmeasure.getPosTan(f1 - 1.0F, af1, null);
                        pathmeasure.getPosTan(1.0F + f1, af2, null);
                        // Turn angle between the step before and the step after the sample. Only
                        // values between 45° (π/4) and 315° (7π/4) count as a corner, which also
                        // excludes small turns that wrap past ±π.
                        float f2 = (float)Math.abs(Math.atan2(af2[1] - af[1], af2[0] - af[0]) - Math.atan2(af[1] - af1[1], af[0] - af1[0]));
                        double d = 0.78539816339744828D;
                        if (d < (double)f2  && (double)f2  < 5.4977871437821381D)
                            i1++;
                        f1 += 1.0F;
                    }

                    if (i1 == 3)
                        kinds[k][j1] = 2;
                }
            }
        }
        count = i;
        path.setFillType(android.graphics.Path.FillType.EVEN_ODD);
    }

    public void draw(Canvas canvas, float f, float f1, float f2, float f3, int... ai) {
        drawScaled(canvas, 5F, 255, f, f1, f2, f3, ai);
    }

    /**
     * f is the stroke width, i the alpha (0–255), f1 and f2 the left and right edges, and f3 and
     * f4 the top and bottom. Parts beyond the given colors reuse the last color.
     */
    public void drawScaled(Canvas canvas, float f, int i, float f1, float f2, float f3, float f4, int... ai) {
        if (ai == null || ai.length == 0)
            return;
        if (useFastRender) {
            // A shape with count 0 uses FILL_AND_STROKE, so its line-only marker paths are drawn
            // at the stroke width.
            paint.setStyle(count != 0 ? Paint.Style.FILL : Paint.Style.FILL_AND_STROKE);
            paint.setStrokeWidth(f);
            // Maps the 100-unit box onto the cell; for example, a 40 px cell scales by 0.4.
            matrix.setScale(Math.abs(f1 - f2) / 100F, Math.abs(f3 - f4) / 100F);
            matrix.postTranslate(f1, f3);
            // Runs at least once, so the marker's single path is drawn even with count 0.
            for (int j = 0; j < Math.max(count, 1); j++) {
                paint.setColor(ColorUtils.setAlphaComponent(ai[Math.min(j, ai.length - 1)], i));
                if (isRect2(j))
                    canvas.drawRect(f1, f3, f2, f4, paint);
                else {
                    paths[variant][j].transform(matrix, path);
                    canvas.drawPath(path, paint);
                }
            }

        } else {
            drawClassic(canvas, f, i, f1, f2, f3, f4, ai);
        }
    }

    public int getCount() {
        return count;
    }

    public boolean isRect2(int i) {
        return kinds[variant][i] == 1;
    }

    public boolean isTriangle() {
        return kinds[variant][0] == 2;
    }

    /**
     * Needs at least count colors, e.g. two for a triangle; with fewer it draws nothing. The cases
     * follow declaration order, so reordering the constants changes what each one draws.
     */
    public void drawClassic(Canvas canvas, float f, int i, float f1, float f2, float f3, float f4, int... ai) {
        if (ai == null || ai.length < count)
            return;
        paint.setStrokeWidth(f);
        paint.setStyle(Paint.Style.FILL);
        switch (ordinal()) {
            case 0:
            paint.setColor(ColorUtils.setAlphaComponent(ai[0], i));
            switch(variant) {
                case 0:
                canvas.drawLine(f1, f3, f2, f4, paint);
                canvas.drawLine(f1, f4, f2, f3, paint);
                break;

                case 1:
                // The radius is an eighth of the cell width.
                canvas.drawCircle((f1 + f2) / 2.0F, (f3 + f4) / 2.0F, (f2 - f1) / 8.0F, paint);
                break;
                default:
                return;
            }
            break;

            case 1:
            paint.setColor(ColorUtils.setAlphaComponent(ai[0], i));
            canvas.drawRect(f1, f3, f2, f4, paint);
            break;

            // TRIANGLE_1: ai[0] fills the upper-left half and ai[1] the lower-right half, matching
            // its path order.
            case 2:
            path.rewind();
            path.moveTo(f2, f3);
            path.lineTo(f2, f4);
            path.lineTo(f1, f4);
            path.lineTo(f2, f3);
            paint.setColor(ColorUtils.setAlphaComponent(ai[1], i));
            canvas.drawPath(path, paint);
            path.rewind();
            path.moveTo(f1, f3);
            path.lineTo(f2, f3);
            path.lineTo(f1, f4);
            path.lineTo(f1, f3);
            paint.setColor(ColorUtils.setAlphaComponent(ai[0], i));
            canvas.drawPath(path, paint);
            break;

            // TRIANGLE_2: ai[0] fills the upper-right half and ai[1] the lower-left half.
            case 3:
            path.rewind();
            path.moveTo(f1, f3);
            path.lineTo(f1, f4);
            path.lineTo(f2, f4);
            path.lineTo(f1, f3);
            paint.setColor(ColorUtils.setAlphaComponent(ai[1], i));
            canvas.drawPath(path, paint);
            path.rewind();
            path.moveTo(f1, f3);
            path.lineTo(f2, f3);
            path.lineTo(f2, f4);
            path.lineTo(f1, f3);
            paint.setColor(ColorUtils.setAlphaComponent(ai[0], i));
            canvas.drawPath(path, paint);
            break;

            // A constant without its own case is drawn as a solid red square.
            default:
            paint.setColor(-65536);
            canvas.drawRect(f1, f3, f2, f4, paint);
            break;
        }

    }

    /**
     * Returns -1 for the first constant.
     */
    public int previous() {
        return ordinal() - 1;
    }
}
