/*
 * Displays one TintPalette as an image button whose background is a state list: a flat pressed
 * colour, a selected face with a contrast-adjusted highlight and a black border, and otherwise the
 * bare palette drawing. The selected state comes from a SelectionStateChecker, applied when the
 * checker is set and again whenever refreshSelection is called. onMeasure keeps a 1.3 aspect ratio
 * and rescales the padding and both outline strokes to the measured size.
 */
package com.dralevan.griddlersplus;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageButton;

import unnamed.TintPalette;

public class PaletteButton extends AppCompatImageButton {

    /**
     * Filled by copyFrom from the constructor's palette, rather than holding the caller's object.
     */
    public final TintPalette shapeAndColors = new TintPalette();

    public final Drawable blankDrawable;

    public final Drawable pressedDrawable;

    public final Drawable selectedDrawable;

    public SelectionStateChecker selectionChecker;

    public PaletteButton(Context context, TintPalette shapeAndColors) {
        super(context);
        this.shapeAndColors.copyFrom(shapeAndColors);
        setSoundEffectsEnabled(false);
        setScaleType(ImageView.ScaleType.FIT_CENTER);

        // Order matters: the selected drawable layers blankDrawable, which must already be
        // assigned. createBlankDrawable can be overridden, and an override runs here, during
        // construction.
        blankDrawable = createBlankDrawable();
        pressedDrawable = createPressedDrawable();
        selectedDrawable = createSelectedDrawable();

        StateListDrawable buttonDrawable = new StateListDrawable();
        buttonDrawable.setExitFadeDuration(400);
        buttonDrawable.setAlpha(255);

        // A StateListDrawable uses the first matching state, so a button that is both pressed and
        // selected shows the pressed colour; the empty state, added last, is the fallback.
        buttonDrawable.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
        buttonDrawable.addState(new int[]{android.R.attr.state_selected}, selectedDrawable);
        buttonDrawable.addState(new int[]{}, blankDrawable);

        setBackground(buttonDrawable);

        int minSize = getResources().getDimensionPixelSize(R.dimen.palette_button_min_size);
        setMinimumHeight(minSize);
        setMinimumWidth(minSize);
    }

    public void refreshSelection() {
        // Without a checker, the selected state is left as it is.
        if (selectionChecker != null) {
            setSelected(selectionChecker.isSelectedFor(this));
        }
    }

    public Drawable createBlankDrawable() {
        // The palette is drawn once into a 256 by 256 bitmap, which the background then scales to
        // the button's bounds.
        BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888));
        shapeAndColors.draw(new Canvas(bitmapDrawable.getBitmap()), 0.0f, bitmapDrawable.getIntrinsicWidth(), 0.0f, bitmapDrawable.getIntrinsicHeight());
        return bitmapDrawable;
    }

    public Drawable createSelectedDrawable() {
        Drawable[] arrayDrawable = new Drawable[3];
        GradientDrawable highlight = new GradientDrawable();
        highlight.setShape(GradientDrawable.RECTANGLE);
        highlight.setColor(Color.TRANSPARENT);
        // onMeasure later replaces both stroke widths with ones scaled to the button size.
        highlight.setStroke(2, GriddlerUtils.adjustColorContrast(shapeAndColors.getColor(0)));

        GradientDrawable border = new GradientDrawable();
        border.setShape(GradientDrawable.RECTANGLE);
        border.setColor(Color.TRANSPARENT);
        border.setStroke(1, Color.BLACK);

        arrayDrawable[0] = blankDrawable;
        arrayDrawable[1] = highlight;
        arrayDrawable[2] = border;
        return new LayerDrawable(arrayDrawable);
    }

    public Drawable createPressedDrawable() {
        return new ColorDrawable(ColorRole.TOOL_TAPPED.color);
    }

    public TintPalette getShapeAndColors() {
        return shapeAndColors;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The minimum size set in the constructor wins over a smaller spec size.
        final int desiredWidth = Math.max(getMinimumWidth(), MeasureSpec.getSize(widthMeasureSpec));
        final int desiredHeight = Math.max(getMinimumHeight(), MeasureSpec.getSize(heightMeasureSpec));
        int padding;
        int strokeWidth;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setMeasuredDimension(desiredWidth, (int) (desiredWidth / 1.3f));
            padding = Math.round(desiredWidth / 10.0f);
            strokeWidth = Math.round(desiredWidth / 40.0f);
        } else {
            // Example in portrait: a height of 52 gives a width of 67 (67.6 truncated), padding
            // round(5.2) = 5 and stroke round(1.3) = 1, so the highlight is 2 px and the border 1
            // px.
            setMeasuredDimension((int) (desiredHeight * 1.3f), desiredHeight);
            padding = Math.round(desiredHeight / 10.0f);
            strokeWidth = Math.round(desiredHeight / 40.0f);
        }

        // Sizes under 20 would round the stroke to 0, for instance 19 / 40 = 0.475, so it is
        // floored at 1.
        strokeWidth = Math.max(1, strokeWidth);
        // The highlight layer, index 1, then gets twice this width, and the black border, index 2,
        // gets exactly this width.
        setPadding(padding, padding, padding, padding);
        ((GradientDrawable) ((LayerDrawable) selectedDrawable).getDrawable(1))
                .setStroke(strokeWidth * 2, GriddlerUtils.adjustColorContrast(shapeAndColors.getColor(0)));
        ((GradientDrawable) ((LayerDrawable) selectedDrawable).getDrawable(2))
                .setStroke(strokeWidth, Color.BLACK);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
    }

    /**
     * The new checker is applied at once, so the button shows the right state without waiting for
     * a refresh.
     */
    public void setSelectionStateChecker(SelectionStateChecker checker) {
        selectionChecker = checker;
        refreshSelection();
    }

    public interface SelectionStateChecker {

        boolean isSelectedFor(PaletteButton view);
    }
}
