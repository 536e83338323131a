/*
 * Decides what to do from the intent action alone and ignores any extras. Start and download-more
 * enqueue the same download with all three flags false. Any other action, including a null one,
 * does nothing.
 */
package com.dralevan.griddlersplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Takes the action buttons of the download notification: start or continue a download, cancel
 * the running one, or open the settings of the downloads.
 */
public class GrBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.dralevan.griddlersplus.DOWNLOAD_START".equals(action)
                || "com.dralevan.griddlersplus.DOWNLOAD_DOWNLOAD_MORE".equals(action))
            GrDownloadWorker.enqueueDownload(context, false, false, false);
        else if ("com.dralevan.griddlersplus.DOWNLOAD_CANCEL".equals(action))
            GrDownloadWorker.cancelWork(context);
        else if ("com.dralevan.griddlersplus.DOWNLOAD_SETTINGS".equals(action))
            context.startActivity(new Intent(context, GrSettingsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
