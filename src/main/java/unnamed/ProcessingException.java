/*
 * A checked exception that carries only a message and no cause.
 */
package unnamed;

public final class ProcessingException extends Exception {
  public ProcessingException(String msg) {
    super(msg);
  }
}
