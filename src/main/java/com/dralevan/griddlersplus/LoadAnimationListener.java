/*
 * Listens to the fade-in layout animation that PuzzleLoadTask attaches to each new board view.
 * When the animation ends, the owning activity may show the block-selection or scroll help sheet.
 */
package com.dralevan.griddlersplus;

import android.view.animation.Animation;

public class LoadAnimationListener implements Animation.AnimationListener {
    private final PuzzleLoadTask task;

    public LoadAnimationListener(final PuzzleLoadTask task) {
        this.task = task;
    }

    @Override
    public void onAnimationStart(final Animation animation) {
    }

    @Override
    public void onAnimationEnd(final Animation animation) {
        this.task.owner.showBlockAndScrollHelp();
    }

    @Override
    public void onAnimationRepeat(final Animation animation) {
    }
}
