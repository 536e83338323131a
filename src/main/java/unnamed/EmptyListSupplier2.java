/*
 * Singleton supplier whose get returns ListFactory.emptyList() on each call.
 */
package unnamed;

import java.util.List;

public final class EmptyListSupplier2 implements ValueSupplier {
    public static final EmptyListSupplier2 INSTANCE = new EmptyListSupplier2();

    @Override
    public final Object get() {
        List list = SharedLists.DEFAULT;
        return ListFactory.emptyList();
    }
}
