/*
 * Paints soft shadows with gradients: drawEdge covers a straight edge with a linear fade, and
 * drawCornerArc covers a rounded corner with a radial fade. setColors derives three alpha levels
 * from one base color, and both draw methods put these levels into their gradient color arrays.
 * Those color arrays and stop arrays are static, so every instance shares them, and each draw call
 * rewrites the entries it uses before building its shader. Both draw methods change the RectF
 * passed in, and each wraps its canvas changes in save and restore.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;

import androidx.core.graphics.ColorUtils;

public class ShadowRenderer
{
    /**
     * Three colors, one for each stop in linearStops. drawEdge fills them in on every call.
     */
    public static final int[] linearColors;
    /**
     * Four colors, one for each stop in radialStops. Entry 0 is always 0, and entries 1 to 3 are
     * refilled on each corner call.
     */
    public static final int[] radialColors;
    public static final float[] linearStops;
    public static final float[] radialStops;
    public final Paint arcPaint;
    public final Paint linearPaint;
    public final Paint clipPaint;
    public final Path arcPath;
    public final Paint borderPaint;
    /**
     * Alpha 20 of the base color.
     */
    public int colorFar;
    /**
     * Alpha 68 of the base color, also used as the border paint's color.
     */
    public int colorMid;
    /**
     * Alpha 0 of the base color, fully transparent.
     */
    public int colorNear;
    
    public ShadowRenderer() {
        this(Color.BLACK);
    }
    
    public ShadowRenderer(final int color) {
        this.arcPath = new Path();
        this.clipPaint = new Paint();
        this.borderPaint = new Paint();
        this.setColors(color);
        // The clip paint stays transparent, so drawing the wedge path with it adds no visible
        // pixels.
        this.clipPaint.setColor(Color.TRANSPARENT);
        (this.arcPaint = new Paint(Paint.DITHER_FLAG)).setStyle(Paint.Style.FILL);
        // Copies arcPaint after its dither flag and fill style are set, so both paints share those
        // settings but hold separate shaders.
        this.linearPaint = new Paint(this.arcPaint);
    }
    
    /**
     * A negative sweep selects the inside case: no wedge path and no outset, with colors ordered
     * transparent, near, far, mid. Otherwise it builds a wedge path, grows the rectangle by
     * shadowSize on every side, and orders the colors transparent, mid, far, near.
     */
    public void drawCornerArc(final Canvas canvas, final Matrix matrix, final RectF rectF, final int shadowSize, final float startAngle, final float sweepAngle) {
        final boolean drawInside = sweepAngle < 0.0f;
        final Path arcPath = this.arcPath;
        int[] colors;
        if (drawInside) {
            colors = ShadowRenderer.radialColors;
            colors[0] = 0;
            colors[1] = this.colorNear;
            colors[2] = this.colorFar;
            colors[3] = this.colorMid;
        }
        else {
            arcPath.rewind();
            arcPath.moveTo(rectF.centerX(), rectF.centerY());
            arcPath.arcTo(rectF, startAngle, sweepAngle);
            arcPath.close();
            final float inset = (float)(-shadowSize);
            // A negative inset enlarges the caller's rectangle. For example, 10 by 10 with
            // shadowSize 4 becomes 18 by 18 around the same center.
            rectF.inset(inset, inset);
            final int[] radialColors = ShadowRenderer.radialColors;
            radialColors[0] = 0;
            radialColors[1] = this.colorMid;
            radialColors[2] = this.colorFar;
            radialColors[3] = this.colorNear;
        }
        final float radius = rectF.width() / 2.0f;
        // A zero-width rectangle gives no radius for the gradient, so nothing is drawn. The color
        // array has already been overwritten at this point.
        if (radius <= 0.0f) {
            return;
        }
        // gradient starts where the shadow begins and fades out to the outer edge
        final float startRatio = 1.0f - shadowSize / radius;
        // Worked case: radius 9 and shadowSize 4 give startRatio 1 - 4/9 ≈ 0.556 and a middle stop
        // of 0.556 + 0.222 ≈ 0.778, so the stops become 0, 0.556, 0.778, 1.
        final float[] radialStops = ShadowRenderer.radialStops;
        radialStops[1] = startRatio;
        radialStops[2] = startRatio + (1.0f - startRatio) / 2.0f;
        arcPaint.setShader((Shader)new RadialGradient(rectF.centerX(), rectF.centerY(), radius, ShadowRenderer.radialColors, ShadowRenderer.radialStops, Shader.TileMode.CLAMP));
        canvas.save();
        canvas.concat(matrix);
        // The gradient is circular and based on width. Scaling y by height over width stretches it
        // to fit a non-square rectangle.
        canvas.scale(1.0f, rectF.height() / rectF.width());
        if (!drawInside) {
            // Clipping out the wedge keeps the shadow outside the corner's own area and paints
            // only the ring beyond it.
            canvas.clipPath(arcPath, Region.Op.DIFFERENCE);
            canvas.drawPath(arcPath, clipPaint);
        }
        // useCenter true draws a filled pie slice from the center. With the clip in place, only
        // the outset band shows.
        canvas.drawArc(rectF, startAngle, sweepAngle, true, arcPaint);
        canvas.restore();
    }
    
    /**
     * Extends the rectangle by shadowSize at the top and keeps the bottom in place. For example,
     * top 10 and bottom 20 with shadowSize 5 gives bottom 25, and the offset then gives top 5 and
     * bottom 20.
     */
    public void drawEdge(final Canvas canvas, final Matrix matrix, final RectF rectF, final int shadowSize) {
        rectF.bottom += shadowSize;
        rectF.offset(0.0f, (float)(-shadowSize));
        final int[] linearColors = ShadowRenderer.linearColors;
        linearColors[0] = this.colorNear;
        linearColors[1] = this.colorFar;
        linearColors[2] = this.colorMid;
        // A vertical gradient from the new top down to the bottom: transparent at the top, alpha
        // 20 at the midpoint, alpha 68 at the bottom.
        linearPaint.setShader((Shader)new LinearGradient(rectF.left, rectF.top, rectF.left, rectF.bottom, ShadowRenderer.linearColors, ShadowRenderer.linearStops, Shader.TileMode.CLAMP));
        canvas.save();
        canvas.concat(matrix);
        canvas.drawRect(rectF, linearPaint);
        canvas.restore();
    }
    
    public Paint getBorderPaint() {
        return this.borderPaint;
    }
    
    /**
     * Only the alpha changes; the base color's RGB is kept. Call this before drawing so the next
     * shaders pick up the new levels.
     */
    public void setColors(final int color) {
        this.colorMid = ColorUtils.setAlphaComponent(color, 68);
        this.colorFar = ColorUtils.setAlphaComponent(color, 20);
        this.colorNear = ColorUtils.setAlphaComponent(color, 0);
        this.borderPaint.setColor(this.colorMid);
    }
    
    static {
        // Each color array is sized to match its stop array, which the gradient constructors need.
        // radialStops entries 1 and 2 are placeholders that every drawCornerArc call replaces.
        linearColors = new int[3];
        radialColors = new int[4];
        linearStops = new float[] { 0.0f, 0.5f, 1.0f };
        radialStops = new float[] { 0.0f, 0.0f, 0.5f, 1.0f };
    }
}
