/*
 * Checks SortColumn.toSqlOrder for a column that sorts descending by default, one that sorts
 * ascending and can be toggled, and NAME, which has no SQL term.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;

/** The ORDER BY terms the puzzle list sorts by. */
public class SortColumnTest {
    @After
    public void restoreDirections() {
        // The enum constants' ascending flags are shared static state, so they are reset to their
        // defaults for later tests.
        for (SortColumn column : SortColumn.values())
            column.ascending = column.defaultAscending;
    }

    @Test
    public void orderTermFollowsTheColumnAndItsDirection() {
        assertEquals("progress DESC", SortColumn.PROGRESS.toSqlOrder());
        assertEquals("(width*height)", SortColumn.SIZE.toSqlOrder());
        SortColumn.SIZE.toggleAscending();
        assertEquals("(width*height) DESC", SortColumn.SIZE.toSqlOrder());
        // Sorting by name is done outside SQL.
        assertNull(SortColumn.NAME.toSqlOrder());
    }
}
