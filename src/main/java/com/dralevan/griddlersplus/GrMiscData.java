/*
 * Keeps a board's undo history as a list plus a position. Undo and redo only move the position,
 * and addHistoryEntry cuts off the undone tail before it appends. The checkpoint is a saved
 * position in that same history, which isAtCheckpoint, isOverridingCheckpoint and
 * isInsideCheckpoint compare against the current one. The tip and checkpoint counters are plain
 * tallies kept beside the history, and clone gives a copy with its own history list.
 */
package com.dralevan.griddlersplus;

import java.io.Serializable;
import java.util.ArrayList;

import unnamed.TintPalette;

/**
 * What a board keeps besides its cells: the undo history, the tips bought and used for it, and
 * its checkpoint. The history position counts the entries that are applied; undo steps back over
 * them and redo forward again.
 */
public class GrMiscData implements Serializable, Cloneable {
    /**
     * An explicit serialVersionUID keeps stored boards readable as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    private ArrayList<GrHistoryEntry> history = new ArrayList<>();
    /**
     * The number of applied entries, which always runs from 0 to history.size().
     */
    private int position;
    private int maxTipCount, usedTipCount;
    private int remainingCheckpointCount;
    private boolean checkpointEnabled;
    private int checkpointPosition;

    /** A new change drops the entries that were undone. */
    public void addHistoryEntry(int x, int y, TintPalette oldShapeAndColors, TintPalette newShapeAndColors) {
        // For example, with 5 entries and position 3 after two undos, the last two entries are
        // removed and the new one is appended. Size and position then both become 4.
        while (history.size() > position)
            history.remove(history.size() - 1);
        history.add(new GrHistoryEntry(x, y, oldShapeAndColors, newShapeAndColors));
        position++;
    }

    public boolean isUndoPossible() {
        return position > 0;
    }

    public boolean isRedoPossible() {
        return position < history.size();
    }

    public void undo() {
        if (isUndoPossible())
            position--;
    }

    public void redo() {
        if (isRedoPossible())
            position++;
    }

    /** The entry that undo has just stepped over, or that redo applies next. */
    public GrHistoryEntry getCurrentHistoryEntry() {
        // After an undo this is the entry just reverted, and before a redo it is the entry about
        // to be reapplied. It is null when nothing can be redone.
        return position < history.size() ? history.get(position) : null;
    }

    public int getHistoryLength() {
        return history.size();
    }

    /** Forgets the history and the checkpoint; tips and checkpoints bought stay. */
    public void clear() {
        history.clear();
        position = 0;
        disableCheckpoint();
    }

    public int getMaxTipCount() {
        return maxTipCount;
    }

    public void incrMaxTipCount(int count) {
        maxTipCount += count;
    }

    public int getRemainingTipCount() {
        return maxTipCount - usedTipCount;
    }

    public void incrUsedTipCount() {
        usedTipCount++;
    }

    public int getRemainingCheckpointCount() {
        return remainingCheckpointCount;
    }

    public void incrRemainingCheckpointCount(int count) {
        remainingCheckpointCount += count;
    }

    public void decrRemainingCheckpointCount() {
        remainingCheckpointCount--;
    }

    public void enableCheckpoint() {
        checkpointEnabled = true;
        // The checkpoint remembers the current history position.
        checkpointPosition = position;
    }

    public void disableCheckpoint() {
        checkpointEnabled = false;
        checkpointPosition = 0;
    }

    public boolean isCheckpointEnabled() {
        return checkpointEnabled;
    }

    public boolean isAtCheckpoint() {
        return checkpointEnabled && position == checkpointPosition;
    }

    /** Undo has gone back past the checkpoint, so a new change would rewrite what it holds. */
    public boolean isOverridingCheckpoint() {
        return checkpointEnabled && position < checkpointPosition;
    }

    /** Whether the cell was changed since the checkpoint was set. */
    public boolean isInsideCheckpoint(int x, int y) {
        // Scans the entries from the checkpoint up to the current position, so checkpoint 2 and
        // position 5 check entries 2, 3 and 4. When undo has gone back past the checkpoint, the
        // range is empty and the answer is false.
        for (int i = checkpointPosition; i < position; i++)
            if (history.get(i).getXCoord() == x && history.get(i).getYCoord() == y)
                return true;
        return false;
    }

    @Override
    @SuppressWarnings("unchecked")
    public GrMiscData clone() throws CloneNotSupportedException {
        GrMiscData copy = (GrMiscData) super.clone();
        // ArrayList.clone copies the list but not the entries. The copy can therefore grow or trim
        // its history without touching this one, while both share the entry objects.
        copy.history = (ArrayList<GrHistoryEntry>) history.clone();
        return copy;
    }
}
