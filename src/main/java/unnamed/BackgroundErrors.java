/*
 * Turns a background failure into an unchecked exception that carries both the message and the
 * cause.
 */
package unnamed;

/** Reports a failure of work that ran in the background, with its cause. */
public class BackgroundErrors {
    public static void report(String message, Throwable cause) {
        throw new RuntimeException(message, cause);
    }
}
