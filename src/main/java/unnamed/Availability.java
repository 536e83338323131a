/*
 * Interface with a single query that reports whether something is supported.
 */
package unnamed;

public interface Availability {
    boolean isSupported();
}
