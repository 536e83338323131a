/*
 * Turns a rejected argument into an IllegalArgumentException.
 */
package unnamed;

/** Reports an argument that a method can't take. */
public class Guards {
    public static void reportError(String message) {
        throw new IllegalArgumentException(message);
    }
}
