/*
 * Builds the tool buttons for one tool set from the data model and wires each kind of tool to its
 * own behaviour. The whole set of buttons is thrown away and rebuilt on every global layout pass,
 * with margins and padding scaled to the current size. Each handler changes state through
 * dataModel, usually notifies its listeners with an ActionEvent, refreshes the button's selected
 * look and plays the tool sound. The paint tools are kept as one group so that selecting one
 * refreshes all its siblings. A BAR_DATA event redraws and refreshes every button.
 */
package com.dralevan.griddlersplus;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

import unnamed.ActionEvent;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import unnamed.TintPalette;

public class ToolPalette extends ColorPickerBase {
    public static final String TAG = "c0";
    /**
     * Picks which list of actions the model returns in onGlobalLayout.
     */
    public final int toolSet;

    /**
     * Raw list whose entries are ToolButton arrays, one per group of buttons that must refresh
     * together. It is cleared and refilled on each layout pass.
     */
    public final List toolRows = new ArrayList();

    public ToolPalette(Context ctx, GridState state, int toolSet) {
        // The base class gets no attribute set and style 0, so this view is configured only in
        // code.
        super(ctx, null, 0, state);
        this.toolSet=toolSet;
    }

    /**
     * Entries may be null, because findToolView returns null for tools absent from this tool set.
     * refreshRow skips those entries.
     */
    public void addToolRow(ToolButton... tools) {
        if (tools!=null)
            toolRows.add(tools);
    }

    /**
     * Matches by identity and refreshes every button in the first group holding toolButton. A
     * button that is in no group gets no refresh.
     */
    public void refreshRow(ToolButton toolButton) {
        for (ToolButton[] tools:(List<ToolButton[]>) toolRows) {
            for (ToolButton tool:tools) {
                if (tool==toolButton) {
                    for (ToolButton t:tools)
                        if (t!=null)
                            t.refreshSelection();
                    return;
                }
            }
        }
    }

    /**
     * Scans direct children only and returns the first button with that tool, or null.
     */
    public ToolButton findToolView(ToolMode tool) {
        for (int i=0;i<getChildCount();i++) {
            View view=getChildAt(i);
            if (view instanceof ToolButton) {
                ToolButton b=(ToolButton) view;
                if (b.getToolId()==tool)
                    return b;
            }
        }
        return null;
    }

