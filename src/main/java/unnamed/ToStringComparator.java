package unnamed;

import java.util.Comparator;

/**
 * Orders objects by their toString text. A null object compares as a null string through
 * a comparator that puts nulls first.
 */
public final class ToStringComparator implements Comparator {
    @Override
    public final int compare(Object first, Object second) {
        String firstString = (first != null) ? first.toString() : null;
        String secondString = (second != null) ? second.toString() : null;
        return Comparator.<String>nullsFirst(Comparator.naturalOrder()).compare(firstString, secondString);
    }
}
