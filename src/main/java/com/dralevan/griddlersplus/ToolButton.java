/*
 * An image button for one ToolMode that shows the mode's icon, using the quick-draw icon for DRAW
 * when asked. Its background is a state list of pressed, selected and idle drawables built once in
 * the constructor. onMeasure keeps a 1.3 aspect ratio and rescales the padding and both border
 * strokes to the measured size. Selection is decided by an optional SelectionStateChecker and
 * changes only when refreshSelection runs.
 */
package com.dralevan.griddlersplus;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;

import androidx.appcompat.widget.AppCompatImageButton;

public abstract class ToolButton extends AppCompatImageButton {
    public final ToolMode toolId;

    public final Drawable idleDrawable;
    public final Drawable pressedDrawable;
    public final Drawable selectedDrawable;
    /**
     * May be null, in which case refreshSelection leaves the selected state unchanged.
     */
    public SelectionStateChecker stateChecker;

    public interface SelectionStateChecker {
        boolean shouldSelect(ToolButton button);
    }

    public ToolButton(Context context, ToolMode buttonId, boolean quickDraw) {
        super(context);
        this.toolId = buttonId;

        setSoundEffectsEnabled(false);
        if (buttonId == ToolMode.DRAW && quickDraw) {
            setImageResource(ToolMode.QUICK_CELL_DRAW.resId);
        } else {
            setImageResource(buttonId.resId);

        }
        setScaleType(ScaleType.FIT_CENTER);

        // These factory methods run inside the constructor, so an override in a subclass runs
        // before that subclass's own fields are initialised.
        idleDrawable = createIdleDrawable();
        pressedDrawable = createPressedDrawable();
        selectedDrawable = createSelectedDrawable();

        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.setExitFadeDuration(400);
        stateListDrawable.setAlpha(255);

        // The first matching state wins: pressed shows even on a selected button, and the empty
        // state set is the idle fallback. The 400 ms exit fade softens the switch back from a
        // state.
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
        stateListDrawable.addState(new int[]{android.R.attr.state_selected}, selectedDrawable);
        stateListDrawable.addState(new int[0], idleDrawable);

        setBackground(stateListDrawable);

        // The dimension is a floor for both measured sides.
        int min = getResources().getDimensionPixelSize(R.dimen.tool_button_min_size);
        setMinimumHeight(min);
        setMinimumWidth(min);
    }

    public void refreshSelection() {
        if (stateChecker != null) {
            setSelected(stateChecker.shouldSelect(this));
        }
    }

    public Drawable createIdleDrawable() {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setColor(ColorRole.TOOL.color);
        gradientDrawable.setStroke(2, Color.BLACK);
        return gradientDrawable;
    }

    /**
     * The bitmap layer is a blank 256 by 256 ARGB_8888 image, which starts fully transparent.
     * onMeasure reads layer 1 as a GradientDrawable, so overrides must keep that layout.
     */
    public Drawable createSelectedDrawable() {
        BitmapDrawable bitmapDrawable = new BitmapDrawable(this.getResources(), Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888));

        GradientDrawable overlay = new GradientDrawable();
        overlay.setShape(GradientDrawable.RECTANGLE);
        overlay.setColor(Color.TRANSPARENT);
        overlay.setStroke(4, Color.BLACK);
        // DRAW keeps a transparent fill with only the border; every other tool is filled with the
        // selected colour.
        if (toolId != ToolMode.DRAW)
            overlay.setColor(ColorRole.TOOL_SELECTED.color);

        return new LayerDrawable(new Drawable[]{ bitmapDrawable, overlay });
    }

    public Drawable createPressedDrawable() {
        return new ColorDrawable(ColorRole.TOOL_TAPPED.color);
    }

    public ToolMode getToolId() {
        return toolId;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int minW = getMinimumWidth();
        int minH = getMinimumHeight();
        // The spec mode is ignored; an UNSPECIFIED spec of size 0 falls back to the minimum.
        int preferredWidth = Math.max(minW, MeasureSpec.getSize(widthMeasureSpec));
        int preferredHeight = Math.max(minH, MeasureSpec.getSize(heightMeasureSpec));
        int padding;
        int strokeWidth;
        // Keep a 1.3 aspect ratio, driven by width in landscape and by height otherwise
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // For example, in landscape a width of 130 gives a height of 100, padding 13 and a
            // stroke of round(2.6) = 3.
            setMeasuredDimension(preferredWidth, (int)(preferredWidth / 1.3f));
            padding = Math.round(preferredWidth / 10f);
            strokeWidth = Math.round(preferredWidth / 50f);
        } else {
            setMeasuredDimension((int)(preferredHeight * 1.3f), preferredHeight);
            padding = Math.round(preferredHeight / 10f);
            strokeWidth = Math.round(preferredHeight / 50f);
        }
        // Small buttons would round the stroke to 0 (a width of 20 gives round(0.4)), so it is
        // kept at least 1.
        strokeWidth = Math.max(1, strokeWidth);
        // The idle border uses the stroke width and the selected border twice it, so in the 130
        // example they are 3 and 6. The casts require the idle drawable to be a GradientDrawable.
        this.setPadding(padding, padding, padding, padding);
        ((GradientDrawable)(idleDrawable)).setStroke(strokeWidth, Color.BLACK);
        ((GradientDrawable)((LayerDrawable)(selectedDrawable)).getDrawable(1)).setStroke(strokeWidth * 2, Color.BLACK);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
    }

    /**
     * Applies the checker at once, so the button reflects it without waiting for the next
     * refreshSelection call.
     */
    public void setSelectionStateChecker(SelectionStateChecker checker) {
        stateChecker = checker;
        refreshSelection();
    }
}
