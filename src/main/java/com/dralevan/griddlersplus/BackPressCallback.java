/*
 * Sets what the back action does on the grid screen. With a loaded board it closes at once when
 * nothing changed, and offers a choice of close actions when the board is dirty. Before any board
 * exists, it tags the loading progress bar with "cancel".
 */
package com.dralevan.griddlersplus;

import androidx.activity.OnBackPressedCallback;


public class BackPressCallback extends OnBackPressedCallback {
    private final GridActivity m_oActivity;
    public BackPressCallback(final GridActivity oActivity, final boolean enabled) {
        super(enabled);
        this.m_oActivity = oActivity;
    }

    @Override
    public void handleOnBackPressed() {
        if (this.m_oActivity.gridState != null) {
            if (this.m_oActivity.gridState.isDirty()) {
                // The three buttons call finishPuzzle(save, close) with (false, false), (false,
                // true) and (true, true).
                new BottomSheetBuilder(this.m_oActivity).setTitle(R.string.D8).addButton(R.string.x, v -> this.m_oActivity.finishPuzzle(false, false)).addButton(R.string.T, v -> this.m_oActivity.finishPuzzle(false, true)).addButton(R.string.p0, v -> this.m_oActivity.finishPuzzle(true, true)).show();
            }
            else {
                this.m_oActivity.finishPuzzle(false, true);
            }
        }
        else if (this.m_oActivity.progressBar != null) {
            this.m_oActivity.progressBar.setTag("cancel");
        }
    }
}
