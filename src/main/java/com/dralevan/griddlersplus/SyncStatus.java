/*
 * Maps each sync state to a label string resource and a theme color. loadColors must run with the
 * theme's TypedArray before getColor returns anything but 0.
 */
package com.dralevan.griddlersplus;

import android.content.Context;
import android.content.res.TypedArray;

public enum SyncStatus {

    /**
     * NONE has no label resource, so getLabel must not be called on it.
     */
    NONE(-1, R.styleable.ThemeColors_colorSyncNone),
    BACKED_UP(R.string.o5, R.styleable.ThemeColors_colorSyncBackedUp),
    COMPLETED(R.string.J5, R.styleable.ThemeColors_colorSyncCompleted),
    IN_PROGRESS(R.string.E7, R.styleable.ThemeColors_colorSyncInProgress),
    RESTORE_NEEDED(R.string.B8, R.styleable.ThemeColors_colorSyncRestoreNeeded),
    BACKUP_NEEDED(R.string.t5, R.styleable.ThemeColors_colorSyncBackupNeeded),
    CONFLICT(R.string.K5, R.styleable.ThemeColors_colorSyncConflict),
    ERROR(R.string.j6, R.styleable.ThemeColors_colorSyncError);

    public final int labelResId;
    public final int attrResId;
    /**
     * Mutable per constant, shared app-wide, and rewritten by each loadColors call.
     */
    public int color;

    SyncStatus(int labelResId, int attrResId) {
        this.labelResId = labelResId;
        this.attrResId = attrResId;
    }

    public static SyncStatus[] getAll() {
        return new SyncStatus[]{NONE, BACKED_UP, COMPLETED, IN_PROGRESS, RESTORE_NEEDED, BACKUP_NEEDED, CONFLICT, ERROR};
    }

    public static void loadColors(TypedArray attrs) {
        // An attribute missing from attrs sets that status's color to 0.
        for (SyncStatus value : values())
            value.color = attrs.getColor(value.attrResId, 0);
    }

    public int getColor() {
        return color;
    }

    public String getLabel(Context context) {
        return context.getString(labelResId);
    }
}
