/*
 * A LinearLayout that shows a row or column of plain child views as position indicators and marks
 * exactly one as selected by swapping its background and animating it. The constructor reads the
 * styled attributes into a CircleIndicator.IndicatorConfig, and applyConfig turns that config into
 * sizes, four animators, drawable resources, orientation and gravity. applyConfig has to run
 * before setCount or setCurrentIndex, because both call methods on the animators, which are null
 * until then. setCount resizes the child list and snaps every child to its final look without
 * visible animation. setCurrentIndex then moves the selection with the select and deselect
 * animators, and both methods keep currentIndex in step.
 */
package com.dralevan.griddlersplus;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.content.ContextCompat;
import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;


public abstract class IndicatorView extends LinearLayout {
    public static final String TAG="d";
    /**
     * Item size and spacing in pixels. They stay -1 until applyConfig replaces any negative
     * configured value with the default indicator size.
     */
    public int margin = -1;
    public int itemWidth = -1;
    public int itemHeight = -1;

    /**
     * selectAnimator and deselectAnimator play visibly when the selection moves. The two fill
     * animators are given zero duration in applyConfig and are started then ended at once in
     * setCount, so each child jumps straight to its end state.
     */
    public Animator selectAnimator;
    public Animator deselectAnimator;
    public Animator fillSelectedAnimator;
    public Animator fillUnselectedAnimator;
    /**
     * Index of the child shown as selected, or -1 before the first setCount or setCurrentIndex.
     * Both methods store the caller's value even when no child exists at that index.
     */
    public int currentIndex = -1;

    /**
     * When a tint is null, applyBackground sets the drawable resource directly instead of building
     * a tinted copy.
     */
    public ColorStateList selectedTint;
    public ColorStateList unselectedTint;

    public int selectedRes;
    public int unselectedRes;

