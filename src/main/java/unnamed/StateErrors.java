/*
 * Turns a call made in the wrong state into an IllegalStateException.
 */
package unnamed;

/** Reports a call made in the wrong state of an object. */
public class StateErrors {
    public static void report(String message) {
        throw new IllegalStateException(message);
    }
}
