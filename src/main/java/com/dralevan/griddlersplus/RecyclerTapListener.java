/*
 * Reports taps and long presses on RecyclerView items to an ItemTouchCallback, passing the item
 * view and its adapter position. Every touch over an item goes through a GestureDetector. Long
 * presses come from the detector's callback, while a completed tap is reported from
 * onInterceptTouchEvent, unless it lands on a visible clickable view inside the item, which keeps
 * the tap for its own handler. The location array, rectangle and child list are scratch state
 * reused on each event.
 */
package com.dralevan.griddlersplus;

import android.content.Context;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class RecyclerTapListener implements RecyclerView.OnItemTouchListener {
    public final ItemTouchCallback listener;
    public final GestureDetector gestureDetector;
    public final int[] location = new int[2];
    public final Rect hitRect = new Rect();
    public final List<View> clickableChildren = new ArrayList<>();

    public interface ItemTouchCallback {
        void onItemClick(View view, int position);

        void onItemLongPress(View view, int position);
    }

    public RecyclerTapListener(Context context, final RecyclerView recyclerView, ItemTouchCallback clickListener) {
        this.listener = clickListener;
        this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true makes gestureDetector.onTouchEvent return true on the up event of
                // a single tap, which is the signal onInterceptTouchEvent waits for.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null && listener != null) {
                    // The position can be RecyclerView.NO_POSITION when the view is no longer
                    // bound to adapter data.
                    listener.onItemLongPress(child, recyclerView.getChildAdapterPosition(child));
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        View child = rv.findChildViewUnder(e.getX(), e.getY());

        // Because of &&, the detector only receives events over an item, so a gesture that starts
        // between items is never fed to it.
        if (child != null && gestureDetector.onTouchEvent(e)) {
            boolean clickedChild = false;
            clickableChildren.clear();
            // Item views must be ViewGroups, or this cast throws.
            collectClickableChildren((ViewGroup) child, clickableChildren);
            // Taps on clickable children are left to the children themselves
            for(View clickableChild: clickableChildren)
            {
                // Both these bounds and getRawX/getRawY are screen coordinates, so they compare
                // directly.
                clickableChild.getLocationOnScreen(location);
                hitRect.set(location[0], location[1],
                            location[0] + clickableChild.getWidth(), location[1] + clickableChild.getHeight());
                if(hitRect.contains((int) e.getRawX(),(int)  e.getRawY()))
                {
                    clickedChild = true;
                }
            }

            if(!clickedChild && listener != null) {
                listener.onItemClick(child, rv.getChildAdapterPosition(child));
                // Returning true intercepts the gesture; later events then go to the empty
                // onTouchEvent.
                return true;
            }
        }

        return false;
    }

    /**
     * Walks the tree depth-first. It adds each visible clickable view without searching inside it,
     * and skips any view that is not VISIBLE together with its whole subtree.
     */
    public final void collectClickableChildren(ViewGroup parent, List<View> list) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child.getVisibility() == View.VISIBLE) {
                if (child.isClickable()) {
                    list.add(child);
                } else if (child instanceof ViewGroup) {
                    collectClickableChildren((ViewGroup) child, list);
                }
            }
        }
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
