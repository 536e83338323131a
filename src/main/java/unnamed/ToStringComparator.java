package unnamed;

import java.util.Comparator;

/**
 * Orders objects by their toString text. A null object compares as a null string through
 * NullableComparison.
 */
public final class ToStringComparator implements Comparator {
    @Override
    public final int compare(Object first, Object second) {
        String firstString = (first != null) ? first.toString() : null;
        String secondString = (second != null) ? second.toString() : null;
        return NullableComparison.compare(firstString, secondString);
    }
}
