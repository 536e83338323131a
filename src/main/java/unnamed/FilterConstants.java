/*
 * Aliases of the DbConstants clauses, so the two default lists use exactly that text.
 */
package unnamed;

/**
 * The where clauses of the two filters every list starts from: all visible puzzles, and the
 * user's own.
 */
public class FilterConstants {
    public static final String PRIMARY_FILTER = DbConstants.VISIBLE_FILTER;
    public static final String SECONDARY_FILTER = DbConstants.MY_GRIDDLERS_FILTER;
}
