/*
 * Singleton supplier whose get reads FeatureFlags.isEnabled on each call and returns it boxed as a
 * Boolean.
 */
package unnamed;

public final class FlagSupplier implements ValueSupplier {

  public static final FlagSupplier INSTANCE = new FlagSupplier();

  @Override
  public final Object get() {
    boolean enabled = FeatureFlags.isEnabled();
    return new Boolean(enabled);
  }
}
