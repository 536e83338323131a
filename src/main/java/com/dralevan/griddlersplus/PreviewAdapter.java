/*
 * Backs a RecyclerView of puzzles with an ordered list of puzzle ids and a concurrent map from id
 * to the row that PuzzleDatabase loads lazily with the LIST_DATA columns. Binding gets the row
 * through getItem and fills the PuzzleViewHolder widgets. When stats are shown, it also attaches a
 * Firestore snapshot listener, and the holder keeps that registration until recycling clears it or
 * a later bind replaces it. Sorting, insertion, update and removal change the id list and then
 * notify the matching positions, while removeItem and clearItems leave cached rows in place.
 * Gallery previews are decoded from an image file on disk, and missing ones are pushed to the
 * front of the PreviewSaveTask queue. A tap on the preview button hands the row to a PreviewLoader
 * thread.
 */
package com.dralevan.griddlersplus;

import androidx.core.content.res.ResourcesCompat;
import static com.dralevan.griddlersplus.Enums.SourceEnum.APPLICATION;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dralevan.griddlersplus.db.GrGriddlersTableData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.PuzzleDatabase;
import unnamed.AdController;
import unnamed.QueryFormats;
import unnamed.SavedFilter;
import unnamed.SortColumn;

public class PreviewAdapter extends RecyclerView.Adapter {

    public static final String LOG_TAG = "w";

    public final LayoutInflater inflater;
    public final Context context;
    public final PuzzleDatabase repository;
    /**
     * Keyed by Long puzzle id. computeIfAbsent stores nothing when loadPuzzle returns null, so a
     * puzzle with no row is looked up again on every access.
     */
    public final Map dataCache = new ConcurrentHashMap<>();

    /**
     * Set by the long-click listener to the holder's position at the moment of the click, not at
     * bind time.
     */
    public int longPressPosition;
    public final SavedFilter filter;
    public boolean showStats;
    /**
     * Shared by all rows: a tap on any stats layout flips it, and it chooses between raw numbers
     * and formatFileSize output for every row's stats.
     */
    public boolean statsVisible;
    public final PreviewSaveTask thumbLoader;
    public final Drawable finishedIcon;
    public final Language nameLanguage;
    public final Drawable placeholder;
    public Enums.ViewMode viewMode;
    /**
     * Display order of puzzle ids, held as Long. The index in this list is the adapter position,
     * and getItemId returns the id itself.
     */
    public final ArrayList ids = new ArrayList<>();

