/*
 * A list view that, when constructed, loads one backup color per status from its style attributes
 * into the shared BackupPalette status entries, and coordinates touch handling with its parent. It
 * takes every touch event from its child rows. On its own touches, when isAtEdge reports it is
 * scrolled away from the top, it asks its parent not to intercept the rest of the gesture.
 */
package com.dralevan.griddlersplus;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;

public class GrBackupRestoreListView extends ListView {

	public GrBackupRestoreListView(Context context, AttributeSet attrs) {
		// Uses the theme's list view style as the default style.
		this(context, attrs, android.R.attr.listViewStyle);
	}

	public GrBackupRestoreListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Each status takes the color at a fixed index in GrStyleable.ATTRS, with 0 when the
		// attribute is unset. The entries are enum constants, so every view shares the colors set
		// here.
		TypedArray attributes = getContext().obtainStyledAttributes(attrs, GrStyleable.ATTRS, defStyle, 0);
		BackupPalette.Entries.Status.NONE.setColor(attributes.getColor(5, 0));
		BackupPalette.Entries.Status.BACKED_UP.setColor(attributes.getColor(0, 0));
		BackupPalette.Entries.Status.BACKUP_NEEDED.setColor(attributes.getColor(1, 0));
		BackupPalette.Entries.Status.RESTORE_NEEDED.setColor(attributes.getColor(6, 0));
		BackupPalette.Entries.Status.COMPLETED.setColor(attributes.getColor(2, 0));
		BackupPalette.Entries.Status.SERIALIZED.setColor(attributes.getColor(7, 0));
		BackupPalette.Entries.Status.ERROR.setColor(attributes.getColor(4, 0));
		BackupPalette.Entries.Status.CONFLICT.setColor(attributes.getColor(3, 0));
		// Recycling hands the TypedArray back for reuse, so it must come after all the reads
		// above.
		attributes.recycle();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning true means child rows never keep a touch, and gestures are handled by this
		// view's onTouchEvent.
		return true;
	}

	/**
	 * With at least one child, the result is the opposite of isAtFirstVisible. For example, first
	 * visible position 0 with the first child's top at 0 gives false, while first visible position
	 * 3 gives true. A null or empty list gives false.
	 */
	public boolean isAtEdge(AbsListView listView) {
		boolean isAtFirstVisible = false;
		boolean isExtendedToLastChild = false;
		boolean result = false;
		if (listView != null) {
			if (listView.getChildCount() > 0) {
				isAtFirstVisible = listView.getFirstVisiblePosition() == 0 && listView.getChildAt(0).getTop() == 0;
				if (!isAtFirstVisible && listView.getLastVisiblePosition() == listView.getChildCount()) {
					isExtendedToLastChild = true;
				}
				if (!isAtFirstVisible || isExtendedToLastChild) {
					result = true;
				} else {
					result = false;
				}
			} else {
				result = false;
			}
		} else {
			result = false;
		}
		return result;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (isAtEdge(this)) {
			// Keeps the parent from taking over this gesture while the list is scrolled down, so
			// the list keeps scrolling.
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		return super.onTouchEvent(e);
	}
}
