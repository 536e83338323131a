/*
 * Lets progress code ask any counting stream for its byte total so far.
 */
package unnamed;

/**
 * A stream that counts the bytes that passed through it.
 */
public interface ByteCounter {
    long getCount();
}
