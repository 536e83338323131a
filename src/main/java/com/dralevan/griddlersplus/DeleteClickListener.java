package com.dralevan.griddlersplus;

import android.view.View;

import androidx.work.Data;

import java.util.Collections;

import unnamed.RepositoryType;
import unnamed.ce1;
import unnamed.lb4;
import unnamed.m47;

/**
 * Asks for confirmation, then enqueues a cloud delete for the backup item held in the clicked
 * view's tag.
 */
public class DeleteClickListener implements View.OnClickListener {

    private final BackupRestoreSheet.BackupAdapter adapter;

    public DeleteClickListener(BackupRestoreSheet.BackupAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View view) {
        new BottomSheetBuilder(adapter.getContext())
                .setTitle(R.l.k5)
                .addButton(R.l.x)
                .addButton(R.l.E,
                        confirm -> {
                            // The tag must hold a BackupItem. The item reaches the worker through
                            // this static setter, not through the Data payload, so it is set
                            // before the request is built.
                            GrBackupRestoreWorker.setBackupItems(Collections.singletonList((BackupRestoreSheet.BackupItem) view.getTag()));
                            lb4 request = new lb4.a(GrBackupRestoreWorker.class).m(new Data.Builder()
                                            .putInt("type", RepositoryType.CLOUD.ordinal())
                                            .putInt("operation", BackupRestoreSheet.BackupOperation.DELETE.ordinal())
                                            .build())
                                    .a(RepositoryType.CLOUD.name())
                                    .a(BackupRestoreSheet.BackupOperation.DELETE.name())
                                    .b();
                            // The unique name depends only on the cloud/delete pair, so every
                            // delete from this listener is enqueued under the same name with the
                            // REPLACE policy.
                            m47.i(adapter.getContext())
                                    .g("single_" + GriddlerUtils.buildPairKey(RepositoryType.CLOUD, BackupRestoreSheet.BackupOperation.DELETE), ce1.REPLACE, request);
                            // Observes the request by id, tied to the adapter owner's lifecycle.
                            m47.i(adapter.getContext())
                                    .k(request.a())
                                    .j(adapter.getOwner());
                        }).show2();
    }
}
