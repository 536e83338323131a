/*
 * Queues a backup of a single item to the cloud when a row's backup control is tapped. The click
 * opens a confirmation sheet. Its confirm button hands the clicked item to GrBackupRestoreWorker,
 * enqueues a WorkManager request tagged with storage type and operation, and attaches the
 * adapter's observer to that request.
 */
package com.dralevan.griddlersplus;

import android.view.View;

import com.dralevan.griddlersplus.BackupRestoreSheet.BackupAdapter;
import com.dralevan.griddlersplus.BackupRestoreSheet.BackupItem;
import com.dralevan.griddlersplus.BackupRestoreSheet.BackupOperation;

import java.util.Collections;


import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

public class BackupClickListener implements View.OnClickListener {
    public final BackupAdapter adapter;


    public BackupClickListener(BackupAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        new BottomSheetBuilder(adapter.context)
                .setTitle(R.string.k5)
                .addButton(R.string.x)
                .addButton(R.string.u, v1 -> {
                    // The item goes through a static setter, not the input Data, so it must be set
                    // before the request is enqueued. The clicked view's tag must hold a
                    // BackupItem, or the cast throws.
                    GrBackupRestoreWorker.setBackupItems(Collections.singletonList((BackupItem) v.getTag()));
                    OneTimeWorkRequest.Builder request = new OneTimeWorkRequest.Builder(GrBackupRestoreWorker.class);
                    Data.Builder builder = new Data.Builder().putBoolean("overwrite_conflicts", true)
                            .putInt("type", Enums.StorageType.CLOUD.ordinal())
                            .putInt("operation", BackupOperation.BACKUP.ordinal());
                    OneTimeWorkRequest workRequest = request.setInputData(builder.build())
                            .addTag(Enums.StorageType.CLOUD.name()).addTag(BackupOperation.BACKUP.name()).build();

                    // REPLACE under a fixed unique name means a second single-item cloud backup
                    // cancels and replaces one that is still queued or running.
                    WorkManager.getInstance(adapter.context)
                            .enqueueUniqueWork("single_" + GriddlerUtils.buildEnumKey(Enums.StorageType.CLOUD, BackupOperation.BACKUP),
                                    ExistingWorkPolicy.REPLACE, workRequest);
                    // observeForever is not tied to a lifecycle, so the observer gets WorkInfo
                    // changes until it is removed.
                    WorkManager.getInstance(adapter.context).getWorkInfoByIdLiveData(workRequest.getId())
                            .observeForever(adapter.getOwner());
                })
                .show();
    }
}
