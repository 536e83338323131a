/*
 * Hands back one fixed instance on every get call; of() rejects null, while the public constructor
 * accepts it.
 */
package unnamed;

public final class ConstantSupplier implements ValueFactory {
    /**
     * Built with null directly, bypassing the null check in of(), so get returns null.
     */
    public static final ConstantSupplier EMPTY = new ConstantSupplier(null);
    public final Object instance;

    public ConstantSupplier(Object instance) {
        this.instance = instance;
    }

    public static ValueFactory of(Object instance) {
        return new ConstantSupplier(NullChecks.checkNotNull(instance, "instance cannot be null"));
    }

    @Override
    public Object get() {
        return this.instance;
    }
}
