/*
 * Reads and writes a single ValueStore slot, chosen by handle, through the Accessor interface.
 */
package unnamed;

public final class ValueAccessor implements Accessor
{
    public final ValueStore.Handle handle;
    
    public ValueAccessor(final ValueStore.Handle handle) {
        this.handle = handle;
    }
    
    public static ValueAccessor create(final ValueStore.Handle handle) {
        return new ValueAccessor(handle);
    }
    
    @Override
    public Object get() {
        return ValueStore.read(this.handle);
    }
    
    @Override
    public Object set(final Object o) {
        ValueStore.write(this.handle, o);
        return null;
    }
}
