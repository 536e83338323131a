/*
 * Builds one equally weighted button per shape option once the bar is laid out, stacked vertically
 * in landscape and in a row otherwise. A click stores that shape as the model's selected type,
 * broadcasts BAR_DATA and refreshes every button's selected state. Later BAR_DATA events refresh
 * the buttons and repaint the bar.
 */
package com.dralevan.griddlersplus;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;

import unnamed.ActionEvent;

/**
 * A layout that contains a row of shape buttons.
 * 
 */
public class ToolBarLayout extends ColorPickerBase {
	public final ShapeOption[] shapes;

	public ToolBarLayout(final Context context, GridState dataModel, final ShapeOption... shapes) {
		super(context, null, 0, dataModel);
		this.shapes = shapes;
	}

	@Override
	public void onGlobalLayout() {
		super.onGlobalLayout();
		if (shapes == null)
			return;
		// Old buttons are cleared before rebuilding so a repeat layout pass does not duplicate
		// them; with no model the bar stays empty.
		removeAllViews();
		if (dataModel == null)
			return;

		int spacing;
		// Margins are a twentieth of the bar's thickness, at least one pixel: a 100-pixel-tall bar
		// gives 5.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			spacing = Math.max(1, Math.round(getWidth() / 20f));
		else
			spacing = Math.max(1, Math.round(getHeight() / 20f));
		setPadding(0, 0, 0, 0);

		for (ShapeOption nextShape : shapes) {
			CellButton btn = new CellButton(getContext(), nextShape);
			btn.setSelectionStateChecker(shape -> dataModel.getSelectedType() == shape.getShape());
			btn.setOnClickListener(v -> {
				getGrApplication().playSound(R.raw.tool_selected);
				dataModel.setTypeIndex(((CellButton) v).getShape());
				dataModel.notifyListeners(ActionEvent.BAR_DATA);
				for (int ii = 0; ii < getChildCount(); ++ii)
					((CellButton) getChildAt(ii)).updateSelectedState();
			});

			MarginLayoutParams layout;
			// Each button gets zero length along the bar axis and weight 1/n, so four shapes take
			// a quarter each.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				layout = new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f / shapes.length);
			else
				layout = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f / shapes.length);
			layout.setMargins(spacing, spacing, spacing, spacing);
			addView(btn, layout);
		}
	}

	@Override
	public void onDataChanged(final ActionEvent e) {
		if (e == ActionEvent.BAR_DATA) {
			for (int ii = 0; ii < getChildCount(); ++ii) {
				View next = getChildAt(ii);
				// Only CellButton children are refreshed; other children are skipped.
				if (next instanceof CellButton) {
					next.invalidate();
					((CellButton) next).updateSelectedState();
				}
			}
			super.onDataChanged(e);
		}
	}
}
