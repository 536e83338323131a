package com.dralevan.griddlersplus;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import unnamed.ActionEvent;
import unnamed.DataListener;

/**
 * Base class for bar layouts bound to the grid state.
 * 
 */
public abstract class ColorPickerBase extends LinearLayout implements DataListener, ViewTreeObserver.OnGlobalLayoutListener {
	public final GridState dataModel;

	public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	{
		setFocusable(true);
		setHorizontalScrollBarEnabled(true);
		setVerticalScrollBarEnabled(true);
		setHorizontalFadingEdgeEnabled(true);
		setVerticalFadingEdgeEnabled(true);
	}

	public ColorPickerBase(Context context, AttributeSet attrs, int defStyleAttr, GridState dataModel) {
		super(context, attrs, defStyleAttr);
		this.dataModel = dataModel;
		// A null model is accepted; no listener is registered for it.
		if (dataModel != null)
			dataModel.addListener(this);
	}

	/** @return The application instance. */
	public GrApplication getGrApplication() {
		return (GrApplication) getContext().getApplicationContext();
	}

	@Override
	public void onGlobalLayout() {
		// The listener is removed first, so this runs once per registration.
		getViewTreeObserver().removeOnGlobalLayoutListener(this);
		scrollTo(0, 0);
		// In landscape the bar stacks its children vertically; otherwise it lays them out
		// horizontally.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			setOrientation(VERTICAL);
		else
			setOrientation(HORIZONTAL);
	}

	@Override
	public boolean performHapticFeedback(final int feedbackType, final int flags) {
		// Haptics play only when this setting is on, and then the system-wide setting is ignored.
		// Otherwise, or without a model, nothing plays and false is returned.
		if (dataModel != null && dataModel.getSetting(R.string.t4))
			return super.performHapticFeedback(feedbackType, flags | HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
		return false;
	}

	@Override
	public void onDataChanged(final ActionEvent e) {
		// Posting defers the redraw to the view's UI thread, whichever thread sent the event.
		if (e == ActionEvent.BAR_DATA)
			post(this::invalidate);
	}
}
