/*
 * Provides a draggable toolbar of five image buttons, hidden at first, that move the cursor stored
 * in GridState and draw on the GridBoardView found as the first child of this view's parent.
 * onTouch sorts the events: drags on the toolbar itself move it, a button press shorter than 200
 * ms runs handleButtonClick once, and a hold lets LongPressRepeater fire after 500 ms. The
 * repeater reruns handleButtonClick every 66 ms for the four direction buttons, or calls
 * toggleSelectionMode once for R.id.P. setDataModel must be called before any button acts, and
 * each action ends by notifying GridState listeners with SOLUTION.
 */
package com.dralevan.griddlersplus;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import unnamed.ActionEvent;

public class NavigationToolbar extends LinearLayout implements View.OnTouchListener {

    /**
     * Stays null until setDataModel is called; while it is null, button touches are ignored.
     */
    public GridState dataModel;

    /**
     * Fetched again from the parent on every button touch, before the repeater is posted, so the
     * repeater always finds it set.
     */
    public GridBoardView gridView;
    public final LongPressRepeater repeatRunnable = new LongPressRepeater();
    /**
     * Bound to the main looper so the repeater runs on the UI thread, with the views it changes.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Offsets between the toolbar's position and the finger, taken at ACTION_DOWN so the toolbar
     * keeps its place under the finger while it is dragged.
     */
    public float touchOffsetX;
    public float touchOffsetY;
    /**
     * Wall-clock time of the last button ACTION_DOWN, compared at ACTION_UP to tell a tap from a
     * hold.
     */
    public long pressStartTime;

    public NavigationToolbar(Context context) {
        this(context, null);
    }

    public NavigationToolbar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NavigationToolbar(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public NavigationToolbar(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        addView(View.inflate(context, R.layout.navigation_toolbar, null),
                new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        findViewById(R.id.T).setOnTouchListener(this);
        findViewById(R.id.Q).setOnTouchListener(this);
        findViewById(R.id.R).setOnTouchListener(this);
        findViewById(R.id.S).setOnTouchListener(this);
        findViewById(R.id.P).setOnTouchListener(this);
        this.setOnTouchListener(this);
        this.setVisibility(GONE);
    }

    public void setDataModel(GridState dataModel) {
        this.dataModel = dataModel;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v == this) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchOffsetX = v.getX() - event.getRawX();
                    touchOffsetY = v.getY() - event.getRawY();
                    // falls through to move the toolbar to the touch position
                case MotionEvent.ACTION_MOVE:
                    // Example: a toolbar x of 100 and a finger rawX of 150 give an offset of -50,
                    // so moving the finger to 200 puts the toolbar at 150. A zero duration makes
                    // the move immediate.
                    v.animate()
                            .x(event.getRawX() + touchOffsetX)
                            .y(event.getRawY() + touchOffsetY)
                            .setDuration(0)
                            .start();
                    return true;
            }
            // Other actions on the toolbar are consumed as well.
            return true;
        }
        // Returning false lets touches on non-button views, and touches before setDataModel, fall
        // back to default handling.
        if ((!(v instanceof ImageButton)) || (dataModel == null)) {
            return false;
        }
        // Requires a ViewGroup parent whose child 0 is a GridBoardView; otherwise the cast throws.
        gridView = (GridBoardView) ((ViewGroup) getParent()).getChildAt(0);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pressStartTime = System.currentTimeMillis();