    @Override
    public void onGlobalLayout() {
        super.onGlobalLayout();

        // All buttons, their rows and their listeners from the previous pass are discarded here.
        removeAllViews();
        // The groups point at the buttons just removed, so they are cleared together with them.
        toolRows.clear();

        int orientation=getResources().getConfiguration().orientation;
        int margin;
        int padding;
        // The sizes follow the palette's long axis, width in landscape and height otherwise. For
        // example, a landscape width of 500 gives margin round(20) = 20 and padding round(14.29) =
        // 14.
        if (orientation==Configuration.ORIENTATION_LANDSCAPE) {
            margin=Math.round(getWidth()/25f);
            padding=Math.round(getWidth()/35f);
        } else {
            margin=Math.round(getHeight()/25f);
            padding=Math.round(getHeight()/35f);
        }
        // On a very small palette the divisions round to 0, e.g. a height of 10 gives round(0.4) =
        // 0, so both are clamped to 1 pixel.
        margin=Math.max(1, margin);
        padding=Math.max(1, padding);

        setPadding(padding, padding, padding, padding);

        for (int actionIndex=0; actionIndex<dataModel.getActionCount(toolSet); actionIndex++) {
            // When the model reports true for this position, a separator goes in before the
            // button. It is vertical in landscape, and its padding matches the palette padding.
            boolean separator=dataModel.hasActionCount(toolSet, actionIndex);
            if (separator) {
                boolean vertical=getResources()
                        .getConfiguration()
                        .orientation==Configuration.ORIENTATION_LANDSCAPE;
                GriddlerUtils.addSeparator(this, vertical, padding);
            }

            ToolMode action=dataModel.getAction(toolSet, actionIndex);
            // Each button is built with the current value of the q4 setting. The quick-draw toggle
            // below rebuilds the layout so that new buttons get the new value.
            ToolButton btnTool=new ToolButton(getContext(), action,
                    dataModel.getSetting(R.string.q4)) {
                // Reused on every draw to measure text, so onDraw allocates no Rect.
                public final Rect bounds = new Rect();

                @Override
                public void refreshSelection() {
                    if (toolId==ToolMode.DRAW) {
                        TintPalette tintPalette =ToolPalette.this.dataModel.getCurrentSolution();
                        setColorFilter(ToolPalette.this.dataModel.getMode()==this.toolId
                                ? tintPalette.getSelectedFilter()
                                : tintPalette.getFilter(0));
                        Bitmap bitmap=((BitmapDrawable)(
                                (LayerDrawable)selectedDrawable).getDrawable(0)
                        ).getBitmap();
                        tintPalette.drawGradient(new Canvas(bitmap), 0, bitmap.getWidth(),
                                0, bitmap.getHeight());
                    }
                    super.refreshSelection();
                }

                @Override
                public void onDraw(Canvas canvas) {
                    super.onDraw(canvas);

                    if (this.toolId.isTip()) {
                        // The text size comes from the shorter side of the button, e.g. 96 by 80
                        // gives 80 / 3.2 = 25.
                        float textSize=getWidth();
                        if (getWidth()>getHeight()) {
                            textSize = getHeight();
                        }
                        ToolPalette.this.paint.setStyle(Paint.Style.FILL);
                        ToolPalette.this.paint.setTextSize(textSize / 3.2f);
                        String hintsText = ToolPalette.this.dataModel.getTipText();
                        ToolPalette.this.paint.getTextBounds(hintsText, 0, hintsText.length(), bounds);
                        float pad = getResources().getDimension(R.dimen.tool_text_padding);
                        // Using pad plus the measured text height as the baseline puts the top of
                        // the text about pad pixels below the top edge.
                        canvas.drawText(hintsText, pad, pad + bounds.height(), ToolPalette.this.paint);
                    } else if (this.toolId.isCheckpoint()) {
                        float textSize = getWidth();
                        if (getWidth() > getHeight()) {
                            textSize = getHeight();
                        }
                        ToolPalette.this.paint.setStyle(Paint.Style.FILL);
                        ToolPalette.this.paint.setTextSize(textSize / 3.2f);
                        String checkpointsText = ToolPalette.this.dataModel.getCheckpointText();
                        ToolPalette.this.paint.getTextBounds(checkpointsText, 0, checkpointsText.length(), bounds);
                        float pad = getResources().getDimension(R.dimen.tool_text_padding);
                        canvas.drawText(checkpointsText, pad, pad + bounds.height(), ToolPalette.this.paint);
                    } else if (this.toolId.isScrollbar()) {
                        float textSize = getWidth();
                        if (getWidth() > getHeight()) {
                            textSize = getHeight();
                        }
                        ToolPalette.this.paint.setStyle(Paint.Style.FILL);
                        ToolPalette.this.paint.setTextSize(textSize / 3.2f);
                        String scrollBarType = String.valueOf(
                                ((Enums.SizeOption)ToolPalette.this.dataModel.getPref(R.string.W4)).getDisplayValue());
                        ToolPalette.this.paint.getTextBounds(scrollBarType, 0, scrollBarType.length(), bounds);
                        // The scrollbar label is placed by its own measured size rather than by
                        // tool_text_padding, e.g. a 20 by 10 bounds draws at x 4, baseline 13.
                        canvas.drawText(scrollBarType, bounds.width() * 0.2f,
                                bounds.height() * 1.3f, ToolPalette.this.paint);
                    }
                }
            };
            LinearLayout.LayoutParams layoutParams;
            // Every button gets weight 0.1 and size 0 on one axis, so buttons share the height in
            // landscape and the width otherwise, in equal parts.
            if (getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE)
                layoutParams= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.1f);
            else
                layoutParams= new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.1f);
            layoutParams.setMargins(margin, margin, margin, margin);
            addView(btnTool, layoutParams);

