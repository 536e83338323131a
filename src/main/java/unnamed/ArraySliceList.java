/*
 * A read-only list view over a shared Object array, exposing length entries that sit two slots
 * apart from offset; the constructor keeps the array reference as given.
 */
package unnamed;

import java.util.Objects;

public final class ArraySliceList extends ImmutableListBase {
    public final transient Object[] elements;
    public final transient int offset;
    public final transient int length;

    public ArraySliceList(Object[] elements, int offset, int length) {
        this.elements = elements;
        this.offset = offset;
        this.length = length;
    }

    @Override
    public final Object get(int i) {
        // Only the logical index is checked against length, so the array must hold at least offset
        // + 2*(length-1) + 1 slots. For example, offset 1 and i 2 read slot 5.
        IndexChecks.checkElementIndex(i, this.length, "index");
        // elements are stored with a stride of two, starting at offset
        Object obj = this.elements[i + i + this.offset];
        // A null slot is never returned; it raises NullPointerException instead.
        Objects.requireNonNull(obj);
        return obj;
    }

    @Override
    public final int size() {
        return this.length;
    }
}
