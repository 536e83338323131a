/*
 * Keeps the crop rectangle in picture pixels and maps it to the screen through its own copy of the
 * view's matrix, both for drawing and for hit tests. hit turns a touch into a set of edge bits.
 * drag converts the finger's screen distance into picture pixels and applies it to those edges. A
 * move is clamped to the picture, and a resize that would leave the picture or shrink below 10
 * pixels is dropped, so drags never take cropRect outside imageRect.
 */
package com.dralevan.griddlersplus.ci;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

/**
 * The crop rectangle over a CropImageView, kept in picture coordinates and drawn through the
 * view's matrix. Outside it the picture is dimmed; a focused overlay is outlined brightly. With a
 * fixed aspect a resize keeps the rectangle's ratio.
 */
public class CropOverlay {
    /**
     * These are bit flags, so a corner combines two of them, for example LEFT | TOP = 5, while
     * MOVE stands alone.
     */
    public static final int OUTSIDE = 0, LEFT = 1, RIGHT = 2, TOP = 4, BOTTOM = 8, MOVE = 16;

    public final CropImageView view;
    public final Matrix matrix = new Matrix();
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Rect imageRect;
    public RectF cropRect;
    public boolean circle;
    public boolean fixedAspect;
    public float aspect;
    public boolean focused;

    public CropOverlay(CropImageView view) {
        this.view = view;
    }

    public void setup(Matrix matrix, Rect imageRect, RectF cropRect, boolean circle, boolean fixedAspect) {
        this.matrix.set(matrix);
        this.imageRect = imageRect;
        this.cropRect = cropRect;
        this.circle = circle;
        this.fixedAspect = fixedAspect;
        // The aspect is taken from the starting rectangle and kept for fixed-aspect resizes, so
        // 200 by 100 gives 2.
        this.aspect = cropRect.width() / cropRect.height();
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    /** The crop in picture pixels. */
    public Rect getCropRect() {
        // The int casts cut the float edges to whole pixels.
        return new Rect((int) cropRect.left, (int) cropRect.top, (int) cropRect.right, (int) cropRect.bottom);
    }

    public RectF getScreenRect() {
        RectF screen = new RectF(cropRect);
        matrix.mapRect(screen);
        return screen;
    }

    public void draw(Canvas canvas) {
        RectF screen = getScreenRect();
        Path path = new Path();
        if (circle)
            path.addCircle(screen.centerX(), screen.centerY(), screen.width() / 2, Path.Direction.CW);
        else
            path.addRect(screen, Path.Direction.CW);
        canvas.save();
        // Clipping out the crop shape means only what lies outside it is darkened. Save and
        // restore drop the clip before the outline is drawn.
        canvas.clipPath(path, Region.Op.DIFFERENCE);
        canvas.drawColor(0x99000000);
        canvas.restore();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        paint.setColor(focused ? Color.YELLOW : Color.WHITE);
        canvas.drawPath(path, paint);
    }

    /** Which edges a touch at (x, y) on the screen takes, MOVE inside, OUTSIDE elsewhere. */
    public int hit(float x, float y) {
        RectF screen = getScreenRect();
        // The touch tolerance in screen pixels, used both around the rectangle and around each
        // edge.
        float slop = 40;
        if (x < screen.left - slop || x > screen.right + slop || y < screen.top - slop || y > screen.bottom + slop)
            return OUTSIDE;
        int edges = 0;
        if (Math.abs(x - screen.left) < slop) edges |= LEFT;
        if (Math.abs(x - screen.right) < slop) edges |= RIGHT;
        if (Math.abs(y - screen.top) < slop) edges |= TOP;
        if (Math.abs(y - screen.bottom) < slop) edges |= BOTTOM;
        // A touch near no edge is inside the rectangle, so it moves the rectangle.
        return edges == 0 ? MOVE : edges;
    }

    /** Moves or resizes by a screen distance, kept inside the picture. */
    public void drag(int edges, float dx, float dy) {
        float scale = view.getScale();
        // Dividing by the view's scale turns screen pixels into picture pixels, so 30 px at scale
        // 2 moves the rectangle 15.
        dx /= scale;
        dy /= scale;
        RectF r = new RectF(cropRect);
        if (edges == MOVE) {
            // The offset is clamped so that the rectangle stops at the picture's border. For
            // example, left 10, picture left 0 and dx -25 move it by only -10.
            r.offset(Math.max(imageRect.left - r.left, Math.min(imageRect.right - r.right, dx)),
                    Math.max(imageRect.top - r.top, Math.min(imageRect.bottom - r.bottom, dy)));
        } else {
            if ((edges & LEFT) != 0) r.left += dx;
            if ((edges & RIGHT) != 0) r.right += dx;
            if ((edges & TOP) != 0) r.top += dy;
            if ((edges & BOTTOM) != 0) r.bottom += dy;
            if (fixedAspect) {
                // With a fixed aspect, a horizontal edge drives the height and a vertical edge
                // drives the width. For example, aspect 2 and width 120 set the height to 60.
                if ((edges & (LEFT | RIGHT)) != 0)
                    r.bottom = r.top + r.width() / aspect;
                else
                    r.right = r.left + r.height() * aspect;
            }
            // A resize that is too small or that leaves the picture is dropped whole, which leaves
            // cropRect unchanged.
            if (r.width() < 10 || r.height() < 10 || !new RectF(imageRect).contains(r))
                return;
        }
        cropRect = r;
    }
}