            if (action.isPaintTool()) {
                // Paint tools are mutually exclusive. A button looks selected exactly when its
                // tool equals dataModel.getMode().
                btnTool.setSelectionStateChecker(checked -> dataModel.getMode()==checked.getToolId());
                btnTool.setOnClickListener( view -> {
                    ToolButton clicked =(ToolButton) view;
                    // Tapping DRAW again while it is already the mode, in the root model, asks the
                    // model for the next hint. The solution is copied first so the fade starts
                    // only when nextHint actually changed it.
                    if (dataModel.isRoot()
                            && clicked.getToolId()== ToolMode.DRAW
                            && clicked.getToolId()==dataModel.getMode()
                    ) {
                        TintPalette solCurrent=new TintPalette(dataModel.getCurrentSolution());
                        dataModel.nextHint(0);
                        if (!solCurrent.equals(dataModel.getCurrentSolution())) {
                            dataModel.startFadeAnimation();
                        }
                    }
                    // refreshRow then updates every paint button in the group, so the previous
                    // tool loses its selected look.
                    dataModel.setMode(clicked.getToolId());
                    refreshRow(clicked);
                    getGrApplication().playSound(R.raw.tool_selected);
                });
                // Only the root model's DRAW button gets this handler. It acts only when DRAW is
                // already the mode and hasMoreTypes(-1) is true, then toggles Z4 and asks
                // listeners to recreate the layout.
                if (dataModel.isRoot()&&action==ToolMode.DRAW)
                    btnTool.setOnLongClickListener(view -> {
                        ToolButton clicked=(ToolButton) view;
                        if (dataModel.hasMoreTypes(-1)
                                &&clicked.getToolId()==dataModel.getMode()) {
                            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                            dataModel.toggleSetting(R.string.Z4);
                            dataModel.notifyListeners(ActionEvent.RECREATE_LAYOUT);
                        }
                        // Returning true even when nothing toggled keeps the release from also
                        // firing a click.
                        return true;
                });
            } else if (action.isUndoRedo()) {
                // Each undo or redo button gets its own handler, so one button's held repeat state
                // never affects the other's.
                ToolClickHandler listener = new ToolClickHandler(this);
                btnTool.setOnClickListener(listener);
                btnTool.setOnLongClickListener(listener);
                btnTool.setOnTouchListener(listener);
            } else if (action.isDpad()) {
                btnTool.setSelectionStateChecker(checked -> dataModel.getSetting(R.string.a5));
                btnTool.setOnClickListener(view -> {
                    dataModel.toggleSetting(R.string.a5);
                    // When the toggle turns the setting off, the selected cell is reset to -1, -1
                    // before DPAD listeners are told.
                    if (!dataModel.getSetting(R.string.a5)) {
                        dataModel.setSelectedX(-1);
                        dataModel.setSelectedY(-1);
                    }
                    dataModel.notifyListeners(ActionEvent.DPAD);
                    ToolButton clicked =(ToolButton) view;
                    clicked.refreshSelection();
                    getGrApplication().playSound(R.raw.tool_selected);
                });
            } else if (action.isTip()) {
                btnTool.setSelectionStateChecker(  checked -> dataModel.getSetting(R.string.e4));

                btnTool.setOnClickListener(view -> {
                    // With tips left, one is spent on a random cell, and the dialog opens right
                    // after the last one is used. With none left, the tap only opens the dialog.
                    if (dataModel.getTotalTips()>0) {
                        dataModel.revealRandomCell(true);
                        if (dataModel.getTotalTips()==0) {
                            dataModel.showDialog(GriddlerUtils
                                    .getActivity(getContext()));
                        }
                    } else {
                        dataModel.showDialog(GriddlerUtils
                                .getActivity(getContext()));
                    }
                    getGrApplication().playSound(R.raw.tool_selected);
                });

                btnTool.setOnLongClickListener(view -> {
                    performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    dataModel.toggleSetting(R.string.e4);
                    // The snackbar is built after the toggle, in a posted runnable, so it reads
                    // the new e4 value to choose between its two messages. Any failure while
                    // building it, such as a parent that is not a View, is logged rather than
                    // thrown.
                    post(() -> {
                            try {
                                Context ctx=getContext();
                                if (dataModel.getSetting(R.string.e4)) {
                                    Snackbar
                                            .make((View) getParent(),
                                                    ctx.getString(
                                                            R.string.G7,
                                                            ctx.getString(
                                                                    R.string.r0)
                                                    ),
                                                    Snackbar
                                                            .LENGTH_SHORT
                                            )
                                            .setAnchorView((View) view.getParent())
                                            .show();
                                } else {
                                    Snackbar
                                            .make((View) getParent(),
                                                    ctx.getString(
                                                            R.string.F7,
                                                            ctx.getString(
                                                                    R.string.r0)
                                                    ),
                                                    Snackbar
                                                            .LENGTH_SHORT
                                            )
                                            .setAnchorView((View) view.getParent())
                                            .show();
                                }
                            } catch (Exception ex) {
                                Log.e(TAG, ex.getMessage(), ex);
                            }
                    });
                    ToolButton clicked =(ToolButton) view;
                    clicked.refreshSelection();
                    // The toggle already happened and returning true stops a click from also
                    // spending a tip.
                    return true;
                });
            } else if (action.isCheckpoint()) {
                btnTool.setSelectionStateChecker(  checked -> dataModel.isCheckpointMode());
                btnTool.setOnClickListener(view -> {
                    // In checkpoint mode, a dialog offers rollbackToCheckpoint with false on the
                    // positive button and with true on the negative button. The neutral button
                    // only closes the dialog.
                    if (dataModel.isCheckpointMode()) {
                        new MaterialAlertDialogBuilder(getContext())
                                .setTitle(R.string.w0)
                                .setMessage(R.string.X5)

                                .setPositiveButton(R.string.Q,
                                        (dialogInterface, i) ->
                                                dataModel.rollbackToCheckpoint(false)
                                )

                                .setNegativeButton(R.string.l0,
                                        (dialogInterface, i) ->
                                                dataModel.rollbackToCheckpoint(true)
                                )

                                .setNeutralButton(R.string.x, null)

                                .show();
                    } else {
                        BottomSheetBuilder bsBuilder =
                                new BottomSheetBuilder(getContext())
                                        .setTitle(R.string.x0)
                                        .addFormattedMessage(R.string.h6, 200)
                                        .addButton(R.string.T);
                        // Check if we have any checkpoint that can be used
                        if (dataModel.getTotalCheckpoints() > 0) {
                            bsBuilder.addButton(R.string.p0, v -> {
                                dataModel.useCheckpoint();

                                btnTool.refreshSelection();
                            });
                        }
                        // add "watch video" option if possible
                        else {
                            // Read once when the sheet is built and handed to the purchase dialog
                            // if that option is tapped.
                            List prices=getGrApplication().getBilling().getCheckpointProducts();

                            String watchVideoHintsText =
                                            getGrApplication().getAdController().isRewardedReady()
                                                ? getContext().getString(R.string.q0, 1)
                                                : getContext().getString(R.string.j0);
                            bsBuilder
                                    .addTextButton(
                                            watchVideoHintsText,
                                            getGrApplication().getAdController().isRewardedReady(),
                                            0, 0, R.drawable.ic_rewarded_ad, 0,
                                            v -> getGrApplication()
                                                        .getAdController()
                                                        .showRewardedAd(getContext(), () -> {
                                                            // Invalidating the button makes its onDraw read the
                                                            // new checkpoint count text.
                                                            dataModel.setCheckpoint(false, 1);
                                                            btnTool.invalidate();
                                                        }))
                                    .addButton(-1)

                                    .addTextButton(
                                            getContext().getString(
                                                    R.string.W,
                                                    5
                                            ),
                                            true,
                                            0,
                                            0,
                                            R.drawable.ic_purchase,
                                            0,
                                            v ->
                                                    GriddlerUtils
                                                            .showPurchaseDialog(
                                                                    GriddlerUtils.getActivity(
                                                                            getContext()),
                                                                    getGrApplication().getBilling(),
                                                                    prices,
                                                                    (purchase) -> {
                                                                // Grants 5 checkpoints, the same number passed as
                                                                // the format argument of the purchase label.
                                                                dataModel.setCheckpoint(true, 5);

                                                                btnTool.invalidate();
                                                            }));
                        }
                        bsBuilder.show();
                    }
                    getGrApplication().playSound(R.raw.tool_selected);
                });
            } else if (action.isBlockSelection()) {
                btnTool.setSelectionStateChecker(  checked -> dataModel.isBlockMode(Enums.DrawMethod.BLOCK));
                btnTool.setOnClickListener(view -> {
                    // Flips between BLOCK and BRUSH, and the button shows as selected while BLOCK
                    // is active.
                    if (dataModel.isBlockMode(Enums.DrawMethod.BLOCK)) {
                        dataModel.setBlockMode(Enums.DrawMethod.BRUSH);
                    } else {
                        dataModel.setBlockMode(Enums.DrawMethod.BLOCK);
                    }
                    ToolButton clicked =(ToolButton) view;
                    clicked.refreshSelection();
                    getGrApplication().playSound(R.raw.tool_selected);
                });
            } else if (action.isDragMode()) {
                btnTool.setSelectionStateChecker(  checked -> dataModel.isPointerMode(Enums.ControlMode.SCROLL));
                btnTool.setOnClickListener(view -> {
                    // Only BLOCK_SELECTION switches to SCROLL. Any other pointer mode, SCROLL
                    // included, switches to BLOCK_SELECTION.
                    if (dataModel.isPointerMode(Enums.ControlMode.BLOCK_SELECTION)) {
                        dataModel.setPointerMode(Enums.ControlMode.SCROLL);
                    } else {
                        dataModel.setPointerMode(Enums.ControlMode.BLOCK_SELECTION);
                    }
                    dataModel.notifyListeners(ActionEvent.DRAG_MODE);
                    ToolButton clicked =(ToolButton) view;
                    clicked.refreshSelection();
                    getGrApplication().playSound(R.raw.tool_selected);
                });
            } else if (action.isCrop()) {
                btnTool.setOnClickListener(view -> {
                    final ViewGroup v=(ViewGroup) View
                            .inflate(getContext(), R.layout.dialog_grid_size, null);

                    // Each tap on K0 or J0 turns it by another 180 degrees, and the angle later
                    // sets the sign of the row or column shift.
                    v.findViewById(R.id.K0).setOnClickListener(
                            image -> image.setRotation(image.getRotation()+180)
                    );
                    v.findViewById(R.id.J0).setOnClickListener(
                            image -> image.setRotation(image.getRotation()+180)
                    );
                    Dialog dlg=new MaterialAlertDialogBuilder(getContext())
                            .setTitle(R.string.O5)
                            .setView(v)
                            .setPositiveButton(R.string.U,
                                    (dialogInterface, i) -> {
                                        int  cols=0;
                                        int  rows=0;
                                        try {
                                            // The sign is positive only when the rotation modulo
                                            // 360 is 180. For example, entering 3 with J0 tapped
                                            // once gives cols 3, tapped twice gives -3, and never
                                            // tapped gives -3. A blank or non-numeric field leaves
                                            // the value at 0, so that axis does not move.
                                            cols = Integer.parseInt(
                                                    ((EditText)v.findViewById(R.id.b0))
                                                            .getText()
                                                            .toString()
                                            )
                                                    * ((int)v.findViewById(
                                                            R.id.J0).getRotation()
                                                    % 360==180 ? 1 : -1);
                                        } catch (Exception ignore) {
                                        }
                                        try {
                                            rows=Integer.parseInt(
                                                    ((EditText)v.findViewById(R.id.c0))
                                                            .getText().toString()
                                            )
                                                    * ((int)v.findViewById(
                                                            R.id.K0).getRotation()
                                                    % 360==180 ? 1 : -1);
                                        } catch (Exception ignore) {
                                        }
                                        // The board is marked dirty and SOLUTION listeners are
                                        // told, so views built on the solution redraw after the
                                        // shift.
                                        dataModel.shiftBoard(cols, rows);
                                        dataModel.setDirty(true);
                                        dataModel
                                                .notifyListeners(ActionEvent.SOLUTION);
                                    }
                            )
                            .setNegativeButton(R.string.x, null)
                            .create();
                    // The soft keyboard is requested on open so the size fields can be typed into
                    // right away.
                    dlg.getWindow()
                            .setSoftInputMode(WindowManager
                                    .LayoutParams
                                    .SOFT_INPUT_STATE_VISIBLE);
                    dlg.show();

                    getGrApplication().playSound(R.raw.tool_selected);
                });
            } else if (action.isBlockSelectionMethod()) {
                btnTool.setOnClickListener(view -> {
                    // Flips between OVERWRITE and SKIP. This button has no selection checker, so
                    // its look does not follow the setting.
                    if (dataModel.isHintStyle(Enums.ConflictPolicy.OVERWRITE)) {
                        dataModel.setHintStyle(Enums.ConflictPolicy.SKIP);
                    } else {
                        dataModel.setHintStyle(Enums.ConflictPolicy.OVERWRITE);
                    }
                    dataModel.notifyListeners(ActionEvent.BLOCK_SELECTION_METHOD);
                    getGrApplication().playSound(R.raw.tool_selected);
                });
            } else if (action.isRectBlockSelection()) {
                btnTool.setSelectionStateChecker(  checked -> dataModel.getSetting(R.string.r4));
                btnTool.setOnClickListener(view -> {
                    dataModel.toggleSetting(R.string.r4);
                    dataModel.notifyListeners(ActionEvent.RECT_BLOCK_SELECTION);
                    ToolButton clicked =(ToolButton) view;
                    clicked.refreshSelection();
                    getGrApplication().playSound(R.raw.tool_selected);
                });
            } else if (action.isEnableQuickCellDraw()) {
                btnTool.setOnClickListener(view -> {
                    // RECREATE_LAYOUT is sent, and the rebuilt buttons read q4 in their
                    // constructor.
                    dataModel.toggleSetting(R.string.q4);
                    dataModel.notifyListeners(ActionEvent.RECREATE_LAYOUT);
                    getGrApplication().playSound(R.raw.tool_selected);
                });
            } else if (action.isScrollbar()) {
                // Shows as selected for every size option except NONE.
                btnTool.setSelectionStateChecker(  checked -> dataModel.getPref(R.string.W4)!=Enums.SizeOption.NONE);
                btnTool.setOnClickListener(view -> {
                    Enums.SizeOption mt = (Enums.SizeOption) dataModel.getPref(R.string.W4);
                    // Each tap moves the preference to the value returned by nextValue, and the
                    // button label drawn in onDraw follows it.
                    dataModel.setPref(R.string.W4, mt.nextValue());
                    dataModel.notifyListeners(ActionEvent.DRAG_MODE);
                    getGrApplication().playSound(R.raw.tool_selected);
                    ToolButton clicked =(ToolButton) view;
                    clicked.refreshSelection();
                });
            } else if (action.isImportImage()) {
                btnTool.setOnClickListener(view -> {
                    // The result of findActivity is cast to GridActivity and used without a null
                    // check.
                    GridActivity a = (GridActivity) GriddlerUtils.findActivity(getContext(), GridActivity.class);
                    a.showImportDialog();
                    getGrApplication().playSound(R.raw.tool_selected);
                });
            }
        }

        // Groups the five paint tools so that refreshRow updates them together. Tools absent from
        // this set are stored as null entries.
        addToolRow(findToolView(ToolMode.DRAW),
                findToolView(ToolMode.ERASER),
                findToolView(ToolMode.EMPTY_CELL_MARKER),
                findToolView(ToolMode.BUCKET_FILL),
                findToolView(ToolMode.COLOR_PICKER)
        );
    }

    @Override
    public void onDataChanged(ActionEvent event) {
        // Only BAR_DATA is handled here, and other events are not passed on to the base class.
        // Each button is invalidated, so drawn texts and counts update, and its selection is
        // refreshed.
        if (event == ActionEvent.BAR_DATA) {
            for (int i=0;i<getChildCount();i++) {
                View child=getChildAt(i);
                if (child instanceof ToolButton) {
                    child.invalidate();
                    ((ToolButton) child).refreshSelection();
                }
            }
            super.onDataChanged(event);
        }
    }
}