                v.setPressed(true);
                if ((v.getId() == R.id.P)
                        || (v.getId() == R.id.T)
                        || (v.getId() == R.id.Q)
                        || (v.getId() == R.id.R)
                        || (v.getId() == R.id.S)) {
                    repeatRunnable.startRepeat(v);
                    // The first repeat fires after 500 ms; lifting the finger sooner removes it
                    // before it runs.
                    handler.postDelayed(repeatRunnable, 500);
                }
                return true;
            case MotionEvent.ACTION_UP:
                handler.removeCallbacks(repeatRunnable);
                v.setPressed(false);
                // Only presses under 200 ms count as taps: a release at 300 ms does nothing, and a
                // release after 500 ms follows repeats that have already acted.
                if (System.currentTimeMillis() - pressStartTime < 200) {
                    handleButtonClick(v, gridView);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                handler.removeCallbacks(repeatRunnable);
                v.setPressed(false);
                return true;
        }
        return false;
    }

    public final void handleButtonClick(View v, GridBoardView gridView) {
        // With R.id.P selected, a tap deselects it, first calling fillBlockSelection with null in
        // block mode; otherwise it acts on the cursor cell as a touch at that cell would.
        if (v.getId() == R.id.P) {
            if (v.isSelected()) {
                if (dataModel.isBlockMode(Enums.DrawMethod.BLOCK)) {
                    gridView.fillBlockSelection(null);
                }
                v.setSelected(false);
            } else {
                // Adding half a square targets the cell centre.
                final float touchX = gridView.cellToScreenX(dataModel.getSelectedX()) + (gridView.squareSize / 2.0f);
                final float touchY = gridView.cellToScreenY(dataModel.getSelectedY()) + (gridView.squareSize / 2.0f);
                gridView.handleTouchAt(touchX, touchY, false);
                gridView.tryFinish();
            }
        } else {
            if (v.getId() == R.id.T) {
                // The lower guards accept 0, so stepping down from 0 yields -1 for a moment; the
                // clamps below bring it back to 0.
                if (dataModel.getSelectedY() >= 0) {
                    dataModel.setSelectedY(dataModel.getSelectedY() - 1);
                }
            } else if (v.getId() == R.id.Q) {
                // The upper guards stop at height - 1 or width - 1, the last cell.
                if (dataModel.getSelectedY() < dataModel.getHeight() - 1) {
                    dataModel.setSelectedY(dataModel.getSelectedY() + 1);
                }
            } else if (v.getId() == R.id.R) {
                if (dataModel.getSelectedX() >= 0) {
                    dataModel.setSelectedX(dataModel.getSelectedX() - 1);
                }
            } else if (v.getId() == R.id.S) {
                if (dataModel.getSelectedX() < dataModel.getWidth() - 1) {
                    dataModel.setSelectedX(dataModel.getSelectedX() + 1);
                }
            }
            // While R.id.P is selected, a move either stretches the block rectangle or paints the
            // new cell. Right and bottom follow the cursor, and left and top are anchored on first
            // use.
            if (findViewById(R.id.P).isSelected()) {
                if (dataModel.isBlockMode(Enums.DrawMethod.BLOCK)) {
                    if (dataModel.getSelectedX() < 0) {
                        dataModel.setSelectedX(0);
                    }
                    if (dataModel.getSelectedY() < 0) {
                        dataModel.setSelectedY(0);
                    }
                    // Example: with left unset and the cursor at x 3, right and left both become
                    // 3; stepping on to x 5 then sets only right to 5.
                    gridView.selectionRect.right = dataModel.getSelectedX();
                    gridView.selectionRect.bottom = dataModel.getSelectedY();
                    if (gridView.selectionRect.left < 0) {
                        gridView.selectionRect.left = gridView.selectionRect.right;
                    }
                    if (gridView.selectionRect.top < 0) {
                        gridView.selectionRect.top = gridView.selectionRect.bottom;
                    }
                } else {
                    final float touchX = gridView.cellToScreenX(dataModel.getSelectedX()) + (gridView.squareSize / 2.0f);
                    final float touchY = gridView.cellToScreenY(dataModel.getSelectedY()) + (gridView.squareSize / 2.0f);
                    gridView.handleTouchAt(touchX, touchY, false);
                    gridView.tryFinish();
                }
            }
            // Both branches clamp the cursor to 0; they differ only in whether scrollToVisible
            // receives the clamped value or a possible -1.
            if (dataModel.getSetting(R.string.G4)) {
                if (dataModel.getSelectedX() < 0) {
                    dataModel.setSelectedX(0);
                }
                if (dataModel.getSelectedY() < 0) {
                    dataModel.setSelectedY(0);
                }
                gridView.scrollToVisible(dataModel.getSelectedX(), dataModel.getSelectedY());
            } else {
                gridView.scrollToVisible(dataModel.getSelectedX(), dataModel.getSelectedY());
                if (dataModel.getSelectedX() < 0) {
                    dataModel.setSelectedX(0);
                }
                if (dataModel.getSelectedY() < 0) {
                    dataModel.setSelectedY(0);
                }
            }
            ((GrApplication) getContext().getApplicationContext()).playSound(R.raw.tool_selected);
        }
        // Sent from both branches, so listeners hear of every tap and every repeated step.
        dataModel.notifyListeners(ActionEvent.SOLUTION);
    }

    /**
     * Called only by the repeater for R.id.P. In block mode, switching on starts a one-cell
     * rectangle at the cursor, and switching off clears it.
     */
    public final void toggleSelectionMode(View v, GridBoardView gridView) {
        if (v.getId() == R.id.P) {
            v.setSelected(!v.isSelected());
            if (dataModel.isBlockMode(Enums.DrawMethod.BLOCK)) {
                if (v.isSelected()) {
                    // The cursor may sit at -1 after a step; it is clamped so the rectangle starts
                    // on a real cell.
                    if (dataModel.getSelectedX() < 0) {
                        dataModel.setSelectedX(0);
                    }
                    if (dataModel.getSelectedY() < 0) {
                        dataModel.setSelectedY(0);
                    }
                    gridView.selectionRect.left = gridView.selectionRect.right = dataModel.getSelectedX();
                    gridView.selectionRect.top = gridView.selectionRect.bottom = dataModel.getSelectedY();
                } else {
                    gridView.clearSelection();
                }
            }
            ((GrApplication) getContext().getApplicationContext()).playSound(R.raw.tool_selected);
            dataModel.notifyListeners(ActionEvent.SOLUTION);
        }
    }

    /**
     * Direction buttons repeat every 66 ms until UP or CANCEL removes the callback. R.id.P toggles
     * once and does not repost. Haptic feedback fires only on the first run.
     */
    public class LongPressRepeater implements Runnable {
        /**
         * The button being held, set by startRepeat just before the runnable is posted.
         */
        public View v;
        /**
         * Set to true by each startRepeat and cleared after the first run, so one hold gives one
         * vibration.
         */
        public boolean hapticPending;

        public void startRepeat(View v) {
            this.hapticPending = true;
            this.v = v;
        }

        @Override
        public void run() {
            if (v != null) {
                if (v.getId() == R.id.P) {
                    toggleSelectionMode(v, gridView);
                } else {
                    handleButtonClick(v, gridView);
                    // Reposting itself makes the repeat: with runs at 500 ms, 566 ms and so on, a
                    // 1.5 s hold makes 16 moves before UP removes the callback.
                    handler.postDelayed(this, 66);
                }
                if (hapticPending) {
                    gridView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, 0);
                    hapticPending = false;
                }
            }
        }
    }
}
