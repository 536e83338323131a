package unnamed;

/**
 * Templates of the where clauses that lists build on the fly.
 */
public class QueryFormats {
    /**
     * Puzzles outside the trash by one author: the first argument is compared whole (NULL for
     * puzzles without one), the second as a LIKE pattern; both come quoted.
     */
    public static final String AUTHOR_FILTER = DbConstants.VISIBLE_FILTER + " AND (creator IS %s OR creator LIKE %s)";
}
