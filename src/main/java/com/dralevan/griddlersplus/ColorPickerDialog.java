/*
 * Shows a color chooser that pairs a ColorPicker wheel and its opacity, SV and saturation bars
 * with strips of preset swatches, and passes the wheel's color to the listener when the positive
 * button is pressed. The constructor builds the wheel and bars once into controls. onGlobalLayout
 * first runs after the content view is laid out, and runs again after each configuration change.
 * Each run clears layout, re-adds one SwatchRow per swatch list followed by controls, and then
 * pushes the stored color into the wheel. Each SwatchRow waits for its own first layout before it
 * sizes and creates its buttons, and tapping a button sets the wheel's color.
 */
package com.dralevan.griddlersplus;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Iterator;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.OpacityBar;
import com.larswerkman.holocolorpicker.SVBar;
import com.larswerkman.holocolorpicker.SaturationBar;
import unnamed.TintPalette;
import com.larswerkman.holocolorpicker.ValueBar;

/**
 * Dialog pairing a ColorPicker and its opacity, SV and saturation bars with strips of swatch
 * buttons. The content is built on the first global layout and rebuilt after each configuration
 * change, so setSwatchList and setColor must be called before the dialog is shown.
 */
public class ColorPickerDialog extends AlertDialog implements ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Strip holding one swatch button per entry in colors. It is built on its first global layout
     * because the button sizes and margins come from the strip's measured width or height.
     */
    public class SwatchRow extends LinearLayout implements ViewTreeObserver.OnGlobalLayoutListener {

        /**
         * Holds ARGB values that are cast to Integer as each button is created, so an element of
         * any other type throws ClassCastException during layout.
         */
        public final ArrayList colors;

        public SwatchRow(Context context, ArrayList colors) {
            super(context);
            this.colors = colors;
            // Buttons are added only when this listener fires, so the strip stays empty until its
            // first layout pass.
            getViewTreeObserver().addOnGlobalLayoutListener(this);
        }

        @Override
        public void onGlobalLayout() {
            ViewGroup.MarginLayoutParams params;
            // Clears any buttons left from an earlier pass before rebuilding.
            removeAllViews();
            int margin = 1;
            int thickness;
            // In landscape the strip is a vertical column measured by its width;
            // otherwise it is a horizontal row measured by its height.
            if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // A strip 200 px wide gives thickness 10, so every swatch gets 10 px margins on
                // all sides. Any strip under 30 px rounds to 1 or 0, and the margin then stays at
                // 1.
                thickness = Math.round((float)getWidth() / 20F);
                setOrientation(LinearLayout.VERTICAL);
            } else {
                thickness = Math.round((float)getHeight() / 20F);
                setOrientation(LinearLayout.HORIZONTAL);
            }
            // Swatch margin scales with the row's thickness, at least one pixel
            if (thickness > 1) {
                margin = thickness;
            }
            // Unregistered after the first pass, so later layouts, including those caused by the
            // addView calls below, do not rebuild the strip again.
            getViewTreeObserver().removeOnGlobalLayoutListener(this);
            setPadding(0, 0, 0, 0);
            Iterator iterator = colors.iterator();
            do {
                if (!iterator.hasNext())
                    break;
                final int color = (Integer)iterator.next();
                // Each button gets a one-color TintPalette with the square shape. The anonymous
                // subclass layers a transparent rectangle with a 2 px black stroke over the blank
                // drawable, which gives every swatch a visible border.
                PaletteButton button = new PaletteButton(getContext(), new TintPalette(ShapeOption.SQUARE, new int[]{
                    color
                })) {

                    @Override
                    public Drawable createBlankDrawable() {
                        Drawable drawable = super.createBlankDrawable();
                        GradientDrawable outline = new GradientDrawable();
                        outline.setShape(GradientDrawable.RECTANGLE);
                        outline.setColor(Color.TRANSPARENT);
                        outline.setStroke(2, Color.BLACK);
                        return new LayerDrawable(new Drawable[] {
                            drawable, outline
                        });
                    }

                };
                button.setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.color_swatch_min_size));
                button.setMinimumWidth(getResources().getDimensionPixelSize(R.dimen.color_swatch_min_size));
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Moves only the enclosing dialog's wheel; the listener hears nothing
                        // until the positive button is pressed.
                        picker.setColor(color);
                    }

                });
                // Along the strip's axis each button takes a 0.1 weight share. Across the strip it
                // is 80% of the strip's size, e.g. 40 px tall in a 50 px tall portrait row.
                if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                    params = new LinearLayout.LayoutParams((int)((float)getWidth() * 0.8F), 0, 0.1F);
                else
                    params = new LinearLayout.LayoutParams(0, (int)((float)getHeight() * 0.8F), 0.1F);
                params.setMargins(margin, margin, margin, margin);
                addView(button, params);
            } while(true);
        }

    }

    /**
     * Receives the wheel's color only through the positive button.
     */
    public final ColorPicker.OnColorChangedListener listener;
    public final LinearLayout layout;
    public final ColorPicker picker;
    /**
     * Wheel and bars, built once in the constructor and moved back into layout on every rebuild.
     */
    public final LinearLayout controls;
    /**
     * One entry per swatch strip. It is set only through setSwatchList, which always stores
     * exactly one list.
     */
    public ArrayList swatchLists[] ;

    /**
     * Color applied to the wheel at the end of each rebuild; setColor stores an opaque value here.
     */
    public int color = 0xff00ff00;

    public ColorPickerDialog(Context context, ColorPicker.OnColorChangedListener colorwheel$oncolorchangedlistener) {
        super(context);
        listener = colorwheel$oncolorchangedlistener;
        setTitle(R.string.F0);
        picker = new ColorPicker(getContext());
        OpacityBar opacityBar = new OpacityBar(getContext());
        ValueBar valueBar = new ValueBar(getContext());
        SVBar svBar = new SVBar(getContext());
        SaturationBar saturationBar = new SaturationBar(getContext());
        picker.addOpacityBar(opacityBar);
        picker.addValueBar(valueBar);
        picker.addSVBar(svBar);
        picker.addSaturationBar(saturationBar);
        picker.setShowOldCenterColor(false);
        controls = new LinearLayout(getContext());
        controls.setOrientation(LinearLayout.VERTICAL);
        controls.setGravity(Gravity.CENTER);
        // The weights split the controls column so that the wheel gets 70% of its height and each
        // of the three bars 10%.
        controls.addView(picker, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.7F));
        controls.addView(opacityBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.1F));
        controls.addView(svBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.1F));
        controls.addView(saturationBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.1F));
        layout = new LinearLayout(getContext()) {

            // Rebuild the dialog layout once the new orientation has been laid out
            @Override
            public void onConfigurationChanged(Configuration configuration){
                super.onConfigurationChanged(configuration);
                // Registers the dialog's onGlobalLayout again. That method removes itself after
                // running, so one rebuild follows each configuration change.
                layout.getViewTreeObserver().addOnGlobalLayoutListener(ColorPickerDialog.this);
            }

        };
        // The first rebuild runs once the content view has been laid out.
        layout.getViewTreeObserver().addOnGlobalLayoutListener(this);
        setView(layout);
        // The positive button reports the wheel's current color.
        setButton(BUTTON_POSITIVE, getContext().getString(R.string.U), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onColorChanged(picker.getColor());
            }

        });
        // With no listener the negative button only dismisses, so nothing is
        // reported.
        setButton(BUTTON_NEGATIVE, getContext().getString(R.string.x), (DialogInterface.OnClickListener) null);
    }

    @Override
    public void onGlobalLayout() {
        int index = 0;
        // Removed first so that the view changes below do not re-enter this method through the
        // same registration.
        layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        // Detaches controls from the previous pass. A view can have only one parent, so adding it
        // again without this step would throw.
        layout.removeAllViews();
        final int orientation = getContext().getResources().getConfiguration().orientation;
        LinearLayout.LayoutParams swatchParams;
        LinearLayout.LayoutParams controlsParams;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layout.setOrientation(LinearLayout.HORIZONTAL);
            // Each swatch strip takes weight 0.075 and the controls 0.85. With one list the strip
            // gets 0.075 / 0.925 of the space, about 8% of the width in landscape or of the height
            // in portrait.
            swatchParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.075F);
            controlsParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.85F);
        } else {
            layout.setOrientation(LinearLayout.VERTICAL);
            swatchParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.075F);
            controlsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.85F);
        }
        ArrayList lists[] = swatchLists;
        int count = lists.length;
        do
        {
            if (index >= count)
                break;
            ArrayList swatches = lists[index];
            SwatchRow row = new SwatchRow(getContext(), swatches);
            // The same LayoutParams object is reused for every strip, each wrapped through
            // GriddlerUtils.wrapWithScrollView.
            layout.addView(GriddlerUtils.wrapWithScrollView(row, 0), swatchParams);
            index++;
        } while(true);
        layout.addView(controls, controlsParams);
        // Runs after controls is back in the hierarchy, so a color given to setColor before
        // showing appears on the wheel.
        picker.setColor(color);
    }

    public void setSwatchList(ArrayList swatches) {
        // Replaces any earlier lists, leaving a single strip; the change shows only at the next
        // rebuild.
        swatchLists = (new ArrayList[] {
            swatches
        });
    }

    public void setColor(int color) {
        // Forces full alpha, so both 0x00123456 and 0x80123456 become 0xff123456. Only the field
        // changes, and the wheel picks it up in onGlobalLayout.
        this.color = 0xff000000 | color;
    }

}
