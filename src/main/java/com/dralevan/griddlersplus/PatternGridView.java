/*
 * Fills a strip with PaletteButtons for one colour slot of the puzzle, or with one button per
 * distinct shape when colorIndex is negative, and keeps them in step with GridState.
 * onGlobalLayout rebuilds every child from the data model. onDataChanged reruns that rebuild on
 * BAR_DATA but only refreshes each button's selected state on SOLUTION. The colour buttons open a
 * ColorPickerDialog with this view as its listener, and pendingAction, set right before the dialog
 * opens, tells onColorChanged whether the picked colour is added or replaces the selected one.
 */
package com.dralevan.griddlersplus;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.HapticFeedbackConstants;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import unnamed.ActionEvent;
import com.larswerkman.holocolorpicker.ColorPicker;
import java.util.List;

import unnamed.TintPalette;
import unnamed.TouchInput;

public class PatternGridView extends ColorPickerBase implements ColorPicker.OnColorChangedListener {

    public final int colorIndex;

    /**
     * Set just before a colour picker opens, so onColorChanged knows what to do with the result. It
     * is reset to NONE after every pick.
     */
    public Enums.ColorAction pendingAction;

    /**
     * A scratch palette reused for each cell changed during a replace, so no new TintPalette is
     * made per cell.
     */
    public final TintPalette pendingShape = new TintPalette();

    public PatternGridView(Context context, GridState dataModel, int colorIndex) {
        super(context, null, 0, dataModel);
        this.colorIndex = colorIndex;
    }

    @Override
    public void onColorChanged(int newColor) {
        // Any action other than ADD_COLOR and REPLACE_COLOR leaves the model unchanged; the reset
        // below still runs.
        switch (pendingAction) {
            case ADD_COLOR:
                // The colour is added to the slot, and the index returned by addColor becomes the
                // selected one.
                dataModel.setSelectedIndex(true, colorIndex,
                        dataModel.addColor(colorIndex, newColor));
                break;

            case REPLACE_COLOR:
                final int oldColor = dataModel.getSelectedColor(colorIndex);
                for (int y = 0; y < dataModel.getHeight(); y++) {
                    for (int x = 0; x < dataModel.getWidth(); x++) {
                        final TouchInput cell = dataModel.getCell(x, y);
                        // The count check skips cells whose shape has no colour at this index;
                        // with colorIndex 1, a one-colour cell is passed over before getColor(1)
                        // is reached.
                        if ((cell.getPalette().getShapeType().getCount() > colorIndex)
                                && (cell.getColor(colorIndex) == oldColor)) {
                            // Each matching cell keeps its palette but gets newColor in this slot.
                            pendingShape.copyFrom(cell.getPalette())
                                    .setColor(colorIndex, newColor);
                            dataModel.applyCell(cell, pendingShape);
                        }
                    }
                }
                dataModel.replaceColor(colorIndex, dataModel.getSelectedIndex(colorIndex), newColor);
                // BAR_DATA makes onDataChanged rebuild the buttons with the new colour; SOLUTION
                // then refreshes their selection.
                dataModel.notifyListeners(ActionEvent.BAR_DATA);
                dataModel.notifyListeners(ActionEvent.SOLUTION);
                break;
        }
        pendingAction = Enums.ColorAction.NONE;
    }

