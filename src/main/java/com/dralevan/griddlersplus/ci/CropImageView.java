/*
 * Uses the matrix scale type so that center can set the picture's placement directly. It copies
 * that same matrix into every overlay, so the overlays' screen rectangles line up with the
 * picture. onLayout refits the picture whenever the view's bounds change. A touch goes to the
 * first overlay whose hit test takes it and stays with that overlay until the finger lifts.
 */
package com.dralevan.griddlersplus.ci;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the picture fitted into the view and the crop overlays over it. A drag inside an overlay's
 * rectangle moves it, and a drag near its edges or corners resizes it.
 */
public class CropImageView extends AppCompatImageView {
    public final List<CropOverlay> overlays = new ArrayList<>();
    public Bitmap bitmap;
    /**
     * The overlay taken by the current touch, or null between touches.
     */
    public CropOverlay dragged;
    /**
     * The CropOverlay edge bits that the current drag moves.
     */
    public int dragEdges;
    /**
     * The previous touch position, so each move passes only the distance since the last event.
     */
    public float lastX, lastY;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    /** With fit, the picture is scaled to fit the view once it has a size. */
    public void setBitmap(Bitmap bitmap, boolean fit) {
        this.bitmap = bitmap;
        setImageBitmap(bitmap);
        // Before the first layout the width is 0, and onLayout fits the picture later.
        if (fit && getWidth() > 0)
            center(true, true);
    }

    /** The scale of the picture on the screen. */
    public float getScale() {
        float[] values = new float[9];
        getImageMatrix().getValues(values);
        // center scales both axes alike, so the x scale stands for both.
        return values[Matrix.MSCALE_X];
    }

    /** Fits the picture into the view and centres it along the given axes. */
    public void center(boolean horizontal, boolean vertical) {
        if (bitmap == null || getWidth() == 0 || getHeight() == 0)
            return;
        // The smaller ratio makes the whole picture fit. For example, a 2160 by 1080 picture in a
        // 1080 by 1920 view gets min(0.5, 1.78) = 0.5, and centring it vertically shifts it by
        // (1920 - 540) / 2 = 690.
        float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate(horizontal ? (getWidth() - bitmap.getWidth() * scale) / 2 : 0,
                vertical ? (getHeight() - bitmap.getHeight() * scale) / 2 : 0);
        setImageMatrix(matrix);
        for (CropOverlay overlay : overlays)
            overlay.matrix.set(matrix);
        invalidate();
    }

    public void addOverlay(CropOverlay overlay) {
        overlays.add(overlay);
        postInvalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed)
            center(true, true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (CropOverlay overlay : overlays)
            overlay.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                for (CropOverlay overlay : overlays) {
                    int edges = overlay.hit(event.getX(), event.getY());
                    // Overlays are tried in the order they were added, and the first one that
                    // takes the touch wins.
                    if (edges != CropOverlay.OUTSIDE) {
                        dragged = overlay;
                        dragEdges = edges;
                        break;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragged != null) {
                    dragged.drag(dragEdges, event.getX() - lastX, event.getY() - lastY);
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragged = null;
                break;
        }
        // Recorded after every event, including the down, so the first move measures from the
        // touch point.
        lastX = event.getX();
        lastY = event.getY();
        // Always consumes the event so that the view keeps receiving the moves of the gesture.
        return true;
    }
}
