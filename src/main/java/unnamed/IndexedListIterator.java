/*
 * Read-only list iterator over positions 0 to size, where subclasses supply get(index). index is
 * the cursor between elements: next reads at the cursor and then moves it forward, while previous
 * moves it back and then reads. Calling next and then previous returns the same element.
 */
package unnamed;

public abstract class IndexedListIterator extends ReadOnlyListIterator {
    public final int size;
    public int index;

    public IndexedListIterator(int size, int index) {
        // Checks the starting cursor against size before any field is stored.
        IndexChecks.checkPositionIndex(index, size, "index");
        this.size = size;
        this.index = index;
    }

    public abstract Object get(int index);

    @Override
    public final boolean hasNext() {
        return this.index < this.size;
    }

    @Override
    public final boolean hasPrevious() {
        return this.index > 0;
    }

    @Override
    public final Object next() {
        // With size 3 and index 3, hasNext is false, so next fails while previous returns get(2).
        if (this.hasNext()) {
            return this.get(this.index++);
        } else {
            IterationErrors.noSuchElement();
            return null;
        }
    }

    @Override
    public final int nextIndex() {
        return this.index;
    }

    @Override
    public final Object previous() {
        if (this.hasPrevious()) {
            return this.get(--this.index);
        } else {
            IterationErrors.noSuchElement();
            return null;
        }
    }

    @Override
    public final int previousIndex() {
        // Is -1 when the cursor sits at 0, before the first element.
        return this.index - 1;
    }
}