    @Override
    public void onGlobalLayout() {
        super.onGlobalLayout();
        // Children are rebuilt from scratch on every layout pass, so no button survives a change
        // to the model.
        removeAllViews();

        // Without a model, or when hasMoreTypes is false for this slot, the strip is left empty.
        if (dataModel == null || !dataModel.hasMoreTypes(colorIndex)) {
            return;
        }

        // The margin is a twentieth of the width in landscape or of the height in portrait, and at
        // least 1; a portrait height of 60 gives 3.
        final int margin = Math.max(1, getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? Math.round(getWidth() / 20.0f)
                : Math.round(getHeight() / 20.0f));
        setPadding(0, 0, 0, 0);

        PaletteButton button;
        if (colorIndex < 0) {
            for (TintPalette distinctShape : (List<TintPalette>) dataModel.getDistinctShapes()) {
                button = new PaletteButton(getContext(), distinctShape);
                // A shape button counts as selected when the current solution equals its palette.
                button.setSelectionStateChecker(candidate -> dataModel.getCurrentSolution().equals(candidate.getShapeAndColors()));
                button.setOnClickListener(v -> {
                    getGrApplication().playSound(R.raw.tool_selected);
                    dataModel.selectSolution(distinctShape);
                    dataModel.setMode(ToolMode.DRAW);
                    dataModel.notifyListeners(ActionEvent.BAR_DATA);
                    dataModel.startFadeAnimation();
                });
                // In landscape the buttons share the height and in portrait the width, each with a
                // weight of 0.1, so they split the space equally.
                ViewGroup.MarginLayoutParams paletteButtonParams = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                        ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.1f)
                        : new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.1f);
                paletteButtonParams.setMargins(margin, margin, margin, margin);
                addView(button, paletteButtonParams);
            }
        } else {
            // The loop runs one step past the colour count; the extra last pass builds the add
            // button.
            for (int i = 0; i < dataModel.getColorCount(colorIndex) + 1; i++) {
                if (i == dataModel.getColorCount(colorIndex)) {
                    // Its palette has no colours and it gets no selection checker, so
                    // refreshSelection never marks it selected.
                    button = new PaletteButton(getContext(),
                            new TintPalette(ShapeOption.SQUARE, new int[0])) {

                        @Override
                        public Drawable createBlankDrawable() {
                            final BitmapDrawable drawable = new BitmapDrawable(getResources(), Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888));
                            final Canvas cv = new Canvas(drawable.getBitmap());
                            // The stroke style makes the rectangle below a grey frame, and the two
                            // black lines form a plus across the middle half of each side.
                            paint.setStyle(Paint.Style.STROKE);
                            paint.setColor(Color.BLACK);
                            paint.setStrokeWidth(10);
                            cv.drawLine(drawable.getIntrinsicWidth() / 2.0f, drawable.getIntrinsicHeight() / 4.0f,
                                    drawable.getIntrinsicWidth() / 2.0f, drawable.getIntrinsicHeight() * 3 / 4.0f, paint);
                            cv.drawLine(drawable.getIntrinsicWidth() / 4.0f, drawable.getIntrinsicHeight() / 2.0f,
                                    drawable.getIntrinsicWidth() * 3 / 4.0f, drawable.getIntrinsicHeight() / 2.0f, paint);
                            paint.setColor(Color.GRAY);
                            cv.drawRect(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), paint);
                            return drawable;
                        }
                    };
                    button.setOnClickListener(v -> {
                        // Marks the pick as an addition before the dialog opens.
                        pendingAction = Enums.ColorAction.ADD_COLOR;
                        ColorPickerDialog colorPickerDialog = new ColorPickerDialog(getContext(), PatternGridView.this);
                        colorPickerDialog.setSwatchList(dataModel.getAllColors());
                        colorPickerDialog.show();

                    });
                } else {
                    button = new PaletteButton(getContext(),
                            new TintPalette(ShapeOption.SQUARE, new int[]{dataModel.getColor(colorIndex, i)}));
                    // The tag carries the colour's index, which the checker and both listeners
                    // read back.
                    button.setTag(i);
                    button.setSelectionStateChecker(candidate -> dataModel.getSelectedIndex(colorIndex) == (int) candidate.getTag());
                    button.setOnClickListener(v -> {
                        getGrApplication().playSound(R.raw.tool_selected);
                        dataModel.setSelectedIndex(true, colorIndex, (int) v.getTag());
                    });
                    button.setOnLongClickListener(v -> {
                        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                        // The long-pressed colour is selected first, because the replace picker
                        // starts from the selected colour and the delete button removes the
                        // selected one.
                        dataModel.setSelectedIndex(true, colorIndex, (int) v.getTag());
                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
                        builder.setTitle(R.string.C5);
                        builder.setPositiveButton(R.string.y, (dialog, which) -> {
                            pendingAction = Enums.ColorAction.REPLACE_COLOR;
                            ColorPickerDialog colorPickerDialog = new ColorPickerDialog(getContext(), PatternGridView.this);
                            colorPickerDialog.setColor(dataModel.getSelectedColor(colorIndex));
                            colorPickerDialog.setSwatchList(dataModel.getAllColors());
                            colorPickerDialog.show();
                        });
                        builder.setNeutralButton(R.string.E, (dialogInterface, i1) -> dataModel.deleteSelectedColor(colorIndex));
                        builder.setNegativeButton(R.string.x, null);
                        builder.show();
                        return true;
                    });
                }
                ViewGroup.MarginLayoutParams paletteButtonParams = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                        ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.1f)
                        : new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.1f);
                paletteButtonParams.setMargins(margin, margin, margin, margin);
                addView(button, paletteButtonParams);
            }
        }
    }

    @Override
    public void onDataChanged(ActionEvent action) {
        if (action == ActionEvent.BAR_DATA) {
            // Rebuilding touches views, so when called off the main thread it is posted to the UI
            // thread instead.
            if (Looper.getMainLooper().isCurrentThread()) {
                onGlobalLayout();
            } else {
                post(this::onGlobalLayout);
            }
        } else if (action == ActionEvent.SOLUTION) {
            // SOLUTION only changes which button is selected, so the existing buttons are
            // refreshed rather than rebuilt.
            int childCount = getChildCount();
            for (int i = 0; i < childCount; i++) {
                if (getChildAt(i) instanceof PaletteButton) {
                    ((PaletteButton) getChildAt(i)).refreshSelection();
                }
            }
        }
    }
}
