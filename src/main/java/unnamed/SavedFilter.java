/*
 * Row model for the "filters" table. The no-argument constructor hands the base class the table
 * name and its column definitions; a Cursor constructor reads a row back, and the other
 * constructors copy fields or fill in defaults. buildQuery turns the stored filter text into a
 * query by substituting caller-supplied values and optionally adding a name search. Localized name
 * and description are looked up as Android string resources by name and fall back to the stored
 * text. The is-predicates classify a filter by its name or by its filter text.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;

import com.dralevan.griddlersplus.Enums;
import com.dralevan.griddlersplus.GriddlerUtils;
import com.dralevan.griddlersplus.db.AGrTableData;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;

public class SavedFilter extends AGrTableData
{
    /**
     * Set to -1 by the four-argument constructor; the Cursor constructor reads it from the id
     * column.
     */
    public long id;
    public String name;
    public String description;
    public String filter;
    public Enums.SourceEnum source;
    public long rank;
    public Enums.ViewMode viewType;
    public String icon;
    
    public String getDescription() {
        return this.description;
    }
    
    public String getLocalizedDescription(final Context context) {
        try {
            // Any exception from the resource lookup or from getString, such as a missing
            // resource, makes this return the stored description instead.
            return context.getString(GriddlerUtils.getResourceId(context, "" + this.name, "string"));
        }
        catch (Exception ex) {
            return this.description;
        }
    }
    
    public String getFilter() {
        return this.filter;
    }
    
    /**
     * A null filter or a null map skips substitution entirely; search must be non-null because
     * isEmpty is called on it, and each map value must be non-null for quoteReplacement.
     */
    public String buildQuery(final HashMap<String, String> replacements, String search) {
        String query = this.filter;
        if (query != null && replacements != null) {
            for (final String key : replacements.keySet()) {
                // Quoting makes any $ or backslash in the value literal text when used as a regex
                // replacement.
                final String replacement = Matcher.quoteReplacement(replacements.get(key));
                String[] values;
                if (replacement.startsWith("[") && replacement.endsWith("]")) {
                    values = replacement.split("");
                }
                else {
                    values = new String[] { replacement };
                }
                // Each non-empty value fills the next placeholder; the rest get the first value
                for (final String value : values) {
                    if (!value.isEmpty()) {
                        query = query.replaceFirst("" + key + "", value);
                    }
                }
                query = query.replaceAll("" + key + "", values[0]);
            }
        }
        // Single quotes in the search text are doubled so it stays inside the SQL string literal;
        // for example, O'Brien becomes LIKE '%O''Brien%'.
        if (!search.isEmpty()) {
            search = query + " AND (name LIKE '%" + search.replace("'", "''") + "%')";
        }
        else {
            search = query;
        }
        return search;
    }
    
    public String getIconName() {
        String icon;
        // A null or empty icon falls back to a name-derived icon name; for example, the name small
        // gives ic_filter_small.
        if (this.icon != null && !this.icon.isEmpty()) {
            icon = this.icon;
        }
        else {
            icon = "ic_filter_" + this.name;
        }
        return icon;
    }
    
    public String getLocalizedName(final Context context) {
        try {
            // The resource key is filter_name_ plus the name; on any failure the raw name is
            // returned.
            return context.getString(GriddlerUtils.getResourceId(context, "filter_name_" + this.name, "string"));
        }
        catch (Exception ex) {
            return this.name;
        }
    }
    
    public long getRank() {
        return this.rank;
    }
    
    public long getId() {
        return this.id;
    }
    
    public String getName() {
        return this.name;
    }
    
    public Enums.SourceEnum getSource() {
        return this.source;
    }
    
    public Enums.ViewMode getViewType() {
        return this.viewType;
    }
    
    public boolean isBuiltInApplication() {
        // True only for filters with source APPLICATION whose name is one of six fixed names.
        return this.source == Enums.SourceEnum.APPLICATION && this.name != null && (this.name.equals("small") || this.name.equals("medium") || this.name.equals("large") || this.name.equals("colored") || this.name.equals("advanced") || this.name.equals("triangle"));
    }
    
    public boolean isComplete() {
        return this.name != null && this.name.equals("complete");
    }
    
    public boolean isIncomplete() {
        return this.name != null && this.name.equals("incomplete");
    }
    
    public boolean isStatusFilter() {
        // Matches the two names tested by isComplete and isIncomplete, and also myfavourites.
        return this.name != null && (this.name.equals("complete") || this.name.equals("incomplete") || this.name.equals("myfavourites"));
    }
    
    public boolean isSecondaryFilter() {
        // An exact string comparison against the shared constant, not a pattern match.
        return this.filter != null && this.filter.equals(FilterConstants.SECONDARY_FILTER);
    }
    
    public boolean matchesFilterPattern() {
        return this.filter != null && this.filter.matches("");
    }
    
    public boolean isPrimaryFilter() {
        return this.filter != null && this.filter.equals(FilterConstants.PRIMARY_FILTER);
    }
    
    public void setDescription(final String description) {
        this.description = description;
    }
    
    public void setFilter(final String filter) {
        this.filter = filter;
    }
    
    public void setIcon(final String icon) {
        this.icon = icon;
    }
    
    public void setRank(final long rank) {
        this.rank = rank;
    }
    
    public void setId(final long id) {
        this.id = id;
    }
    
    public void setName(final String name) {
        this.name = name;
    }
    
    public void setViewType(final Enums.ViewMode viewType) {
        this.viewType = viewType;
    }
    
    public SavedFilter() {
        // The base class receives the table name and a map of column name to SQL type; the
        // LinkedHashMap keeps the columns in the order written, and view_type is the column behind
        // viewType.
        super("filters", new LinkedHashMap<String, String>() {
            {
                this.put("id", "integer primary key autoincrement");
                this.put("name", "text");
                this.put("description", "text");
                this.put("filter", "text");
                this.put("source", "integer");
                this.put("rank", "integer");
                this.put("view_type", "integer");
                this.put("icon", "text");
            }
        });
    }
    
    public SavedFilter(final long id, final String name, final String description, final String filter, final Enums.SourceEnum source, final long rank, final Enums.ViewMode viewType, final String icon) {
        this();
        this.id = id;
        this.name = name;
        this.description = description;
        this.filter = filter;
        this.source = source;
        this.rank = rank;
        this.viewType = viewType;
        this.icon = icon;
    }
    
    public SavedFilter(final String name, final String filter, final Enums.SourceEnum source, final Enums.ViewMode viewType) {
        // A new filter gets id -1, rank 0 and no description or icon.
        this((long)(-1), name, null, filter, source, 0L, viewType, null);
    }
    
    public SavedFilter(final SavedFilter savedFilter) {
        // Shallow copy: the strings and enum values are shared with the source object.
        this(savedFilter.id, savedFilter.name, savedFilter.description, savedFilter.filter, savedFilter.source, savedFilter.rank, savedFilter.viewType, savedFilter.icon);
    }
    
    /**
     * Column indexes are looked up by name, so the cursor must hold all eight columns; source and
     * view_type are stored as ints and turned back into enums.
     */
    public SavedFilter(final Cursor cursor) {
        this();
        this.id = cursor.getLong(cursor.getColumnIndex("id"));
        this.name = cursor.getString(cursor.getColumnIndex("name"));
        this.description = cursor.getString(cursor.getColumnIndex("description"));
        this.filter = cursor.getString(cursor.getColumnIndex("filter"));
        this.source = Enums.SourceEnum.value(cursor.getInt(cursor.getColumnIndex("source")));
        this.rank = cursor.getLong(cursor.getColumnIndex("rank"));
        this.viewType = Enums.ViewMode.fromIndex(cursor.getInt(cursor.getColumnIndex("view_type")));
        this.icon = cursor.getString(cursor.getColumnIndex("icon"));
    }
    
    @Override
    public void takeoverBaseData(final AGrTableData agrTableData) {
        // Copies everything except id and icon, so the target keeps its own id; an argument that
        // is not a SavedFilter makes the cast throw ClassCastException.
        final SavedFilter savedFilter = (SavedFilter)agrTableData;
        this.name = savedFilter.getName();
        this.description = savedFilter.getDescription();
        this.filter = savedFilter.getFilter();
        this.source = savedFilter.getSource();
        this.rank = savedFilter.getRank();
        this.viewType = savedFilter.getViewType();
    }
}
