/*
 * Interface that reports support, availability and a text label for some feature.
 */
package unnamed;

public interface FeatureSupport {
    boolean isSupported();

    String getLabel();

    boolean isAvailable();
}
