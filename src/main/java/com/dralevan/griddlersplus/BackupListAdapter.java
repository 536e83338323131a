/*
 * Shows saved filters from PuzzleDatabase as RecyclerView rows, with each filter's progress looked
 * up by its name. The constructor reads the filter list once, using a condition that excludes the
 * trash source, and reads the progress map once. add, swap and removeAt then edit that list in
 * place and send the matching notify call, so only the affected rows change. A long press stores
 * the row's current position in selectedPosition, where callers can read it.
 */
package com.dralevan.griddlersplus;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Map;

import unnamed.PuzzleDatabase;
import unnamed.SavedFilter;

public class BackupListAdapter extends RecyclerView.Adapter {

    public final Context context;
    public final List items;
    public final LayoutInflater inflater;
    public final Map progressMap;
    /**
     * Defaults to 0 and changes only through setSelectedPosition, which the long-press listener
     * calls.
     */
    public int selectedPosition;

    public BackupListAdapter(Context context, PuzzleDatabase puzzleDatabase) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = puzzleDatabase.listFilters("source <> " + Enums.SourceEnum.TRASH.ordinal());
        this.progressMap = puzzleDatabase.getProgressCache();
    }

    public void add(SavedFilter filter) {
        items.add(filter);
        notifyItemInserted(items.size() - 1);
    }

    /**
     * Ranks are exchanged along with the list slots, so each slot keeps its rank: with rank 5 at 0
     * and rank 7 at 1, after swap(0, 1) slot 0 holds the second filter, now ranked 5. Both
     * positions must be in range.
     */
    public void swap(int firstPosition, int secondPosition) {
        final SavedFilter first = (SavedFilter) items.get(firstPosition);
        final SavedFilter second = (SavedFilter) items.get(secondPosition);
        long temp = first.getRank();
        first.setRank(second.getRank());
        second.setRank(temp);
        items.set(firstPosition, second);
        items.set(secondPosition, first);
        notifyItemMoved(firstPosition, secondPosition);
    }

    /**
     * Returns null instead of throwing for an out-of-range position.
     */
    public SavedFilter getItem(int position) {
        SavedFilter item = null;
        if (isValidPosition(position)) {
            item = (SavedFilter) items.get(position);
        }
        return item;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return isValidPosition(position) ? getItem(position).getId() : RecyclerView.NO_ID;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public final boolean isValidPosition(int position) {
        return (position >= 0) && (position < items.size());
    }

    public void bindItem(final BackupViewHolder holder, int position) {
        final SavedFilter filter = getItem(position);
        if (filter != null) {
            holder.getTitle().setText(filter.getLocalizedName(context));
            holder.getSubtitle().setText(filter.getLocalizedDescription(context));
            int resourceId = GriddlerUtils.getResourceId(context, filter.getIconName(), "drawable");
            // A zero id means no drawable matched the filter's icon name, so the generic filter
            // icon is used.
            if (resourceId == 0) {
                resourceId = R.drawable.ic_filter;
            }
            holder.getIcon().setImageResource(resourceId);
            holder.bindProgress((Map) progressMap.get(filter.getName()));
            holder.itemView.setOnLongClickListener(v -> {
                // The position is read when the press happens, not captured at bind time, so it
                // stays correct after swap or removeAt. Returning false leaves the long click
                // unconsumed.
                setSelectedPosition(holder.getBindingAdapterPosition());
                return false;
            });
        }
    }

    @Override
    public BackupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new BackupViewHolder(inflater.inflate(R.layout.item_filter, parent, false));
    }

    /**
     * Has no range check; List.remove throws IndexOutOfBoundsException for a bad position.
     */
    public void removeAt(int position) {
        items.remove(position);
        notifyItemRemoved(position);
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((BackupViewHolder) holder, position);
    }
}
