/*
 * Drives the undo and redo tool buttons. A tap runs one action, and a long press keeps calling
 * onClick every 50 ms until the touch listener sees the finger lift or the gesture cancelled. The
 * longPressed flag is the only state shared between the touch callbacks and the delayed runnables
 * that repeat the click.
 */
package com.dralevan.griddlersplus;

import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class ToolClickHandler implements
            View.OnClickListener,
            View.OnLongClickListener,
            View.OnTouchListener
{

    /**
     * Set by onLongClick and cleared by onTouch, or by onClick before it opens the undo dialog.
     * Each delayed repeat checks it before scheduling the next.
     */
    public boolean longPressed;
    public final ToolPalette palette;

    public ToolClickHandler(ToolPalette palette) {
        this.palette=palette;
    }

    public final void scheduleRepeat(View view) {
        // simulate repeated button clicks
        ToolClickHandler handler=this;
        // Each run posts at most one follow-up, so there is a single chain of repeats, about 20
        // clicks per second, that stops on the first run after longPressed turns false.
        palette.postDelayed(() -> {
            handler.onClick(view);
            if (handler.longPressed) {
                handler.scheduleRepeat(view);
            }
        }, 50);
    }

    @Override
    public void onClick(View view) {
        ToolButton btnTool=(ToolButton) view;
        // An undo while a checkpoint can be undone asks first instead of acting. Clearing
        // longPressed stops the repeat chain, which would otherwise open a new dialog every 50 ms.
        if (btnTool.getToolId()==ToolMode.UNDO && palette.dataModel.canUndoCheckpoint()) {
            longPressed=false;
            new MaterialAlertDialogBuilder(palette.getContext())
                    .setTitle(R.string.w0)
                    .setMessage(R.string.E5)
                    .setPositiveButton(R.string.p0,
                            (dialogInterface, i) ->
                                    palette.dataModel.rollbackToCheckpoint(false)
                    )
                    .setNegativeButton(R.string.T, null)
                    .show();
        } else {
            palette.dataModel.setPendingAction(btnTool.getToolId());
        }
        // The sound plays on every call, so a held button plays it once for each repeat.
        palette.getGrApplication().playSound(R.raw.tool_selected);
    }

    @Override
    public boolean onLongClick(View view) {
        longPressed = true;
        palette.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

        scheduleRepeat(view);

        // Returning true consumes the long click, so releasing the finger does not fire one extra
        // click after the repeats.
        return true;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // ACTION_MASK strips the pointer index bits. A lifted finger or a gesture that the parent
        // takes over ends the repeat. Returning false leaves click and long-click dispatch intact.
        if ((motionEvent.getAction()&MotionEvent.ACTION_MASK)==MotionEvent.ACTION_UP || (motionEvent.getAction()&MotionEvent.ACTION_MASK)==MotionEvent.ACTION_CANCEL) {
            longPressed=false;
        }
        return false;
    }
}
