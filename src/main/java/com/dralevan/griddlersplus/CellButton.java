/*
 * An image button that draws a ShapeOption into a 256×256 bitmap using a grey palette and uses it
 * in a state-based background: pressed shows a solid tapped colour, selected shows the bitmap with
 * a thick outline, and any other state shows it with a thin outline. onMeasure keeps a 1.3:1
 * aspect ratio and scales the padding and outline widths to the measured size. Selection comes
 * from an optional SelectionStateChecker that is consulted through updateSelectedState.
 */
package com.dralevan.griddlersplus;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * An {@link android.widget.ImageButton} with custom drawing for
 * highlighting. The image is drawn by {@link #shape shape
 * objects.}
 *
 */
public class CellButton extends AppCompatImageButton {
    /**
     * Lets the owner decide whether this button should appear selected.
     */
    public interface SelectionStateChecker {
        boolean isSelectedFor(CellButton cb);
    }

    public final Paint paint = new Paint();
    public final ShapeOption shape;
    public final BitmapDrawable blankBitmap;
    public final int[] shapeColors;
    public final Drawable normalDrawable;
    public final Drawable pressedDrawable;
    public final Drawable selectedDrawable;
    public SelectionStateChecker selectionStateChecker;

    public CellButton(Context context, ShapeOption shape) {
        super(context);

        this.shape = shape;
        shapeColors = new int[shape.getCount()];
        for (int i = 0; i < shape.getCount(); ++i) {
            // successively darker greys, starting from mid grey
            final int grey = 17*i;
            // Each step subtracts 17 from every channel: i=0 gives 0xff888888, i=1 gives
            // 0xff777777 and i=2 gives 0xff666666.
            shapeColors[i] = 0xff888888 - ((grey << 16) | (grey << 8) | grey);
        }
        // With more than one option, the last colour is replaced by the bar-area colour, while a
        // single option keeps mid grey.
        if (shape.getCount() > 1) {
            shapeColors[shapeColors.length -1] = ColorRole.BAR_AREA.color;
        }
        setSoundEffectsEnabled(false);
        setScaleType(ImageView.ScaleType.FIT_CENTER);
        blankBitmap = new BitmapDrawable(getResources(),
                Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888));
        normalDrawable = createNormalDrawable();
        pressedDrawable = createPressedDrawable();
        selectedDrawable = createSelectedDrawable();
        // The first matching state wins, so pressed takes priority over selected, and the empty
        // state set matches anything and must come last.
        StateListDrawable background = new StateListDrawable();
        background.setExitFadeDuration(400);
        background.setAlpha(255);
        background.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
        background.addState(new int[]{android.R.attr.state_selected}, selectedDrawable);
        background.addState(new int[]{},normalDrawable);
        setBackground(background);

        int width = getResources().getDimensionPixelSize(R.dimen.cell_button_size);

        setMinimumHeight(width);
        setMinimumWidth(width);
    }

    public Drawable createNormalDrawable() {
        // Layer 0 is the bitmap and layer 1 is the outline; onMeasure relies on index 1 to resize
        // the stroke.
        shape.draw(new Canvas(blankBitmap.getBitmap()), 0, blankBitmap.getIntrinsicWidth(), 0, blankBitmap.getIntrinsicHeight(), shapeColors);
        GradientDrawable normalOutline = new GradientDrawable();
        normalOutline.setShape(GradientDrawable.RECTANGLE);
        normalOutline.setColor(Color.TRANSPARENT);
        normalOutline.setStroke(2,Color.BLACK);
        final Drawable[] layers = new Drawable[]{blankBitmap, normalOutline};
        return new LayerDrawable(layers);
    }

    public Drawable createSelectedDrawable() {
        shape.draw(new Canvas(blankBitmap.getBitmap()), 0, blankBitmap.getIntrinsicWidth(), 0, blankBitmap.getIntrinsicHeight(), shapeColors);
        GradientDrawable selectedOutline = new GradientDrawable();
        selectedOutline.setShape(GradientDrawable.RECTANGLE);
        selectedOutline.setColor(Color.TRANSPARENT);
        // Width 5 is only a starting value, since onMeasure replaces both outline strokes.
        selectedOutline.setStroke(5, Color.BLACK);
        return new LayerDrawable(new Drawable[]{blankBitmap, selectedOutline});
    }

    public Drawable createPressedDrawable() {
        return new ColorDrawable(ColorRole.TOOL_TAPPED.color);
    }

    public ShapeOption getShape() {
        return shape;
    }
    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        // Spec modes are ignored: the size is the larger of the spec size and the minimum.
        int maxWidth = Math.max(getMinimumWidth(), MeasureSpec.getSize(widthSpec));
        int maxHeight = Math.max(getMinimumHeight(), MeasureSpec.getSize(heightSpec));

        int padding;
        int borderSize;
        // In landscape, width drives the size: width 130 gives height 100, padding 13 and border
        // round(3.25) = 3. In portrait, height 100 gives width 130, padding 10 and border
        // round(2.5) = 3.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setMeasuredDimension(maxWidth, (int)(maxWidth / 1.3f));
            padding = Math.round(maxWidth / 10.0f);
            borderSize = Math.round(maxWidth / 40.0f);
        } else {
            setMeasuredDimension((int)(1.3f * maxHeight), maxHeight);
            padding = Math.round(maxHeight / 10.0f);
            borderSize = Math.round(maxHeight / 40.0f);
        }
        // Prevents a zero-width stroke on very small buttons.
        if(borderSize < 1) {
            borderSize = 1;
        }
        setPadding(padding, padding, padding, padding);
        final GradientDrawable normalOutline = (GradientDrawable)((LayerDrawable)normalDrawable).getDrawable(1);
        normalOutline.setStroke(borderSize, Color.BLACK);
        final GradientDrawable selectedOutline = (GradientDrawable)((LayerDrawable)selectedDrawable).getDrawable(1);
        // The selected outline is always twice the normal one, for example 6 when the border is 3.
        selectedOutline.setStroke(borderSize * 2, Color.BLACK);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
    }

    /**
     * Refreshes selection at once so the button reflects the new checker.
     */
    public void setSelectionStateChecker(SelectionStateChecker ssc) {
        this.selectionStateChecker = ssc;
        updateSelectedState();
    }

    /**
     * With no checker, selection is left unchanged, so owners call this after the state the
     * checker reads has changed.
     */
    public void updateSelectedState() {
        if (selectionStateChecker != null) {
            setSelected(selectionStateChecker.isSelectedFor(this));
        }
    }
}
