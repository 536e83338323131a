/*
 * Builds SQL where clauses over the source column from SourceEnum ordinals. The clauses hold the
 * numbers as text, so reordering that enum changes which stored rows they match.
 */
package unnamed;

import com.dralevan.griddlersplus.Enums;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Where clauses over the griddlers table and the date format of stored settings.
 */
public class DbConstants {
    // Every puzzle that is not in the trash; the built-in filters add their own terms to it.
    public static final String BASE_CLAUSE = "(source <> " + Enums.SourceEnum.TRASH.ordinal() + ")";
    /**
     * Visible means everything outside the trash, the same text as BASE_CLAUSE.
     */
    public static final String VISIBLE_FILTER = BASE_CLAUSE;
    public static final String MY_GRIDDLERS_FILTER = "(source = " + Enums.SourceEnum.USER.ordinal() + ")";
    public static final String TRASH_FILTER = "(source = " + Enums.SourceEnum.TRASH.ordinal() + ")";
    /**
     * Locale.US keeps the digits and separators the same on every device, so stored dates parse
     * back.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
}
