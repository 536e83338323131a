/*
 * Reports a move's progress on a background thread by publishing, every 500 ms, how many bytes
 * have been read so far as "progressValue".
 */
package com.dralevan.griddlersplus;

import androidx.work.Data;

import unnamed.ProgressInputStream;

public class ProgressUpdater extends Thread {
    private final ProgressInputStream source;
    private final Data.Builder dataBuilder;
    private final GrBackupRestoreWorker worker;

    public ProgressUpdater(GrBackupRestoreWorker worker, Data.Builder dataBuilder, ProgressInputStream source) {
        this.dataBuilder = dataBuilder;
        this.source = source;
        this.worker = worker;
    }

    @Override
    public void run() {
        // The lambda returns false once the worker has stopped, which is its only way to end. It
        // shares performMove's builder, so "progressMax" is sent along each time.
        GriddlerUtils.loopWithDelay(500, () -> {
            worker.setProgressAsync(dataBuilder.putInt("progressValue", (int) source.getBytesRead()).build());
            return !worker.isStopped();
        });
    }
}
