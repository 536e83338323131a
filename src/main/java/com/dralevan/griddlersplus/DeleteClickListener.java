/*
 * Asks for confirmation in a bottom sheet and, on the second button, queues a one-time
 * GrBackupRestoreWorker job with the CLOUD storage type and the DELETE operation for the clicked
 * backup item, reporting its state to the adapter's observer.
 */
package com.dralevan.griddlersplus;

import androidx.work.WorkManager;
import androidx.work.OneTimeWorkRequest;
import androidx.work.ExistingWorkPolicy;
import android.view.View;

import androidx.work.Data;

import java.util.Collections;


public class DeleteClickListener implements View.OnClickListener {

    private final BackupRestoreSheet.BackupAdapter adapter;

    public DeleteClickListener(BackupRestoreSheet.BackupAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View view) {
        new BottomSheetBuilder(adapter.context)
                .setTitle(R.string.k5)
                .addButton(R.string.x)
                .addButton(R.string.E,
                        confirm -> {
                            // The clicked view's tag must be a BackupItem; it reaches the worker
                            // through this static setter, since the input Data below carries only
                            // the storage type and operation ordinals.
                            GrBackupRestoreWorker.setBackupItems(Collections.singletonList((BackupRestoreSheet.BackupItem) view.getTag()));
                            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(GrBackupRestoreWorker.class).setInputData(new Data.Builder()
                                            .putInt("type", Enums.StorageType.CLOUD.ordinal())
                                            .putInt("operation", BackupRestoreSheet.BackupOperation.DELETE.ordinal())
                                            .build())
                                    .addTag(Enums.StorageType.CLOUD.name())
                                    .addTag(BackupRestoreSheet.BackupOperation.DELETE.name())
                                    .build();
                            // The unique name is fixed for each type and operation, and REPLACE
                            // swaps any still-pending work under that name for this request.
                            WorkManager.getInstance(adapter.context)
                                    .enqueueUniqueWork("single_" + GriddlerUtils.buildEnumKey(Enums.StorageType.CLOUD, BackupRestoreSheet.BackupOperation.DELETE), ExistingWorkPolicy.REPLACE, request);
                            // observeForever must run on the main thread and is tied to no
                            // lifecycle, so the observer stays attached until something removes
                            // it.
                            WorkManager.getInstance(adapter.context)
                                    .getWorkInfoByIdLiveData(request.getId())
                                    .observeForever(adapter.getOwner());
                        }).show();
    }
}
