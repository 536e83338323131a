/*
 * Sort options, each pairing a column expression with a default direction and a current direction.
 * toSqlOrder renders the current choice as a SQL ordering term. The direction is mutable state on
 * the enum constant, so toggling it changes it for every user of that constant.
 */
package unnamed;

public enum SortColumn
{
    PROGRESS("progress", false), 
    LAST_SOLVE_TIME("modify_time", false), 
    SIZE("(width*height)", true), 
    COLOR_COUNT("color_count", true), 
    DATE_ADDED("", true), 
    NAME(null, true);
    
    public final String label;
    public final boolean defaultAscending;
    /**
     * Not final: each constant is a single shared object, so a toggle is seen everywhere until it
     * is toggled back.
     */
    public boolean ascending;
    
    public static SortColumn[] valuesArray() {
        return new SortColumn[] { SortColumn.PROGRESS, SortColumn.LAST_SOLVE_TIME, SortColumn.SIZE, SortColumn.COLOR_COUNT, SortColumn.DATE_ADDED, SortColumn.NAME };
    }
    
    public String toSqlOrder() {
        final String label = this.label;
        // NAME has a null label and so yields null rather than an ordering term.
        if (label == null) {
            return null;
        }
        String string = "";
        // Ascending appends nothing and descending appends DESC; for example, SIZE after one
        // toggle gives (width*height) DESC.
        if (!this.ascending) {
            string = " DESC";
        }
        return label + string;
    }
    
    public boolean isDefaultAscending() {
        return this.defaultAscending;
    }
    
    public boolean isAscending() {
        return this.ascending;
    }
    
    public void toggleAscending() {
        this.ascending = !this.ascending;
    }
    
    private SortColumn(final String label, final boolean defaultAscending) {
        this.label = label;
        this.ascending = defaultAscending;
        this.defaultAscending = defaultAscending;
    }
}
