/*
 * Pairs a registry with one wrapper entry, so callers can wrap a bundle of primitives without
 * holding either object.
 */
package unnamed;

import java.security.GeneralSecurityException;

public final class PrimitiveHolder
{
    public final RegistryImpl primitiveRegistry;
    public final WrapperEntry wrapper;
    
    public PrimitiveHolder(final RegistryImpl primitiveRegistry, final WrapperEntry wrapper) {
        this.primitiveRegistry = primitiveRegistry;
        this.wrapper = wrapper;
    }
    
    /**
     * Hands the stored registry, the stored wrapper and the given bundle to RegistryImpl.wrap, and
     * passes on any GeneralSecurityException it throws.
     */
    public final Object getPrimitive(final PrimitiveBundle primitives) throws GeneralSecurityException {
        return RegistryImpl.wrap(this.primitiveRegistry, this.wrapper, primitives);
    }
}
