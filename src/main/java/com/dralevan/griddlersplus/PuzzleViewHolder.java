/*
 * Holds the views of one puzzle row, looked up once by id when the holder is created, plus the
 * Firestore listener registration for that row's stats. setCurrentRequest removes any earlier
 * registration before storing the new one, so setting null simply stops the current listener. The
 * adapter reads getCurrentRequest to tell whether the holder is still bound while a highlight
 * animation runs.
 */
package com.dralevan.griddlersplus;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.ListenerRegistration;

public class PuzzleViewHolder extends RecyclerView.ViewHolder {
    public final ImageView favouriteButton;
    public final ImageView finishedBadge;
    public final ImageView previewImage;
    public final ImageView previewButton;
    public final TextView titleView;
    public final TextView solveTimeView;
    public final TextView sizeView;
    public final TextView multiIcon;
    public final TextView multiSizeView;
    public final TextView creatorLabel;
    public final TextView creatorView;
    public final ProgressBar progressBar;
    public final ImageView sourceIcon;
    public final LinearLayout statsLayout;
    public final ViewGroup iconContainer;
    /**
     * Null when no listener is attached. Writing the field directly, instead of calling
     * setCurrentRequest, skips removing the old registration.
     */
    public ListenerRegistration currentRequest;

    public PuzzleViewHolder(View itemView) {
        super(itemView);
        // The casts assume the view types of the item_puzzle layout. An id missing from the layout
        // leaves its field null.
        favouriteButton = (ImageView) itemView.findViewById(R.id.Z0);
        finishedBadge = (ImageView) itemView.findViewById(R.id.c1);
        previewImage = (ImageView) itemView.findViewById(R.id.a1);
        previewButton = (ImageView) itemView.findViewById(R.id.b1);
        titleView = (TextView) itemView.findViewById(R.id.c4);
        solveTimeView = (TextView) itemView.findViewById(R.id.a4);
        sizeView = (TextView) itemView.findViewById(R.id.f4);
        multiIcon = (TextView) itemView.findViewById(R.id.e4);
        multiSizeView = (TextView) itemView.findViewById(R.id.b4);
        creatorLabel = (TextView) itemView.findViewById(R.id.d4);
        creatorView = (TextView) itemView.findViewById(R.id.X3);
        progressBar = (ProgressBar) itemView.findViewById(R.id.p2);
        sourceIcon = (ImageView) itemView.findViewById(R.id.O0);
        statsLayout = (LinearLayout) itemView.findViewById(R.id.o1);
        iconContainer = (ViewGroup) itemView.findViewById(R.id.D0);
    }

    public ListenerRegistration getCurrentRequest() {
        return currentRequest;
    }

    public void setCurrentRequest(ListenerRegistration currentRequest) {
        if (this.currentRequest != null) {
            this.currentRequest.remove();
        }
        this.currentRequest = currentRequest;
    }
}
