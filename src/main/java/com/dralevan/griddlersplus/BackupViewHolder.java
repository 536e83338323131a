/*
 * Holds the views of one filter row and fills its progress area from a map of Integer values under
 * the keys max and progress, which BackupListAdapter passes in for each filter.
 */
package com.dralevan.griddlersplus;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Map;

public class BackupViewHolder extends RecyclerView.ViewHolder {

    public final ImageView iconView;
    public final ProgressBar progressBar;
    public final TextView progressText;
    public final ViewGroup progressContainer;
    public final TextView subtitleView;

    public final TextView titleView;

    public final TextView maxText;

    public BackupViewHolder(View view) {
        super(view);
        this.iconView = view.findViewById(R.id.P0);
        this.titleView = view.findViewById(R.id.D3);
        this.subtitleView = view.findViewById(R.id.C3);
        this.progressBar = view.findViewById(R.id.o2);
        this.progressText = view.findViewById(R.id.V3);
        this.maxText = view.findViewById(R.id.G3);
        this.progressContainer = view.findViewById(R.id.q1);
    }

    public ImageView getIcon() {
        return iconView;
    }

    public TextView getSubtitle() {
        return subtitleView;
    }

    public TextView getTitle() {
        return titleView;
    }

    /**
     * Every view is reset before the new values are applied, so a recycled row never shows the
     * previous filter's figures. The values must be Integer or the casts throw.
     */
    public void bindProgress(Map progressMap) {
        if (progressMap == null || progressMap.isEmpty()) {
            // INVISIBLE keeps the container's space in the layout, unlike GONE.
            progressContainer.setVisibility(View.INVISIBLE);
            return;
        }

        Integer max = (Integer) progressMap.get("max");
        Integer progress = (Integer) progressMap.get("progress");

        progressContainer.setVisibility(View.VISIBLE);
        maxText.setText("0");
        progressText.setText("0");
        progressBar.setProgress(0);

        progressBar.setMax(max != null ? max : 0);
        maxText.setVisibility(max != null ? View.VISIBLE : View.GONE);
        progressText.setVisibility(progress != null ? View.VISIBLE : View.GONE);
        // The bar appears only when both values exist; with only max of 20, the max text reads 20
        // while the progress text and the bar are gone.
        progressBar.setVisibility((progress != null && max != null) ? View.VISIBLE : View.GONE);

        progressText.setText(progress != null ? progress.toString() : "");
        progressBar.setProgress(progress != null ? progress : 0);
        maxText.setText(max != null ? max.toString() : "");
    }
}