    public IndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFromAttributes(context, attrs);
    }

    public interface OnIndicatorCreatedListener {
    }

    /**
     * Plays an animation in reverse.
     */
    public static class ReverseInterpolator implements Interpolator {
        @Override
        public float getInterpolation(float paramFloat) {
            // For inputs from 0 to 1 this gives 1 minus the input, e.g. 0.25 becomes 0.75, so the
            // animated value runs from its end back to its start as time advances.
            return Math.abs(1.0f - paramFloat);
        }
    }

    /**
     * Each indicator is a bare View sized itemWidth by itemHeight. Its look comes later from
     * applyBackground and the animators. The margin goes on both sides along the layout axis only,
     * so with margin 8 two neighbours end up 16 pixels apart.
     */
    public void addSpacer(int orientation) {
        View spacer = new View(getContext());
        LinearLayout.LayoutParams params = generateDefaultLayoutParams();
        params.width = itemWidth;
        params.height = itemHeight;

        if (orientation == HORIZONTAL) {
            params.leftMargin = margin;
            params.rightMargin = margin;
        } else {
            params.topMargin = margin;
            params.bottomMargin = margin;
        }
        addView(spacer, params);
    }

    public void setCurrentIndex(int currentIndex) {
        // Returning early stops a repeated index from restarting the animations on a child that
        // already looks selected.
        if (this.currentIndex == currentIndex) {
            return;
        }

        // end() jumps a running animation to its final values on its current target before the
        // animator is retargeted below, so the child it was animating is not left half way.
        if (deselectAnimator.isRunning()) {
            deselectAnimator.end();
            deselectAnimator.cancel();
        }

        if (selectAnimator.isRunning()) {
            selectAnimator.end();
            selectAnimator.cancel();
        }

        // With -1 there is no previous child to deselect. getChildAt returns null for an index
        // outside the child list, which also covers a stored index left past the end by setCount.
        if (this.currentIndex >= 0) {
            View currentIndicator = getChildAt(this.currentIndex);
            if (currentIndicator != null) {
                applyBackground(currentIndicator, unselectedRes, unselectedTint);

                deselectAnimator.setTarget(currentIndicator);
                deselectAnimator.start();
            }
        }

        // A new index of -1 or one past the last child selects nothing, yet it is still stored as
        // currentIndex below.
        View selectedIndicator = getChildAt(currentIndex);
        if (selectedIndicator != null) {
            applyBackground(selectedIndicator, selectedRes, selectedTint);

            selectAnimator.setTarget(selectedIndicator);
            selectAnimator.start();
        }

        this.currentIndex = currentIndex;
    }

    /**
     * With a tint, the drawable is loaded afresh for this one view so that tinting it does not
     * change other users of the same resource. Without a tint, the resource is set as is.
     */
    public final void applyBackground(
            View indicator,
            int backgroundRes,
            ColorStateList tint
    ) {

        if (tint != null) {
            Drawable drawable = ContextCompat.getDrawable(
                    getContext(),
                    backgroundRes
            ).mutate();
            // DrawableCompat.wrap lets setTintList take effect on drawables that do not support
            // tinting by themselves.
            drawable = DrawableCompat.wrap(drawable);

            DrawableCompat.setTintList(drawable, tint);

            indicator.setBackground(drawable);
        } else {
            indicator.setBackgroundResource(backgroundRes);
        }
    }

    /**
     * A config with no secondary animator (resource 0) reuses the primary animator with
     * ReverseInterpolator, so deselecting plays the select animation backwards. Otherwise the
     * secondary resource is loaded as given.
     */
    public Animator createDeselectAnimator(CircleIndicator.IndicatorConfig config) {
        if (config.secondaryAnimRes == 0) {
            Animator animator = AnimatorInflater.loadAnimator(
                    getContext(),
                    config.primaryAnimRes
            );
            animator.setInterpolator(new ReverseInterpolator());
            return animator;
        } else {
            return AnimatorInflater.loadAnimator(getContext(), config.secondaryAnimRes);
        }
    }

    public Animator createSelectAnimator(CircleIndicator.IndicatorConfig config) {
        return AnimatorInflater.loadAnimator(getContext(), config.primaryAnimRes);
    }

    /**
     * Stops any running fill animations, then trims or grows the child list to exactly count
     * children, keeping existing children at the front. Every child is then snapped to its
     * selected or unselected end state. For example, with 2 children, count 5 and currentIndex 1,
     * three spacers are added and child 1 ends up selected.
     */
    @SuppressWarnings("WeakerAccess")
    public void setCount(int count, int currentIndex) {
        if (fillSelectedAnimator.isRunning()) {
            fillSelectedAnimator.end();
            fillSelectedAnimator.cancel();
        }
        if (fillUnselectedAnimator.isRunning()) {
            fillUnselectedAnimator.end();
            fillUnselectedAnimator.cancel();
        }

        // Positive when children must be added, negative when some must go, e.g. 5 wanted and 7
        // present gives -2, and removeViews(5, 2) drops the last two.
        int newIndicatorsCount = count - getChildCount();
        if (count < getChildCount()) {
            removeViews(count, getChildCount() - count);
        } else if (count > getChildCount()) {
            int orientation = getOrientation();

            for (int i = 0; i < newIndicatorsCount; i++) {
                addSpacer(orientation);
            }
        }

        // Children 0 to count-1 exist at this point because of the resizing just above, so
        // getChildAt does not return null inside this loop.
        for (int i = 0; i < count; i++) {
            View indicator = getChildAt(i);
            if (currentIndex == i) {
                applyBackground(indicator, selectedRes, selectedTint);

                // start() followed at once by end() applies the zero-duration animation's final
                // values right away. No visible transition happens while the count changes.
                fillSelectedAnimator.setTarget(indicator);
                fillSelectedAnimator.start();
                fillSelectedAnimator.end();
            } else {
                applyBackground(indicator, unselectedRes, this.unselectedTint);

                fillUnselectedAnimator.setTarget(indicator);
                fillUnselectedAnimator.start();
                fillUnselectedAnimator.end();
            }
        }

        this.currentIndex = currentIndex;
    }

    /**
     * Missing attributes get sentinel defaults that applyConfig resolves later: -1 for sizes,
     * orientation and gravity, and 0 for the secondary animator. If reading fails, the error is
     * logged and the config is returned holding whatever fields were set before the failure.
     */
    public final CircleIndicator.IndicatorConfig readStyle(Context context, AttributeSet attrs) {
        CircleIndicator.IndicatorConfig config = new CircleIndicator.IndicatorConfig();
        try {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CircleIndicator);
            try {
                config.itemWidth = typedArray.getDimensionPixelSize(R.styleable.CircleIndicator_ci_width, -1);
                config.itemHeight = typedArray.getDimensionPixelSize(R.styleable.CircleIndicator_ci_height, -1);
                config.margin = typedArray.getDimensionPixelSize(R.styleable.CircleIndicator_ci_margin, -1);

                config.primaryAnimRes = typedArray.getResourceId(
                        R.styleable.CircleIndicator_ci_animator,
                        R.animator.indicator_select
                );
                // 0 here makes createDeselectAnimator reverse the primary animator instead of
                // loading a separate one.
                config.secondaryAnimRes = typedArray.getResourceId(
                        R.styleable.CircleIndicator_ci_animator_reverse,
                        0
                );

                config.selectedRes = typedArray.getResourceId(
                        R.styleable.CircleIndicator_ci_drawable,
                        R.drawable.indicator_selected
                );
                // With no unselected drawable given, both states use the selected drawable, so the
                // animators alone tell them apart.
                config.unselectedRes = typedArray.getResourceId(
                        R.styleable.CircleIndicator_ci_drawable_unselected,
                        config.selectedRes
                );

                config.orientation = typedArray.getInt(R.styleable.CircleIndicator_ci_orientation, -1);
                config.gravity = typedArray.getInt(R.styleable.CircleIndicator_ci_gravity, -1);
            } finally {
                // The TypedArray goes back to the system in finally, so it is released even when a
                // read throws.
                typedArray.recycle();
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getLocalizedMessage(), ex);
        }
        return config;
    }

    public final void initFromAttributes(Context context, AttributeSet attrs) {
        applyConfig(readStyle(context, attrs));

        // In the layout editor preview the view shows three indicators with the middle one
        // selected.
        if (isInEditMode()) {
            setCount(3, 1);
        }
    }

    public void applyConfig(CircleIndicator.IndicatorConfig config) {
        // Adding 0.5 before the int cast rounds to the nearest pixel, e.g. 7.6 becomes 8.1 and
        // then 8.
        int defaultIndicatorSize = (int)(getResources()
                .getDimension(R.dimen.indicator_size) + 0.5f);
        itemWidth = config.itemWidth < 0 ? defaultIndicatorSize : config.itemWidth;
        itemHeight = config.itemHeight < 0 ? defaultIndicatorSize : config.itemHeight;
        margin = config.margin < 0 ? defaultIndicatorSize : config.margin;

        // Each of the four animators is loaded separately, so a running select animation and an
        // instant fill never share one Animator object.
        selectAnimator = createSelectAnimator(config);
        fillSelectedAnimator = createSelectAnimator(config);
        fillSelectedAnimator.setDuration(0);
        deselectAnimator = createDeselectAnimator(config);
        fillUnselectedAnimator = createDeselectAnimator(config);
        fillUnselectedAnimator.setDuration(0);

        selectedRes = config.selectedRes == 0 ? R.drawable.indicator_selected : config.selectedRes;
        // A zero unselected resource falls back to config.selectedRes as read from the config, not
        // to the selectedRes resolved on the line above.
        unselectedRes = config.unselectedRes == 0 ? config.selectedRes : config.unselectedRes;

        // Any value other than VERTICAL, including the -1 default, gives a horizontal layout.
        int orientation = config.orientation == LinearLayout.VERTICAL
                ? LinearLayout.VERTICAL
                : LinearLayout.HORIZONTAL;

        setOrientation(orientation);

        // A negative gravity, which is the unset default, gives centred children.
        int gravity = config.gravity < 0
                ? Gravity.CENTER
                : config.gravity;
        setGravity(gravity);
    }

    public void setIndicatorCreatedListener(OnIndicatorCreatedListener listener) {
    }
}
