package com.dralevan.griddlersplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Takes the action buttons of the download notification: start or continue a download, or
 * cancel the running one.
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
    }
}
