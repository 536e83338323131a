/*
 * Renders preview PNG files for puzzle ids on a timer thread. Callers queue ids with moveToFront,
 * and each run() takes the head id, draws that puzzle's preview data into its image file, then
 * notifies the list's PreviewAdapter on the UI thread. The queue is a synchronized list shared
 * between the UI thread and the timer thread, and clear() drops all pending work.
 */
package com.dralevan.griddlersplus;

import android.app.Activity;
import android.util.Log;

import androidx.recyclerview.widget.RecyclerView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimerTask;


public class PreviewSaveTask extends TimerTask {

    public static final String TAG = "z";

    public final Activity activity;
    public final RecyclerView recyclerView;
    public final GrApplication app;
    public final List queue = Collections.synchronizedList(new ArrayList());

    public PreviewSaveTask(GrListActivity activity) {
        this.activity = activity;
        recyclerView = activity.findViewById(R.id.s2);
        app = activity.getApp();
    }

    /**
     * Removing first keeps an id from being queued twice; it is then put at the head so it is
     * rendered next.
     */
    public void moveToFront(long id) {
        queue.remove(id);
        queue.add(0, id);
    }

    public void clear() {
        queue.clear();
    }

    @Override
    public void run() {
        final long id;
        // The check and the read hold the queue's lock, so the UI thread can't empty it between
        // them. The head is only read here and is removed after the write. Ids reordered
        // meanwhile stay queued.
        synchronized (queue) {
            if (queue.isEmpty() || app == null) {
                return;
            }
            id = (long) queue.get(0);
        }
        Log.d(TAG, "Processing: " + id);
        // The third argument is the negation of setting P3.
        try (FileOutputStream fos = new FileOutputStream(GriddlerUtils.getImageFile(id, 0))) {
            GridState.writeTablePng(app.getDatabase(false)
                    .loadPuzzle(id, Enums.ColumnSet.PREVIEW_DATA), fos,
                    !app.getDatabase(false)
                            .getBoolean(R.string.P3));
            if (activity != null) {
                try {
                    activity.runOnUiThread(() -> {
                        try {
                            ((PreviewAdapter) recyclerView
                                    .getAdapter()).onPreviewSaved(id);
                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage(), e);
                        }
                    });
                } catch (Exception ignored) {
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error", e);
        }
        // Removal by value runs even when the write failed, so a failing id does not stay at the
        // head forever. The (Object) cast selects remove(Object) with a boxed Long.
        queue.remove((Object) id);
    }

}