    public PreviewAdapter(
            Context context, PuzzleDatabase repository, SavedFilter filter,
            Language language, Enums.ViewMode viewMode, boolean statsMode, PreviewSaveTask thumbLoader)
    {
        this.context = context;
        this.repository = repository;
        this.filter = filter;
        this.showStats = statsMode;
        this.thumbLoader = thumbLoader;
        finishedIcon = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_finished, context.getTheme());
        inflater = LayoutInflater.from(context);
        nameLanguage = language;
        this.viewMode = viewMode;
        // One Drawable instance shared by every row that falls back to it, so the tint set in
        // bindItem applies to all of them at once.
        placeholder = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_question_mark, context.getTheme());
    }

    public PuzzleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PuzzleViewHolder(inflater.inflate(R.layout.item_puzzle, parent, false));
    }

    public void setShowStats(boolean showStats) {
        this.showStats = showStats;
        // A full refresh, because showStats decides for every row whether the stats layout and its
        // listener exist.
        notifyDataSetChanged();
    }

    public void setViewMode(Enums.ViewMode viewMode) {
        this.viewMode = viewMode;
        notifyDataSetChanged();
    }

    public void sortItems(SortColumn column) {
        // The comparator loads any uncached row on demand, so sorting can query the database many
        // times on the calling thread. A pair with a missing row compares as equal.
        ids.sort((Comparator<Long>) (id1, id2) -> {
            // Descending order: compare the ids the other way round
            if (!column.isAscending()) {
                Long swap = id1;
                id1 = id2;
                id2 = swap;
            }
            // Both rows go through the cache, so loadPuzzle runs only for ids that are not yet
            // cached.
            dataCache.computeIfAbsent(id1, key -> repository.loadPuzzle((Long) key, Enums.ColumnSet.LIST_DATA));
            dataCache.computeIfAbsent(id2, key -> repository.loadPuzzle((Long) key, Enums.ColumnSet.LIST_DATA));
            var first = (GrGriddlersTableData) dataCache.get(id1);
            var second = (GrGriddlersTableData) dataCache.get(id2);
            if (first == null || second == null) {
                return 0;
            } else {
                return switch (column) {
                    case PROGRESS -> Integer.compare(first.getProgress(), second.getProgress());
                    // Size is the cell count. In ascending order a 15x13 grid (195) sorts before a
                    // 10x20 grid (200).
                    case SIZE -> Integer.compare(first.getWidth() * first.getHeight(), second.getWidth() * second.getHeight());
                    case COLOR_COUNT -> Integer.compare(first.getColorCount(), second.getColorCount());
                    // DATE_ADDED compares puzzle ids, not a stored date.
                    case DATE_ADDED -> Long.compare(first.getId(), second.getId());
                    // String.compareTo is case-sensitive and compares UTF-16 code units.
                    case NAME -> first.getDefaultName(nameLanguage.getLanguageCode()).compareTo(second.getDefaultName(nameLanguage.getLanguageCode()));
                    // ArrayList.sort is stable, so any other column keeps the current order.
                    default -> 0;
                };
            }
        });
        notifyDataSetChanged();
    }

    public void bindItem(PuzzleViewHolder holder, int position) {
        GrGriddlersTableData data = getItem(position);
        Drawable preview;

        // Happens for an out-of-range position or a puzzle with no row, and leaves whatever the
        // reused holder showed before.
        if (data == null) {
            return;
        }

        // Only non-premium users get ad slots. removeAllViews first clears an ad left over from
        // the position this reused view showed before.
        if (!getGrApplication().getBilling().isPremiumActive()) {
            holder.iconContainer.removeAllViews();
            if (!filter.isSecondaryFilter()) {
                // An ad slot every 30 items, starting at position 10
                int startIndex = position - 10;
                if (startIndex % 30 == 0) {
                    // Positions 10, 40 and 70 give startIndex 0, 30 and 60, and ad indexes 0, 1
                    // and 2. Positions below 10 give a negative remainder, so no ad appears there.
                    getGrApplication().getAdController().populateNativeAdView(holder.iconContainer,
                            viewMode == Enums.ViewMode.LIST ? AdController.LayoutType.LIST : AdController.LayoutType.GALLERY, startIndex/30);
                }
            }
        }

        // Returning false leaves the long click unconsumed, so other long-click handling still
        // runs.
        holder.itemView.setOnLongClickListener(view -> {
            longPressPosition = holder.getBindingAdapterPosition();
            return false;
        });

        // Flips between 0 and 1 on the cached row object, so later binds see the change. The cloud
        // counter moves by +1 or -1 to match.
        holder.favouriteButton.setOnClickListener(view -> {
            data.setFavourite(data.getFavourite() == 1 ? 0 : 1);
            repository.setFavourite(data.getId(), data.getFavourite());
            getGrApplication().updateCloudCounter(data.getId(), "favourite_count", data.getFavourite() == 0 ? -1 : 1);
            // Uses the holder's current position, since the item may have moved after binding.
            notifyItemChanged(holder.getBindingAdapterPosition());
        });
        holder.sourceIcon.setVisibility(data.getSource() == APPLICATION ? View.VISIBLE : View.INVISIBLE);
        // With Language.HIDE, an unfinished puzzle from APPLICATION shows "***** (42)" for id 42
        // instead of its name.
        if (nameLanguage == Language.HIDE && !data.isFinished() && data.getSource() == APPLICATION) {
            holder.titleView.setText(String.format(Locale.getDefault(), "%s (%d)", "*****", data.getId()));
        } else {
            // With the Z3 setting on, " (42)" is appended to the name for id 42. Otherwise nothing
            // is appended.
            holder.titleView.setText(String.format("%s%s",
                    data.getDefaultName(nameLanguage.getLanguageCode()),
                    repository.getBoolean(R.string.Z3)
                            ? String.format(Locale.getDefault(), " (%d)", data.getId()) : ""));
        }
        // Red marks rows whose isTrnsComplete is false. The null branch clears any red left on a
        // reused holder.
        if (repository.getBoolean(R.string.Z3) && filter.isSecondaryFilter()) {
            if (data.isTrnsComplete()) {
                holder.titleView.setBackground(null);
            } else {
                holder.titleView.setBackgroundColor(Color.RED);
            }
        }
        holder.favouriteButton.setBackgroundResource(data.getFavourite() == 1 ? R.drawable.bg_favourite : R.drawable.bg_not_favourite);
        holder.progressBar.setProgress(data.getProgress());

        if (showStats) {
            String key;
            List<String> fields = new ArrayList<>();
            // The row's own stats map, which lives on the cached row so values survive rebinding.
            // The snapshot listener writes into it.
            var stats = data.getStats();
            // Clearing this row's stats makes it show "..." until the listener refills it, while
            // statsVisible changes the number format for every row.
            holder.statsLayout.setOnClickListener(v -> {
                statsVisible = !statsVisible;
                stats.clear();
                notifyDataSetChanged();
            });
            holder.statsLayout.setVisibility(View.VISIBLE);

            // Each child's tag names both the Firestore field and its icon resource, "ic_" plus
            // the tag. The tags collected here are the only fields the listener reads.
            for (int i = 0; i < holder.statsLayout.getChildCount(); i++) {
                TextView editText = (TextView)holder.statsLayout.getChildAt(i);
                editText.setText("...");
                key = editText.getTag().toString();
                fields.add(key);
                Drawable icon = ResourcesCompat.getDrawable(context.getResources(),
                        GriddlerUtils.getResourceId(
                                context, "ic_" + key, "drawable"), context.getTheme());
                // setCompoundDrawables draws with the bounds already set, so the icon is sized to
                // stat_icon_size first.
                if (icon != null) {
                    int wh = context.getResources().getDimensionPixelSize(R.dimen.stat_icon_size);
                    icon.setBounds(0, 0, wh, wh);
                    editText.setCompoundDrawables(null, null, icon, null);
                }
            }

            // Until the first snapshot arrives, every child keeps "...".
            if (!stats.isEmpty()) {
                for (int i = 0; i < holder.statsLayout.getChildCount(); i++) {
                    TextView editText = (TextView)holder.statsLayout.getChildAt(i);
                    key = editText.getTag().toString();
                    String value;
                    if (stats.containsKey(key)) {
                        // The cast to Long matches what the listener stores. With statsVisible
                        // off, the same number goes through formatFileSize.
                        value = statsVisible
                                ? stats.get(key).toString()
                                : GriddlerUtils.formatFileSize((Long)stats.get(key));
                    } else {
                        // Fields the document never supplied show as "0".
                        value = "0";
                    }
                    editText.setText(value);
                }
            }

            try {
                // setCurrentRequest removes the previous registration, so a reused holder stops
                // listening to the puzzle it showed before.
                holder.setCurrentRequest(
                        getGrApplication().getFirestore().collection("puzzles")
                                .document(String.valueOf(data.getId()))
                                .addSnapshotListener((snapshot, error) -> {
                                    if (error != null) {
                                        Log.e(LOG_TAG, error.getLocalizedMessage(), error);
                                    } else if (snapshot != null && snapshot.exists()) {
                                        // Read before any update. The first fill of an empty map
                                        // refreshes the row without the highlight, and only later
                                        // changes flash.
                                        boolean hasStats = !stats.isEmpty();
                                        boolean hasChanges = false;
                                        for (String field : fields) {
                                            // Fields that are missing or null in the document
                                            // leave the stored value unchanged.
                                            if (snapshot.getLong(field) != null
                                                    && !snapshot.getLong(field).equals(stats.get(field))) {
                                                stats.put(field, snapshot.getLong(field));
                                                hasChanges = true;
                                            }
                                        }
                                        if (hasChanges) {
                                            notifyItemChanged(holder.getBindingAdapterPosition());
                                            if (hasStats) {
                                                // Fades a highlight over 500 ms. The alpha drops
                                                // from 255 to 0 as the animated value rises.
                                                var animator = ValueAnimator.ofInt(0, 255).setDuration(500);
                                                animator.addUpdateListener(animation -> {
                                                    int value = (int)animation.getAnimatedValue();
                                                    // At the final value, or once recycling has cleared
                                                    // the holder's registration, the animation stops and
                                                    // the theme's selectable background is restored.
                                                    if (value == 255 || holder.getCurrentRequest() == null) {
                                                        if (value < 255) {
                                                            animator.cancel();
                                                        }
                                                        TypedValue typedValue = new TypedValue();
                                                        context.getTheme().resolveAttribute(
                                                                android.R.attr.selectableItemBackground, typedValue, true);
                                                        holder.itemView.setBackgroundResource(typedValue.resourceId);
                                                    } else {
                                                        // Keeps the RGB of BAR_AREA and puts 255 minus the
                                                        // value into the alpha byte. A value of 55 gives
                                                        // alpha 200 (0xC8).
                                                        holder.itemView.setBackgroundColor(0xFFFFFF & ColorRole.BAR_AREA.color | ((255- value) << 24));
                                                    }
                                                    holder.itemView.invalidate();
                                                });
                                                animator.start();
                                            }
                                        }
                                    }
                                }));
            } catch (Exception e) {
                // A failure to attach the listener is only logged. The row keeps "..." or its
                // cached values.
                Log.e(LOG_TAG, e.getMessage(), e);
            }
        } else {
            holder.statsLayout.setVisibility(View.GONE);
        }
        // Hidden first, so each branch below decides again on a reused holder.
        holder.previewButton.setVisibility(View.GONE);
        if (viewMode == Enums.ViewMode.LIST) {
            holder.previewImage.setVisibility(View.GONE);
            // In list mode the button appears only for an unstarted puzzle (progress 0) with the
            // N4 setting on, outside stats mode and secondary filters.
            holder.previewButton.setVisibility(data.getProgress() == 0 && repository.getBoolean(R.string.N4)
                    && !showStats && !filter.isSecondaryFilter() ? View.VISIBLE : View.GONE);
        } else {
            holder.previewImage.setVisibility(View.VISIBLE);
            preview = null;
            // Decoded synchronously on each bind. A missing or unreadable file gives a null
            // bitmap, and the row falls back to the placeholder.
            String path = GriddlerUtils.getImageFile(data.getId(), 0).getAbsolutePath();
            Bitmap previewBitmap = BitmapFactory.decodeFile(path);
            // The saved image is shown only when the puzzle has progress or the P3 setting is on.
            if ((data.getProgress() != 0 || repository.getBoolean(R.string.P3)) && previewBitmap != null) {
                preview = new BitmapDrawable(context.getResources(),
                        GriddlerUtils.withBackgroundColor(previewBitmap,
                                GriddlerUtils.isDarkMode(context)
                                        ? ColorRole.MAIN_AREA.color : Color.TRANSPARENT));
            }
            if (preview != null) {
                preview.setTintList(null);
            } else {
                // Unlike list mode, this branch offers the button whatever the progress, whenever
                // no image is shown.
                holder.previewButton.setVisibility(repository.getBoolean(R.string.N4)
                        && !showStats && !filter.isSecondaryFilter() ? View.VISIBLE : View.GONE);
                preview = placeholder;
                if (GriddlerUtils.isDarkMode(context)) {
                    preview.setTintList(ColorStateList.valueOf(Color.WHITE));
                } else {
                    preview.setTintList(null);
                }
                // A preview is requested only when it would be shown once saved, under the same
                // progress and P3 condition as above.
                if (data.getProgress() > 0 || repository.getBoolean(R.string.P3)) {
                    thumbLoader.moveToFront(data.getId());
                }
            }
            // Height is the mode's ordinal times a dimension, so reordering Enums.ViewMode constants
            // changes row heights.
            holder.previewImage.getLayoutParams().height = viewMode.ordinal()
                    * context.getResources().getDimensionPixelSize(R.dimen.preview_height_unit);
            holder.previewImage.setImageDrawable(preview);
        }
        // The visibility check means one tap starts one PreviewLoader, because the button hides
        // before the loader starts.
        holder.previewButton.setOnClickListener(view -> {
            if (holder.previewButton.getVisibility() == View.VISIBLE) {
                holder.previewButton.setVisibility(View.GONE);
                new PreviewLoader(this, data, holder).start();
            }
        });
        // Runs after layout, when widths and the image matrix are known. In gallery mode the
        // button sits just left of the drawn image's top edge, clamped at x 0.
        holder.previewButton.post(() -> {
            if (holder.previewImage.getVisibility() == View.VISIBLE) {
                float[] matrix = new float[9];
                holder.previewImage.getImageMatrix().getValues(matrix);
                holder.previewButton.setX(
                        Math.max(0, matrix[Matrix.MTRANS_X] - holder.previewButton.getWidth()));
                holder.previewButton.setY(matrix[Matrix.MTRANS_Y]);
            } else {
                // In list mode the button sits at the row's right edge, inset by the margin plus
                // the spacing, level with the title.
                holder.previewButton.setX(
                        holder.itemView.getWidth() - holder.previewButton.getWidth()
                        - (context.getResources().getDimensionPixelSize(R.dimen.preview_button_margin)
                            + context.getResources().getDimensionPixelSize(R.dimen.preview_button_spacing)));
                holder.previewButton.setY(holder.titleView.getY());
            }
        });
        holder.finishedBadge.setImageDrawable(data.isFinished() ? finishedIcon : null);
        holder.solveTimeView.setText(context.getString(R.string.b6,
                GriddlerUtils.formatDuration(data.getSolveTime())));
        holder.sizeView.setText(context.getString(R.string.O8,
                data.getWidth(), data.getHeight(), data.getColorCount()));
        holder.multiIcon.setVisibility(data.isMulti() ? View.VISIBLE : View.GONE);
        holder.multiSizeView.setVisibility(data.isMulti() ? View.VISIBLE : View.GONE);
        holder.multiSizeView.setText(context.getString(R.string.O7,
                data.getMultiWidth(), data.getMultiHeight()));
        // Index 0 is the name that is shown, and index 1 is an optional second part. An empty name
        // hides both creator views.
        String[] authorData = GriddlerUtils.parseAuthor(data.getCreator(), filter.isSecondaryFilter());
        holder.creatorLabel.setVisibility(authorData[0].isEmpty() ? View.GONE : View.VISIBLE);
        holder.creatorView.setVisibility(!authorData[0].isEmpty() ? View.VISIBLE : View.GONE);
        holder.creatorView.setText(Html.fromHtml(context.getString(R.string.z5, authorData[0])));
        // A name A with second part B displays as "A (B)".
        String authorName = authorData[1] == null ? authorData[0]
                : String.format("%s (%s)", authorData[0], authorData[1]);
        // Quotes are doubled so the author text stays inside the SQL string literal
        String filterString = authorData[1] == null
                ? "'" + authorData[0].replace("'", "''") + "'"
                : "'%" + authorData[1].replace("'", "''") + "%'";
        // Both placeholders of AUTHOR_FILTER get the same quoted text, except for one fixed author
        // string, which gets NULL and an empty literal instead.
        filterString = String.format(QueryFormats.AUTHOR_FILTER,
                authorName.equals("ABC (contact@publisher.example)") ? "NULL" : filterString,
                authorName.equals("ABC (contact@publisher.example)") ? "''" : filterString);
        final String finalAuthorName = authorName;
        final String finalFilterString = filterString;
        // The link handler is set only while the creator is visible. A tap opens GrListActivity
        // with a new APPLICATION list filter built from the author query and described by the
        // author name.
        holder.creatorView.setMovementMethod(holder.creatorView.getVisibility() != View.VISIBLE ? null : new GrHelpView.LinkTouchHandler(link -> {
            SavedFilter authorFilter = new SavedFilter(
                    context.getString(R.string.P0),
                    finalFilterString,
                    APPLICATION,
                    Enums.ViewMode.LIST);
            authorFilter.setDescription(finalAuthorName);
            context.startActivity(new Intent(
                    context, GrListActivity.class).putExtra("filter", authorFilter));
            // Returning true consumes the link tap.
            return true;
        }));
    }

    public void unbindViewHolder(PuzzleViewHolder holder) {
        // Clearing the registration stops the snapshot listener, and it also makes any running
        // highlight cancel and restore the background.
        holder.setCurrentRequest(null);
    }

    public void removeItem(int position) {
        // Only the id is removed. Its row stays in dataCache.
        ids.remove(position);
        notifyItemRemoved(position);
    }

    public void insertItem(int position, GrGriddlersTableData data) {
        ids.add(position, data.getId());
        dataCache.put(data.getId(), data);
        notifyItemInserted(position);
    }

    /**
     * An id already listed is only renotified, so the rebind reads the cached row, not the
     * database. A new id is appended and its row is loaded on its first bind.
     */
    public void upsertId(long id) {
        int position = ids.indexOf(id);
        if (position >= 0) {
            ids.set(position, id);
            notifyItemChanged(position);
        } else {
            ids.add(id);
            notifyItemInserted(ids.size() - 1);
        }
    }

    /**
     * Replacing the cached row makes the next bind show the new data. Ids not yet listed are
     * appended at the end.
     */
    public void updateItem(GrGriddlersTableData data) {
        int position = ids.indexOf(data.getId());
        if (position >= 0) {
            ids.set(position, data.getId());
            dataCache.put(data.getId(), data);
            notifyItemChanged(position);
        } else {
            ids.add(data.getId());
            dataCache.put(data.getId(), data);
            notifyItemInserted(ids.size() - 1);
        }
    }

    public void clearItems() {
        ids.clear();
        notifyDataSetChanged();
    }

    private boolean isValidPosition(int position) {
        return position >= 0 && position < ids.size();
    }

    public boolean containsItem(GrGriddlersTableData data) {
        return ids.contains(data.getId());
    }

    /**
     * The cast requires the application object to be a GrApplication and throws ClassCastException
     * otherwise.
     */
    public GrApplication getGrApplication() {
        return (GrApplication)context.getApplicationContext();
    }

    /**
     * Returns null for an out-of-range position or a puzzle with no row, which is not cached.
     * bindItem then leaves the holder unchanged.
     */
    public GrGriddlersTableData getItem(int position) {
        if (isValidPosition(position)) {
            Long id = (Long) ids.get(position);
            dataCache.computeIfAbsent(id, key -> repository.loadPuzzle((Long) key, Enums.ColumnSet.LIST_DATA));
            return (GrGriddlersTableData) dataCache.get(id);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        // The puzzle id doubles as the item id. -1 is returned for positions outside the list.
        return isValidPosition(position) ? (Long) ids.get(position) : -1;
    }

    public int getItemCount() {
        return ids.size();
    }

    public int getLongPressPosition() {
        return longPressPosition;
    }

    public void onPreviewSaved(long id) {
        notifyItemChangedById(id);
    }

    public final void notifyItemChangedById(long id) {
        // The position is looked up at call time, so this still finds the row after sorting or
        // insertions have moved it.
        notifyItemChanged(ids.indexOf(id));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((PuzzleViewHolder) holder, position);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Recycling detaches the stats listener through unbindViewHolder.
        unbindViewHolder((PuzzleViewHolder)holder);
    }
}
