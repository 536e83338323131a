/*
 * Returns a provider's insets, throwing NullPointerException first if the provider is null.
 */
package unnamed;

public abstract class ViewInsetsUtil
{
    public static final InsetsValue unwrap(final InsetsProvider provider) {
        provider.getClass();
        return provider.getInsets();
    }
}
