/*
 * Renders a full preview of one puzzle on a background thread and shows it briefly in its row. run
 * loads the PREVIEW_DATA columns and writes a PNG of the grid into memory. It then posts to the
 * image view's thread to decode, blur and display the image, at gallery height even in list mode.
 * After one second it hides the image, shows the preview button again and asks the adapter to
 * rebind the row by id.
 */
package com.dralevan.griddlersplus;

import androidx.core.math.MathUtils;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;

import com.dralevan.griddlersplus.db.GrGriddlersTableData;

import java.io.ByteArrayOutputStream;


public class PreviewLoader extends Thread {

    private final GrGriddlersTableData data;
    private final PuzzleViewHolder holder;
    private final PreviewAdapter adapter;

    public PreviewLoader(PreviewAdapter adapter, GrGriddlersTableData data, PuzzleViewHolder holder) {
        super();
        this.data = data;
        this.holder = holder;
        this.adapter = adapter;
    }

    @Override
    public void run() {
        var outputStream = new ByteArrayOutputStream();
        // Database read and PNG encoding happen on this thread. Only the view work below is
        // posted.
        GridState.writeTablePng(
                adapter.repository.loadPuzzle(data.getId(), Enums.ColumnSet.PREVIEW_DATA), outputStream, false);
        var imageBytes = outputStream.toByteArray();
        holder.previewImage.post(() -> {
            holder.previewImage.setVisibility(View.VISIBLE);
            // List mode borrows GALLERY's height, because the list layout hides the image.
            holder.previewImage.getLayoutParams().height =
                    (adapter.viewMode == Enums.ViewMode.LIST ? Enums.ViewMode.GALLERY : adapter.viewMode).ordinal()
                            * adapter.context.getResources().getDimensionPixelSize(R.dimen.preview_height_unit);
            holder.previewImage.setImageBitmap(GriddlerUtils.blurBitmap(
                    adapter.context,
                    GriddlerUtils.withBackgroundColor(
                            BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length),
                            GriddlerUtils.isDarkMode(adapter.context)
                                    ? ColorRole.MAIN_AREA.color : Color.TRANSPARENT),
                    20f * MathUtils.clamp(1.0f - (float)(data.getWidth() * data.getHeight()) / (float)adapter.repository.getTotalCellCount(), 0.0f, 1.0f),
                    0.8f));
            // The rebind lets bindItem restore the row's normal image and button state.
            holder.previewImage.postDelayed(() -> {
                holder.previewButton.setVisibility(View.VISIBLE);
                holder.previewImage.setImageDrawable(null);
                adapter.notifyItemChangedById(data.getId());
            },1000);
        });
    }
}
