package com.dralevan.griddlersplus;

import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;

import java.util.TimerTask;

import unnamed.ActionEvent;

/**
 * Runs on a timer thread, so anything touching the view is posted to the UI thread.
 */
public class LongPressTask extends TimerTask {

    public final MotionEvent event;
    public final GridBoardView boardView;

    public LongPressTask(GridBoardView boardView, MotionEvent event) {
        super();
        this.event = event;
        this.boardView = boardView;
    }

    @Override
    public void run() {
        // A cancelled press does nothing, but the field is still cleared below.
        if (!boardView.longPressCancelled) {
            if (boardView.dataModel.isPointerMode(Enums.ControlMode.BLOCK_SELECTION)) {
                // long press in block selection mode switches to scrolling
                boardView.touchMode = Enums.GestureMode.SCROLL;
                boardView.post(() -> boardView.startScrollHint());
                boardView.dataModel.notifyListeners(ActionEvent.SOLUTION);
            } else {
                boardView.touchMode = Enums.GestureMode.DRAG;
            }

            // send touch feedback to users
            boardView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

            // The copied event is recycled only after the drag has started.
            boardView.post(() -> {
                // start the drag on the UI thread
                boardView.onTouchDragStart(event);
                event.recycle();
            });
        }
        // allow a new long press to be scheduled
        boardView.longPressTask = null;
    }
}
