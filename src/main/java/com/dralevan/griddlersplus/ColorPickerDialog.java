package com.dralevan.griddlersplus;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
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
 * change, so setSwatchList and setColor2 must be called before the dialog is shown.
 */
public class ColorPickerDialog extends AlertDialog implements ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * One strip of swatch buttons, one per color in the list. Buttons are sized from the strip's
     * own measured size, so they are added only once a layout pass has run.
     */
    public class SwatchRow extends LinearLayout implements ViewTreeObserver.OnGlobalLayoutListener {

        public final ArrayList colors;

        public SwatchRow(Context context, ArrayList arrayList) {
            super(context);
            colors = arrayList;
            getViewTreeObserver().addOnGlobalLayoutListener(this);
        }

        @Override
        public void onGlobalLayout() {
            ViewGroup.MarginLayoutParams marginlayoutparams;
            removeAllViews();
            int i = 1;
            int j;
            // In landscape (orientation 2) the strip is a vertical column measured by its width;
            // otherwise it is a horizontal row measured by its height.
            if (getContext().getResources().getConfiguration().orientation == 2) {
                // For example, a 60 px tall row gives a 3 px margin around each button.
                j = Math.round((float)getWidth() / 20F);
                setOrientation(LinearLayout.VERTICAL);
            } else {
                j = Math.round((float)getHeight() / 20F);
                setOrientation(LinearLayout.HORIZONTAL);
            }
            // Swatch margin scales with the row's thickness, at least one pixel
            if (j > 1) {
                i = j;
            }
            // Unregistering makes the rebuild run once; otherwise the buttons would be rebuilt on
            // every later layout pass.
            getViewTreeObserver().removeOnGlobalLayoutListener(this);
            setPadding(0, 0, 0, 0);
            Iterator iterator = colors.iterator();
            do {
                if (!iterator.hasNext())
                    break;
                // Elements are cast to Integer, so the list must hold only boxed ARGB ints.
                final int color = (Integer)iterator.next();
                PaletteButton palettebutton = new PaletteButton(getContext(), new TintPalette(ShapeOption.SQUARE, new int[]{
                    color
                })) {

                    @Override
                    public Drawable createBlankDrawable() {
                        // Overlays a transparent rectangle with a 2 px opaque black stroke, so
                        // light swatches keep a visible edge.
                        Drawable drawable = super.createBlankDrawable();
                        GradientDrawable gradientdrawable = new GradientDrawable();
                        gradientdrawable.setShape(0);
                        gradientdrawable.setColor(0);
                        gradientdrawable.setStroke(2, -16777216);
                        return new LayerDrawable(new Drawable[] {
                            drawable, gradientdrawable
                        });
                    }

                };
                palettebutton.setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.color_swatch_min_size));
                palettebutton.setMinimumWidth(getResources().getDimensionPixelSize(R.dimen.color_swatch_min_size));
                palettebutton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Only moves the wheel; the listener hears about the color only when the
                        // positive button is pressed.
                        getPicker(ColorPickerDialog.this).setColor(color);
                    }

                });
                // Each button takes 80% of the strip's thickness across it and an equal 0.1 weight
                // share along it.
                if (getContext().getResources().getConfiguration().orientation == 2)
                    marginlayoutparams = new LinearLayout.LayoutParams((int)((float)getWidth() * 0.8F), 0, 0.1F);
                else
                    marginlayoutparams = new LinearLayout.LayoutParams(0, (int)((float)getHeight() * 0.8F), 0.1F);
                marginlayoutparams.setMargins(i, i, i, i);
                addView(palettebutton, marginlayoutparams);
            } while(true);
        }

    }

    public final ColorPicker.OnColorChangedListener listener;
    public final LinearLayout layout;
    public final ColorPicker picker;
    public final LinearLayout controls;
    public ArrayList swatchLists[] ;

    public int color = 0xff00ff00;

    public ColorPickerDialog(Context context, ColorPicker.OnColorChangedListener colorwheel$oncolorchangedlistener) {
        super(context);
        listener = colorwheel$oncolorchangedlistener;
        setTitle(R.string.F0);
        picker = new ColorPicker(getContext());
        OpacityBar opacitybar = new OpacityBar(getContext());
        ValueBar colorvaluebar = new ValueBar(getContext());
        SVBar svbar = new SVBar(getContext());
        SaturationBar satbar = new SaturationBar(getContext());
        picker.addOpacityBar(opacitybar);
        picker.addValueBar(colorvaluebar);
        picker.addSVBar(svbar);
        picker.addSaturationBar(satbar);
        picker.setShowOldCenterColor(false);
        controls = new LinearLayout(getContext());
        controls.setOrientation(LinearLayout.VERTICAL);
        controls.setGravity(Gravity.CENTER);
        controls.addView(picker, new LinearLayout.LayoutParams(-1, 0, 0.7F));
        controls.addView(opacitybar, new LinearLayout.LayoutParams(-1, 0, 0.1F));
        controls.addView(svbar, new LinearLayout.LayoutParams(-1, 0, 0.1F));
        controls.addView(satbar, new LinearLayout.LayoutParams(-1, 0, 0.1F));
        layout = new LinearLayout(getContext()) {

            // Rebuild the dialog layout once the new orientation has been laid out
            @Override
            public void onConfigurationChanged(Configuration configuration){
                super.onConfigurationChanged(configuration);
                getLayout(ColorPickerDialog.this).getViewTreeObserver().addOnGlobalLayoutListener(ColorPickerDialog.this);
            }

        };
        // The first layout builds the content; onGlobalLayout then unregisters until a
        // configuration change registers it again.
        layout.getViewTreeObserver().addOnGlobalLayoutListener(this);
        setView(layout);
        // Button -1 is the positive button; it reports the wheel's current color.
        setButton(-1, getContext().getString(R.string.U), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialoginterface, int i) {
                listener.onColorChanged(picker.getColor());
            }

        });
        // Button -2 is the negative button; with no listener it only dismisses, so nothing is
        // reported.
        setButton(-2, getContext().getString(R.string.x), (DialogInterface.OnClickListener) null);
    }

    /**
     * Static accessors let the anonymous inner classes reach the wheel and the root layout.
     */
    public static ColorPicker getPicker(ColorPickerDialog colorpickerdialog) {
        return colorpickerdialog.picker;
    }

    public static LinearLayout getLayout(ColorPickerDialog colorpickerdialog) {
        return colorpickerdialog.layout;
    }

    /**
     * Rebuilds the root for the current orientation: one scrollable strip per swatch list, then
     * the controls with the largest weight.
     */
    @Override
    public void onGlobalLayout() {
        int i = 0;
        layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        layout.removeAllViews();
        final int orientation = getContext().getResources().getConfiguration().orientation;
        LinearLayout.LayoutParams layoutparams;
        LinearLayout.LayoutParams layoutparams1;
        if (orientation == 2) {
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layoutparams = new LinearLayout.LayoutParams(0, -1, 0.075F);
            layoutparams1 = new LinearLayout.LayoutParams(0, -1, 0.85F);
        } else {
            layout.setOrientation(LinearLayout.VERTICAL);
            layoutparams = new LinearLayout.LayoutParams(-1, 0, 0.075F);
            layoutparams1 = new LinearLayout.LayoutParams(-1, 0, 0.85F);
        }
        // swatchLists is read without a null check, so setSwatchList must run before the first
        // layout.
        ArrayList aarraylist[] = swatchLists;
        int j = aarraylist.length;
        do
        {
            if (i >= j)
                break;
            ArrayList arraylist = aarraylist[i];
            SwatchRow swatchrow = new SwatchRow(getContext(), arraylist);
            layout.addView(GriddlerUtils.wrapWithScrollView(swatchrow, 0), layoutparams);
            i++;
        } while(true);
        // controls is the same view on every rebuild; removeAllViews above detached it, so it can
        // be added again.
        layout.addView(controls, layoutparams1);
        // Every rebuild, including one after rotation, resets the wheel to the stored color field.
        picker.setColor(color);
    }

    /**
     * Replaces all swatch lists with a single one; it takes effect on the next rebuild.
     */
    public void setSwatchList(ArrayList arraylist) {
        swatchLists = (new ArrayList[] {
            arraylist
        });
    }

    /**
     * Forces full opacity: 0x123456 becomes 0xff123456. The wheel picks it up on the next rebuild.
     */
    public void setColor2(int i) {
        color = 0xff000000 | i;
    }

}
