package unnamed;

import java.util.List;

public final class EmptyListSupplier implements ValueSupplier {
    public static final EmptyListSupplier INSTANCE = new EmptyListSupplier();

    @Override
    public final Object get() {
        // reads the shared list constant so its holder class is initialized
        List values = ListDefaults.VALUES;
        // The local is not used; the result is always ImmutableLists.empty().
        return ImmutableLists.empty();
    }
}
